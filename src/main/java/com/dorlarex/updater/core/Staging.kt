package com.dorlarex.updater.core

import java.io.InputStream
import java.util.Locale

object Staging {

    const val CHUNK = 16L * 1024 * 1024

    const val ROOT = "/data/local/tmp/dorlarex-staging"

    const val FEED = "feed.json"

    const val KEYS = "keys.json"

    /** The shape of a staged release id: build digits, a dash, the first
     *  twelve sha256 hex characters. */
    val ID = Regex("[0-9]{1,12}-[0-9a-f]{12}")

    /** The id of a release. */
    fun id(r: Release): String = "${r.build}-${r.sha256.take(12)}"

    fun chunkName(n: Int): String = "chunk-%04d".format(Locale.US, n)

    /** The size of each chunk for an image. */
    fun sizes(total: Long, chunk: Long = CHUNK): List<Long> {
        require(total > 0)
        // Rounds up: 40 MiB at a 16 MiB chunk gives 3 chunks, sized 16, 16 and 8 MiB, while
        // exactly 32 MiB gives 2 full chunks.
        val n = ((total + chunk - 1) / chunk).toInt()
        return List(n) { i -> if (i < n - 1) chunk else total - i * chunk }
    }

    /** The chunk sources of a release, in order. The chunk count comes
     *  from the release size; a chunk past the last one that reports a
     *  size (a negative size marks one that does not exist) is refused. */
    fun payload(
        r: Release,
        open: (String) -> Engine.Source,
        chunk: Long = CHUNK,
    ): Engine.Source {
        val parts = List(sizes(r.size, chunk).size) { i ->
            open(chunkName(i))
        }
        // Probes the name one past the last expected chunk; a size of zero or more means a surplus
        // chunk exists.
        if (open(chunkName(parts.size)).size >= 0) {
            throw Refused(
                "The staged update has more parts than the update list allows",
            )
        }
        return join(parts, r.size, chunk)
    }

    /** Parts joined into one stream, checking each size. Refused while a
     *  part is missing, when there are more parts than the total needs,
     *  or when a part has the wrong size. */
    fun join(
        chunks: List<Engine.Source>,
        total: Long,
        chunk: Long = CHUNK,
    ): Engine.Source {
        val sizes = sizes(total, chunk)
        // A missing part is reported before a surplus one, so an upload still in progress reads as
        // not arrived.
        if (chunks.size < sizes.size
            || chunks.take(sizes.size).any { it.size < 0 }
        ) {
            throw Refused("Part of the update has not arrived yet")
        }
        if (chunks.size > sizes.size) {
            throw Refused(
                "The staged update has more parts than the update list allows",
            )
        }
        chunks.forEachIndexed { i, c ->
            if (c.size != sizes[i]) {
                throw Refused("Part ${i + 1} of the update has the wrong size")
            }
        }
        // Each open builds a new Joined, so every reader starts again from the first part.
        return Engine.Source(total) { Joined(chunks) }
    }

    private class Joined(private val parts: List<Engine.Source>) : InputStream() {

        private var current: InputStream? = null

        private var next = 0

        override fun read(): Int {
            val one = ByteArray(1)
            val n = read(one, 0, 1)
            return if (n < 0) -1 else one[0].toInt() and 0xFF
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read returns 0 without opening a part, as InputStream requires.
            if (len == 0) return 0
            while (true) {
                // Parts open lazily, one at a time; each is closed at its end before the next one
                // opens.
                val c = current ?: (if (next < parts.size) {
                    parts[next++].open()
                } else {
                    return -1
                }).also { current = it }
                val n = c.read(b, off, len)
                if (n >= 0) return n
                c.close()
                current = null
            }
        }

        override fun close() {
            current?.close()
            current = null
            // After close, reads return -1 and open no further part.
            next = parts.size
        }
    }
}
