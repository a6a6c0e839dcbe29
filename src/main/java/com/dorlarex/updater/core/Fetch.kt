package com.dorlarex.updater.core

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads for the updater: small capped reads and resumable files checked against
 * their size and SHA-256. Only HTTPS, or plain HTTP to the loopback address, is used.
 */
object Fetch {
    class Failed(message: String, cause: Throwable? = null) : Exception(message, cause)

    /** HTTPS with a host, or HTTP to `127.0.0.1` / `localhost`; anything else is refused. */
    fun allowed(url: String): Boolean {
        /**
         * An address that cannot be parsed is refused.
         */
        val u = try { URL(url) } catch (e: Exception) { return false }
        return when (u.protocol) {
            "https" -> u.host.isNotEmpty()
            "http" -> u.host == "127.0.0.1" || u.host == "localhost"
            else -> false
        }
    }

    private fun open(url: String, range: Long = 0): HttpURLConnection {
        if (!allowed(url)) throw Failed("The update address is not allowed")
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.useCaches = false
        c.instanceFollowRedirects = true
        // Identity encoding keeps the received bytes equal to the file itself, which the Range
        // offsets and size checks count on.
        c.setRequestProperty("Accept-Encoding", "identity")
        if (range > 0) c.setRequestProperty("Range", "bytes=$range-")
        return c
    }

    /** Reads a whole response, failing as soon as it grows beyond `max` bytes. */
    fun bytes(url: String, max: Int): ByteArray {
        val c = open(url)
        try {
            val code = c.responseCode
            if (code != 200) throw Failed("The update server answered $code")
            c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // The size is checked after each write, so the buffer holds at most one
                    // 8192-byte read past `max` before this fails.
                    if (out.size() > max) throw Failed("The update list is too large")
                }
                return out.toByteArray()
            }
        } catch (e: IOException) {
            throw Failed("The update server could not be reached", e)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Downloads `url` into `dst`. A `dst` that already has the expected size and hash is kept.
     * Otherwise the data goes to `dst.part`, resuming from its current length, and is moved
     * to `dst` only once its size and SHA-256 match. When `cancelled` turns true the download
     * stops with [Failed] and the `.part` file stays for a later resume.
     */
    fun file(
        url: String,
        dst: File,
        size: Long,
        sha256: String,
        progress: (Long) -> Unit = {},
        cancelled: () -> Boolean = { false }
    ) {
        if (dst.isFile && dst.length() == size && Bytes.sha256Hex(dst) == sha256) return
        // Clears a wrong file so it does not block the rename at the end.
        dst.delete() // not the expected file
        val part = File(dst.path + ".part")
        // A .part longer than the expected size cannot be the start of the right file, so it is
        // dropped and the download starts over.
        if (part.length() > size) part.delete()
        var from = if (part.isFile) part.length() else 0L
        // A .part that already holds all `size` bytes needs no request and goes straight to the
        // hash check.
        if (from < size) {
            val c = open(url, from)
            try {
                val code = try { c.responseCode } catch (e: IOException) {
                    throw Failed("The download stopped; it will go on from where it was", e)
                }
                // A 200 means the server ignored Range and sent the whole file, so writing
                // restarts at offset 0 and replaces the old .part instead of appending to it.
                if (code == 200) from = 0 else if (code != 206) {
                    throw Failed("The update server answered $code")
                }
                try {
                    c.inputStream.use { input ->
                        FileOutputStream(part, from > 0).use { out ->
                            val buf = ByteArray(65536)
                            while (true) {
                                // Cancellation is checked between reads only, so a stalled read
                                // can delay it by up to the 30 s read timeout.
                                if (cancelled()) throw Failed("Stopped")
                                val n = input.read(buf)
                                if (n < 0) break
                                from += n
                                // This is checked before writing, so .part never grows past
                                // `size`.
                                if (from > size) throw Failed("The update is larger than the update list says")
                                out.write(buf, 0, n)
                                progress(from)
                            }
                            out.fd.sync() // on disk before it is checked and renamed
                        }
                    }
                } catch (e: IOException) {
                    throw Failed("The download stopped; it will go on from where it was", e)
                }
            } finally {
                c.disconnect()
            }
        }
        // A short body keeps .part, so the next call resumes from its length.
        if (from != size) throw Failed("The download stopped; it will go on from where it was")
        if (Bytes.sha256Hex(part) != sha256) {
            // A hash mismatch means the stored bytes are wrong, so resuming would keep them;
            // deleting forces a fresh download.
            part.delete()
            throw Failed("The downloaded update does not match the update list")
        }
        if (!part.renameTo(dst)) throw Failed("The update could not be saved")
    }
}
