/*
 * Reads an APEX from a zip stream and returns its module name and the SHA-1 of its public key.
 * check calls identity, which scans the entries for the manifest and the key. identity then calls
 * manifestName to pull the name out of the protobuf manifest. check rejects a tethering module
 * whose key hash differs from the expected one.
 */
package com.dorlarex.updater.core

import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipInputStream

/**
 * An APEX's identity, read from inside the file itself: the module's
 * package name and the SHA-1 of the key that signed it. A tethering
 * module must be signed with the project key.
 */
object ModuleGuard {
    const val TETHER_MODULE = "com.android.tethering"
    const val PROJECT_TETHER_KEY_SHA1 = "123da96d3b7899505f8808fde9b79e58bc117208"

    data class Identity(val name: String, val keySha1: String)

    /**
     * Anchored at the end, so "a.apex" and "a.capex" match, but "a.apex.bak" does not.
     */
    private val APEX_FILE = Regex("\\.c?apex$")

    fun isModule(path: String): Boolean = APEX_FILE.containsMatchIn(path)

    @Throws(JsonException::class, IOException::class, NoSuchAlgorithmException::class)
    fun check(path: String, input: InputStream, projectKey: String = PROJECT_TETHER_KEY_SHA1): Identity {
        val got = try {
            identity(input)
        } catch (e: JsonException) {
            // Prefix the path to the message.
            throw JsonException("$path: ${e.message}")
        }
        /**
         * Only the tethering module is gated, and any other module passes whatever key signed it.
         */
        if (got.name == TETHER_MODULE && got.keySha1 != projectKey) {
            throw JsonException("$path: a tethering module signed with key " +
                "${got.keySha1.take(12)}, not the project key")
        }
        return got
    }

    @Throws(JsonException::class, IOException::class, NoSuchAlgorithmException::class)
    fun identity(input: InputStream): Identity {
        var mf: ByteArray? = null
        var key: ByteArray? = null
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: break
            val name = entry.name ?: continue
            // For original_apex, identity recurses into the current entry's bytes as a nested zip,
            // and no later outer entries are read.
            when (name) {
                // A compressed APEX carries the real one as this entry.
                "original_apex" -> return identity(zip)
                "apex_manifest.pb" -> mf = zip.readBytes()
                "apex_pubkey" -> key = zip.readBytes()
            }
            // The scan stops once both entries are found, so the rest of the archive is left
            // unread.
            if (mf != null && key != null) break
        }
        if (mf == null || key == null) {
            throw JsonException("not a readable APEX (no manifest or key)")
        }
        return Identity(manifestName(mf) ?: throw JsonException("APEX manifest has no module name"),
            Bytes.hex(MessageDigest.getInstance("SHA-1").digest(key)))
    }

    /** Field 1 (name) of the APEX manifest; unknown fields are skipped. */
    private fun manifestName(mf: ByteArray): String? {
        var p = 0
        // Each byte gives seven bits, lowest group first, and the high bit means another byte
        // follows. For example, 0x96 0x01 gives 0x16 | (1 shl 7) = 150.
        fun varint(): Long {
            var v = 0L
            var shift = 0
            while (true) {
                val b = mf[p++].toInt() and 0xff
                v = v or ((b and 0x7f).toLong() shl shift)
                if (b < 0x80) return v
                shift += 7
            }
        }
        while (p < mf.size) {
            val key = varint().toInt()
            // The low three bits are the wire type and key ushr 3 is the field number. So key 0x0A
            // is field 1, length-delimited, which is the name.
            when (key and 7) {
                0 -> varint()
                1 -> p += 8
                2 -> {
                    val len = varint().toInt()
                    if (key ushr 3 == 1) return String(mf, p, len)
                    p += len
                }
                5 -> p += 4
                else -> return null
            }
        }
        return null
    }
}
