package com.dorlarex.updater.core

import io.airlift.compress.zstd.ZstdInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Streaming decompression of payload partitions. The reader of the unpacked
 * stream does not need to know how it was compressed.
 */
object Unpack {
    /**
     * The unpacked size is checked against [unpackedSize] as it streams - a
     * decompression bomb is refused the moment it outgrows what the update
     * claimed.
     */
    fun zstd(input: InputStream, unpackedSize: Long): InputStream =
        Bounded(ZstdInputStream(input), unpackedSize)

    /**
     * Caps the decoded size, and turns runtime failures of the decoder into a
     * refusal like any other.
     */
    private class Bounded(
        private val inner: InputStream,
        private val limit: Long,
    ) : InputStream() {
        // Bytes handed out so far. Each read asks for at most limit - count, so this never exceeds
        // limit.
        private var count = 0L

        override fun read(): Int {
            val one = ByteArray(1)
            // Goes through the bounded read. The mask gives 0..255, so a 0xff byte is not mistaken
            // for end of stream (-1).
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length read returns 0 without touching the decoder.
            if (len == 0) return 0
            // Past the limit we keep DRAINING rather than refuse at once: a frame
            // that unpacks to exactly the claimed size ends at the limit but only
            // discovers it has ended on a FURTHER read, and refusing there would
            // reject an honest partition while naming it a bomb. A frame that
            // genuinely goes on is not entertained - the first byte past the
            // limit is the refusal.
            if (count >= limit) {
                // A single probe byte decides: -1 means the frame ended at exactly the limit, and
                // any byte at all is refused.
                return if (decode { inner.read() } < 0) -1 else
                    throw Refused("The new system unpacks larger than the update list says")
            }
            // Never ask the decoder for more than is left before the limit.
            val asked = minOf(len.toLong(), limit - count).toInt()
            val got = decode { inner.read(b, off, asked) }
            // A return of -1 or 0 leaves the count unchanged.
            if (got > 0) count += got
            return got
        }

        /**
         * A damaged frame fails the decoder with a raw RuntimeException carrying
         * the decoder's internals; that is reported as a refusal instead.
         * IOException passes through unchanged.
         */
        private fun decode(f: () -> Int): Int = try {
            f()
        } catch (e: IOException) {
            throw e
        } catch (e: RuntimeException) {
            throw Refused("The new system cannot be unpacked (" + (e.message ?: e.javaClass.simpleName) + ")")
        }

        override fun close() = inner.close()
    }
}
