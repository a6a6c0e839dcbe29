package com.dorlarex.updater.core

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * The device side of the system update: writes a new system image into
 * the spare system partition of super and swaps its name with the
 * running system partition in the metadata table.
 */
class SystemSwap(
    private val superPath: String,
    private val metaDir: File,
    private val dropCaches: () -> Unit = {},
    suffix: String = "_a",
) {

    /** The running slot's system partition, by the slot it ran from. */
    val running = "system$suffix"

    // This is null for a suffix other than _a or _b. Only the methods that need the slot refuse,
    // so construction still succeeds.
    private val slot = slotOf(suffix)

    private fun <T> dev(mode: String, f: (RandomAccessFile) -> T): T =
        RandomAccessFile(superPath, mode).use(f)

    private fun slot(): Int =
        slot ?: throw Refused(
            "This device starts from a slot this updater does not know",
        )

    /** Whether the table has both the running system partition and the
     *  spare. Any failure to read the table answers no. */
    fun hasSpare(): Boolean = try {
        // This also covers an unknown slot, since table() throws Refused for it.
        val t = table()
        t.partition(running) != null && t.partition(SPARE) != null
    } catch (_: Exception) {
        false
    }

    /** Reads the active metadata slot: geometry first, then the table. */
    fun table(): LpTable = dev("r") { d ->
        LpIo.readSlot(d, LpIo.readGeometry(d), slot())
    }

    /** The spare partition, checked against the given table: it must
     *  exist beside the running system partition and be plain sectors
     *  of super. */
    private fun spare(t: LpTable = table()): LpPartition {
        val p = t.partition(SPARE)
            ?: throw Refused("This device has no spare system partition")
        if (t.partition(running) == null) {
            throw Refused("This device's table has no $running")
        }
        // write and readBack treat extent starts as sector offsets into superPath itself, so any
        // other kind of extent is refused.
        if (p.extents.any { it.type != LpTable.LINEAR || it.source != 0 }) {
            throw Refused("The spare system partition is not plain sectors of super")
        }
        return p
    }

    fun spareBytes(): Long = spare().bytes

    /**
     * Writes the new system into the spare's extents in order, computing
     * the digest on the way so the image is read once, then fsyncs.
     * Returns the SHA-256 of what was written, in hex.
     */
    fun write(input: InputStream, size: Long): String {
        val spare = spare()
        // The size must be a positive multiple of 512, since it is written in whole sectors.
        if (size <= 0 || size % LpTable.SECTOR != 0L) {
            throw Refused("The new system is not whole sectors")
        }
        if (size > spare.bytes) {
            throw Refused("The new system is larger than the spare partition")
        }
        val md = MessageDigest.getInstance("SHA-256")
        dev("rw") { d ->
            var left = size
            val buf = ByteArray(1 shl 20)
            for (e in spare.extents) {
                // Extent start and length are counted in 512-byte sectors, so a start of 2048 is
                // byte 1,048,576.
                var pos = e.start * LpTable.SECTOR
                var remain = e.sectors * LpTable.SECTOR
                while (remain > 0 && left > 0) {
                    // The cap is at most the 1 MiB buffer, so toInt cannot overflow. A short read
                    // is fine, since pos advances by n and the next pass seeks again.
                    val n = input.read(buf, 0, minOf(buf.size.toLong(), remain, left).toInt())
                    if (n < 0) {
                        throw Refused("The new system ended early")
                    }
                    d.seek(pos)
                    d.write(buf, 0, n)
                    md.update(buf, 0, n)
                    pos += n
                    remain -= n
                    left -= n
                }
                // Extents after the one holding the last byte are left untouched.
                if (left == 0L) break
            }
            if (left != 0L) {
                throw Refused("The new system did not fit the spare")
            }
            // One more byte past size means the stream was longer than declared.
            if (input.read() >= 0) {
                throw Refused("The new system is longer than described")
            }
            // Data is forced to the device before the digest is returned, so a caller comparing
            // digests compares flushed bytes.
            d.channel.force(true)
        }
        return Bytes.hex(md.digest())
    }

    /**
     * Reads the first size bytes of the spare back from the device and
     * digests them. The caches are dropped first so the digest comes
     * from the device, not from pages still in memory.
     */
    fun readBack(size: Long): String {
        val spare = spare()
        dropCaches()
        val md = MessageDigest.getInstance("SHA-256")
        dev("r") { d ->
            var left = size
            val buf = ByteArray(1 shl 20)
            for (e in spare.extents) {
                var pos = e.start * LpTable.SECTOR
                var remain = e.sectors * LpTable.SECTOR
                while (remain > 0 && left > 0) {
                    // readFully throws EOFException if the device ends before n bytes.
                    val n = minOf(buf.size.toLong(), remain, left).toInt()
                    d.seek(pos)
                    d.readFully(buf, 0, n)
                    md.update(buf, 0, n)
                    pos += n
                    remain -= n
                    left -= n
                }
                if (left == 0L) break
            }
            if (left != 0L) {
                throw Refused("The spare is smaller than the new system")
            }
        }
        return Bytes.hex(md.digest())
    }

    /** Copies the active slot's metadata aside for a later restore. */
    fun saveTable() {
        dev("r") { d ->
            LpIo.saveRollback(d, LpIo.readGeometry(d), slot(), metaDir, superPath)
        }
    }

    /** Writes the saved table back into the active slot. */
    fun restoreSavedTable() {
        dev("rw") { d ->
            val blob = File(metaDir, "rollback-lp.bin").readBytes()
            LpIo.writeSlotRaw(d, LpIo.readGeometry(d), slot(), blob)
        }
    }

    /**
     * Swaps the names of the running system partition and the spare and
     * writes the table, then reads the slot back and compares it to what
     * was written.
     */
    fun swap() {
        dev("rw") { d ->
            val g = LpIo.readGeometry(d)
            val slot = slot()
            val table = LpIo.readSlot(d, g, slot)
            // The spare is checked against the table just read through this handle, so the check
            // and the write use the same table.
            spare(table)
            val flipped = table.swapNames(running, SPARE)
            // The table is validated before writing, so one that fails validation never reaches
            // the device.
            flipped.validate()
            LpIo.writeSlot(d, g, slot, flipped)
            // Caches are dropped so the read-back comes from the device rather than memory.
            dropCaches()
            if (LpIo.readSlot(d, g, slot) != flipped) {
                throw IllegalStateException("the new table did not read back")
            }
        }
    }

    companion object {
        const val SUPER = "/dev/block/by-name/super"
        const val SPARE = "system_x"

        /** The metadata slot a bootloader suffix refers to, or null for
         *  anything but _a and _b. */
        fun slotOf(suffix: String): Int? = when (suffix) {
            "_a" -> 0
            "_b" -> 1
            else -> null
        }
    }
}
