package com.dorlarex.updater.core

object Bytes {

    private const val DIGITS = "0123456789abcdef"

    /** Lowercase hex of b. */
    fun hex(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        for (byte in b) {
            val v = byte.toInt()
            // Bytes are sign-extended by toInt, so both nibbles are masked with 0xf; 0xAB (-85)
            // gives "a" then "b".
            sb.append(DIGITS[v shr 4 and 0xf])
            sb.append(DIGITS[v and 0xf])
        }
        return sb.toString()
    }

    /** True if s is a lowercase 64-hex SHA-256 digest. */
    fun isSha256Hex(s: String): Boolean {
        // Uppercase digits are rejected, so a digest compares equal only in the form hex()
        // produces.
        if (s.length == 64) {
            for (ch in s) {
                if (ch !in '0'..'9' && ch !in 'a'..'f') return false
            }
            return true
        } else {
            return false
        }
    }

    /** SHA-256 digest of b. */
    fun sha256(b: ByteArray): ByteArray =
        java.security.MessageDigest.getInstance("SHA-256").digest(b)

    /** Lowercase hex SHA-256 of b. */
    fun sha256Hex(b: ByteArray): String =
        hex(sha256(b))

    /** Lowercase hex SHA-256 of a stream, read to EOF. */
    fun sha256Hex(input: java.io.InputStream): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            // A negative count means end of stream; with a non-empty buffer read never returns
            // zero.
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return hex(digest.digest())
    }

    /** Lowercase hex SHA-256 of a file, streamed. */
    fun sha256Hex(f: java.io.File): String {
        // use closes the stream even when reading throws.
        return f.inputStream().use(Bytes::sha256Hex)
    }
}
