package com.dorlarex.updater.core

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads and writes `super`'s LP slots, plus the rollback copy.
 *
 * Every write goes to both the primary and the backup copy of a slot.
 */
object LpIo {
    /**
     * The first 4096 bytes of `super` are left alone; geometry copies start right after them.
     */
    const val RESERVED = 4096L
    const val GEOMETRY_SIZE = 4096
    const val ROLLBACK_BIN = "rollback-lp.bin"
    const val ROLLBACK_ENV = "rollback-lp.env"

    private const val GEOMETRY_MAGIC = 0x616c4467
    private const val GEOMETRY_STRUCT = 52

    /** Read both geometry copies, accepting the first that verifies. */
    fun readGeometry(dev: RandomAccessFile): LpGeometry {
        var last: LpException? = null
        for (slot in 0..1) {
            try {
                // Copy 0 is at 4096 and copy 1 at 8192. Only a bad copy moves on to the next one;
                // an I/O error stops the loop.
                return geometry(read(dev, RESERVED + slot * GEOMETRY_SIZE.toLong(), GEOMETRY_SIZE))
            } catch (e: LpException) {
                last = e
            }
        }
        // Reached only after both copies threw, so last is set.
        throw last!!
    }

    private fun geometry(block: ByteArray): LpGeometry {
        val buf = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        if (buf.int != GEOMETRY_MAGIC) {
            throw LpException("no geometry here (magic)")
        }
        val structSize = buf.int
        if (structSize != GEOMETRY_STRUCT) {
            throw LpException("bad geometry size")
        }
        val checksum = ByteArray(32)
        buf.get(checksum)

        // The checksum is computed over the struct with it zeroed.
        val zeroed = block.copyOfRange(0, structSize)
        zeroed.fill(0, 8, 40)
        if (!Bytes.sha256(zeroed).contentEquals(checksum)) {
            throw LpException("geometry checksum does not match")
        }

        // The buffer now stands at offset 40, so these three ints fill bytes 40 to 52.
        val g = LpGeometry(
            metadataMaxSize = buf.int,
            slotCount = buf.int,
            logicalBlockSize = buf.int,
        )
        // Sanity-check the values before they are used as offsets.
        if (g.metadataMaxSize <= 0 ||
            g.metadataMaxSize % 512 != 0 ||
            g.slotCount <= 0 ||
            g.logicalBlockSize <= 0 ||
            g.logicalBlockSize % 512 != 0
        ) {
            throw LpException("geometry values out of range")
        }
        return g
    }

    /** The raw bytes of one copy of a slot: the primary, or the backup if [backup]. */
    fun readSlotRaw(dev: RandomAccessFile, g: LpGeometry, slot: Int, backup: Boolean = false): ByteArray {
        checkSlot(g, slot)
        val off = if (backup) g.backupOffset(slot) else g.primaryOffset(slot)
        return read(dev, off, g.metadataMaxSize)
    }

    /** The live table of a slot: the primary copy if it parses, else the backup. */
    fun readSlot(dev: RandomAccessFile, g: LpGeometry, slot: Int): LpTable {
        return try {
            LpTable.parse(readSlotRaw(dev, g, slot))
        } catch (e: LpException) {
            LpTable.parse(readSlotRaw(dev, g, slot, backup = true))
        }
    }

    /**
     * The bytes that are actually in force on this slot: primary if it
     * parses, else the backup.
     */
    fun readSlotRawInForce(dev: RandomAccessFile, g: LpGeometry, slot: Int): ByteArray {
        val primary = readSlotRaw(dev, g, slot)
        return try {
            LpTable.parse(primary)
            primary
        } catch (e: LpException) {
            val backup = readSlotRaw(dev, g, slot, backup = true)
            LpTable.parse(backup) // throws if neither copy parses
            backup
        }
    }

    /** Write [table] to both copies, in place. */
    fun writeSlot(dev: RandomAccessFile, g: LpGeometry, slot: Int, table: LpTable) {
        val bytes = table.toBytes()
        if (bytes.size > g.metadataMaxSize) {
            throw LpException("the table (${bytes.size} bytes) does not fit a slot (${g.metadataMaxSize})")
        }
        // Pad to the slot size.
        writeSlotRaw(dev, g, slot, bytes.copyOf(g.metadataMaxSize))
    }

    /** Write a full-size slot image to both copies. */
    fun writeSlotRaw(dev: RandomAccessFile, g: LpGeometry, slot: Int, raw: ByteArray) {
        checkSlot(g, slot)
        if (raw.size != g.metadataMaxSize) {
            throw LpException("a slot is ${g.metadataMaxSize} bytes, got ${raw.size}")
        }
        LpTable.parse(raw) // refuse to write what we cannot read back

        // Primary first, then backup: a crash in between leaves the old
        // backup intact.
        dev.seek(g.primaryOffset(slot))
        dev.write(raw)
        // The primary must be on disk before the backup is touched.
        dev.channel.force(true)
        dev.seek(g.backupOffset(slot))
        dev.write(raw)
        dev.channel.force(true)
    }

    /** Save the slot's bytes in force and the lines describing where they belong. */
    fun saveRollback(dev: RandomAccessFile, g: LpGeometry, slot: Int, dir: File, superPath: String) {
        val raw = readSlotRawInForce(dev, g, slot)
        dir.mkdirs()

        val bin = File(dir, ROLLBACK_BIN)
        val tmp = File(dir, "$ROLLBACK_BIN.tmp")
        // Synced before the rename, so the final name never holds a partial file.
        tmp.outputStream().use { it.write(raw); it.fd.sync() }
        if (!tmp.renameTo(bin)) {
            throw LpException("could not save $bin")
        }

        // Written after the image is in place. SIZE and SHA256 let a reader check the image
        // against these lines.
        val lines = buildString {
            appendLine("SUPER=$superPath")
            appendLine("SIZE=${raw.size}")
            appendLine("PRIMARY=${g.primaryOffset(slot)}")
            appendLine("BACKUP=${g.backupOffset(slot)}")
            appendLine("SHA256=${Bytes.sha256Hex(raw)}")
        }
        val env = File(dir, ROLLBACK_ENV)
        val envTmp = File(dir, "$ROLLBACK_ENV.tmp")
        envTmp.outputStream().use { it.write(lines.toByteArray()); it.fd.sync() }
        if (!envTmp.renameTo(env)) {
            throw LpException("could not save $env")
        }
    }

    private fun checkSlot(geo: LpGeometry, slot: Int) {
        // With a slotCount of 2, slots 0 and 1 are valid.
        if (slot !in 0 until geo.slotCount) {
            throw LpException("no slot $slot")
        }
    }

    private fun read(dev: RandomAccessFile, at: Long, n: Int): ByteArray {
        val b = ByteArray(n)
        dev.seek(at)
        // Throws EOFException if the device ends before n bytes.
        dev.readFully(b)
        return b
    }

}
