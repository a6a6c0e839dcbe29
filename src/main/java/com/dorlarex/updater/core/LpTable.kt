/*
 * Holds a logical-partition metadata table, turns it into one metadata slot (a header followed by
 * pools of partitions, extents, groups and block devices), and parses a slot back into the table.
 * create, remove and swapNames never change the receiver; each returns a new copy, so callers must
 * keep the returned table. create places the new partition in the gaps that freeRegions reports.
 * toBytes and parse both call validate, so a table that breaks the name, group, bounds, overlap or
 * group-cap rules is never written and is never returned from a slot.
 */
package com.dorlarex.updater.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The LpMetadata table: sectors are 512 bytes, every field is
 * little-endian.
 */
data class LpTable(
    val major: Int,
    val minor: Int,
    val headerFlags: Int,
    val partitions: List<LpPartition>,
    val groups: List<LpGroup>,
    val blockDevices: List<LpBlockDevice>,
) {
    /**
     * Matches the exact name and returns null when there is none; create, remove and swapNames use
     * this lookup for their existence checks.
     */
    fun partition(name: String) = partitions.firstOrNull { it.name == name }

    /** Bytes allocated by one group (the part its budget caps). */
    fun groupBytes(group: Int) =
        partitions.filter { it.group == group }.sumOf { it.bytes }

    /** Free space on block device 0, as (start-sector, end-sector) gaps. */
    fun freeRegions(): List<LpRegion> {
        // Only block device 0 is searched for gaps, so a table with no block devices throws here.
        val device = blockDevices[0]
        // Sorting used extents by start lets one pass walk the device from low sectors to high and
        // find every gap between them.
        val used = partitions
            .flatMap { it.extents }
            .filter { it.type == LINEAR && it.source == 0 }
            .sortedBy { it.start }
        val regions = mutableListOf<LpRegion>()
        // Sectors before firstLogicalSector are never offered as free space.
        var cursor = device.firstLogicalSector
        // The device size is in bytes, so dividing by SECTOR gives the sector just past the end.
        val deviceEnd = device.size / SECTOR
        for (extent in used) {
            // Example: with firstLogicalSector 2048 and extents [2048,4096) and [8192,10000), the
            // first extent leaves no gap and the second yields a gap from 4096 to 8192.
            if (extent.start > cursor) region(cursor, extent.start, device)?.let { regions += it }
            // maxOf keeps the cursor from moving back when an extent lies inside one already
            // passed.
            cursor = maxOf(cursor, extent.start + extent.sectors)
        }
        if (deviceEnd > cursor) regions += region(cursor, deviceEnd, device) ?: return regions
        return regions
    }

    /**
     * Returns null when rounding the start up to the alignment uses up the whole gap.
     */
    private fun region(
        from: Long, to: Long, dev: LpBlockDevice
    ): LpRegion? {
        // A gap starts on the device's alignment.
        var start = from
        if (dev.alignment > 0) {
            val a = dev.alignment / SECTOR
            val phase = dev.alignmentOffset / SECTOR
            // floorMod stays non-negative even when the start lies before the alignment offset;
            // example: 1 MiB alignment gives a = 2048 sectors, so start 10000 has a misalignment
            // of 1808 and is moved up to 10240.
            val misalign = Math.floorMod(start - phase, a)
            if (misalign != 0L) start += a - misalign
        }
        return if (to > start) LpRegion(start, to) else null
    }

    /**
     * Returns a new table with the partition added last; the receiver is left unchanged.
     */
    fun create(
        name: String,
        bytes: Long,
        groupName: String,
        attributes: Int,
        blockSize: Int,
    ): LpTable {
        // Names must be 1 to 35 characters from letters, digits, underscore and hyphen, so the
        // 36-byte name field always keeps at least one zero byte.
        checkName(name)
        if (partition(name) != null) throw LpException("$name already exists")
        val group = groups.indexOfFirst { it.name == groupName }
        if (group < 0) throw LpException("no group $groupName")
        if (bytes <= 0) throw LpException("size must be above 0")
        val align = blockSize / SECTOR
        // Rounds the byte count up to whole sectors and then to whole multiples of blockSize;
        // example: 1,000,000 bytes with blockSize 4096 gives 1954 sectors, rounded to 1960.
        var sectors = ((bytes + SECTOR - 1) / SECTOR + align - 1) / align * align
        val cap = groups[group].maximumSize
        // A maximumSize of 0 means the group has no cap.
        if (cap > 0 && groupBytes(group) + sectors * SECTOR > cap) {
            throw LpException(
                "$name does not fit the group: " +
                    "${groupBytes(group) + sectors * SECTOR} of $cap bytes"
            )
        }
        // Spread the partition over the free gaps, first fit.
        val extents = mutableListOf<LpExtent>()
        for (free in freeRegions()) {
            if (sectors == 0L) break
            // Only whole multiples of align are taken from each gap, so every extent keeps the
            // block-size granularity, and a gap smaller than align is skipped.
            val take = minOf(sectors, align * (free.sectors / align))
            if (take > 0) {
                extents += LpExtent(take, LINEAR, free.start, 0)
                sectors -= take
            }
        }
        if (sectors > 0) {
            throw LpException("not enough free space for $name: ${sectors * SECTOR} bytes short")
        }
        // When no gap is large enough, the partition is split across several extents in gap order.
        return copy(
            partitions = partitions + LpPartition(name, attributes, group, extents)
        )
    }

    fun remove(name: String): LpTable {
        if (partition(name) == null) throw LpException("no partition $name")
        return copy(partitions = partitions.filterNot { it.name == name })
    }

    /**
     * Swap the names of two partitions; their extents do not move.
     */
    fun swapNames(a: String, b: String): LpTable {
        // Swapping a name with itself is rejected along with any name that is missing.
        if (a == b || partition(a) == null || partition(b) == null) {
            throw LpException("swap needs two different existing partitions")
        }
        // The partitions keep their places in the list and their extents; only the two names
        // trade.
        val swapped = partitions.map {
            when (it.name) {
                a -> it.copy(name = b)
                b -> it.copy(name = a)
                else -> it
            }
        }
        return copy(partitions = swapped)
    }

    /**
     * Throws LpException at the first broken rule and returns normally otherwise.
     */
    fun validate() {
        if (blockDevices.isEmpty()) throw LpException("no block device")
        val names = HashSet<String>()
        val placed = mutableListOf<Triple<Long, Long, String>>()
        for (p in partitions) {
            checkName(p.name)
            if (!names.add(p.name)) throw LpException("${p.name} is listed twice")
            if (p.group !in groups.indices) throw LpException("${p.name}: no such group")
            for (e in p.extents) {
                // Only LINEAR extents are checked for bounds and overlap; extents of any other
                // type are skipped.
                if (e.type != LINEAR) continue
                if (e.source !in blockDevices.indices) {
                    throw LpException("${p.name}: no such block device")
                }
                val dev = blockDevices[e.source]
                if (e.sectors <= 0 || e.start < dev.firstLogicalSector ||
                    e.start + e.sectors > dev.size / SECTOR
                ) {
                    throw LpException("${p.name}: an extent lies outside the device")
                }
                // Overlap is checked only among extents on block device 0.
                if (e.source == 0) placed += Triple(
                    e.start, e.start + e.sectors, p.name
                )
            }
        }
        placed.sortBy { it.first }
        // After sorting by start, checking neighbours is enough: if any earlier extent overlaps a
        // later one, it also overlaps the extent just after it.
        for (i in 1 until placed.size) {
            if (placed[i].first < placed[i - 1].second) {
                throw LpException("${placed[i - 1].third} and ${placed[i].third} overlap")
            }
        }
        for (i in groups.indices) {
            val cap = groups[i].maximumSize
            if (cap > 0 && groupBytes(i) > cap) {
                throw LpException("group ${groups[i].name} is over its cap")
            }
        }
    }

    /** The header followed by the pools, as one metadata slot holds them. */
    fun toBytes(): ByteArray {
        // Validating first means no bytes are produced for a table that parse would reject.
        validate()
        val extents = partitions.flatMap { it.extents }
        val tables = partitions.size * PARTITION_SIZE +
            extents.size * EXTENT_SIZE +
            groups.size * GROUP_SIZE +
            blockDevices.size * DEVICE_SIZE
        val pools = ByteBuffer.allocate(tables).order(ByteOrder.LITTLE_ENDIAN)
        // Extents are written in the same flattened order, so each partition's running first index
        // points at its own extents.
        var firstExtent = 0
        for (p in partitions) {
            name(pools, p.name)
            pools.putInt(p.attributes)
            pools.putInt(firstExtent)
            pools.putInt(p.extents.size)
            pools.putInt(p.group)
            firstExtent += p.extents.size
        }
        for (e in extents) {
            pools.putLong(e.sectors)
            pools.putInt(e.type)
            pools.putLong(e.start)
            pools.putInt(e.source)
        }
        for (g in groups) {
            name(pools, g.name)
            pools.putInt(g.flags)
            pools.putLong(g.maximumSize)
        }
        for (d in blockDevices) {
            pools.putLong(d.firstLogicalSector)
            pools.putInt(d.alignment)
            pools.putInt(d.alignmentOffset)
            pools.putLong(d.size)
            name(pools, d.partitionName)
            pools.putInt(d.flags)
        }
        // One descriptor (count, entry size) per pool, in the pools' order.
        val counts = listOf(
            partitions.size to PARTITION_SIZE,
            extents.size to EXTENT_SIZE,
            groups.size to GROUP_SIZE,
            blockDevices.size to DEVICE_SIZE,
        )
        // Minor 2 and above use the larger header, which ends with headerFlags.
        val hdrSize = if (minor >= 2) HEADER_SIZE_V2 else HEADER_SIZE_V0
        val header = ByteBuffer.allocate(hdrSize).order(ByteOrder.LITTLE_ENDIAN)
        header.putInt(HEADER_MAGIC)
        header.putShort(major.toShort())
        header.putShort(minor.toShort())
        header.putInt(hdrSize)
        // Skips bytes 12 to 43 (magic 4 + major 2 + minor 2 + size 4 = 12), which stay zero while
        // the header is hashed.
        header.position(header.position() + 32)  // header checksum
        header.putInt(tables)
        // The tables hash covers the whole pools buffer, which has exactly the size written just
        // before it.
        header.put(Bytes.sha256(pools.array()))
        // Offsets are relative to the start of the pools, in the order partitions, extents,
        // groups, devices; 48 bytes of descriptors end the 128-byte base header.
        var offset = 0
        for ((count, size) in counts) {
            header.putInt(offset)
            header.putInt(count)
            header.putInt(size)
            offset += count * size
        }
        // In the 256-byte header, the bytes after the flags stay zero.
        if (minor >= 2) header.putInt(headerFlags)
        // The checksum covers the header with the checksum field zeroed.
        System.arraycopy(Bytes.sha256(header.array()), 0, header.array(), CHECKSUM_AT, 32)

        return header.array() + pools.array()
    }

    companion object {
        const val MAJOR = 10
        const val MINOR_MAX = 2
        const val HEADER_MAGIC = 1095520304
        const val LINEAR = 0
        const val SECTOR = 512L
        const val ATTR_READONLY = 1
        private const val HEADER_SIZE_V0 = 128
        private const val HEADER_SIZE_V2 = 256

        /**
         * Matches the 12 bytes of magic, version and header size that come before the checksum.
         */
        private const val CHECKSUM_AT = 12

        /**
         * Entry sizes: partition 36 + 4×4 = 52, extent 8+4+8+4 = 24, group 36+4+8 = 48, device
         * 8+4+4+8+36+4 = 64.
         */
        private const val PARTITION_SIZE = 52
        private const val EXTENT_SIZE = 24
        private const val GROUP_SIZE = 48
        private const val DEVICE_SIZE = 64

        private const val NAME_SIZE = 36
        private val NAME = Regex("[A-Za-z0-9_-]{1,35}")

        private fun checkName(n: String) {
            if (!n.matches(NAME)) throw LpException("bad partition name \"$n\"")
        }

        private fun name(buffer: ByteBuffer, name: String) {
            val bytes = name.toByteArray(Charsets.US_ASCII)
            if (bytes.size > NAME_SIZE) throw LpException("name too long: $name")
            buffer.put(bytes)
            // Pads the field with zeros up to 36 bytes, because a new ByteBuffer is zero-filled
            // and the position only moves past those bytes.
            buffer.position(buffer.position() + NAME_SIZE - bytes.size)
        }

        private fun name(buffer: ByteBuffer): String {
            val raw = ByteArray(NAME_SIZE)
            buffer.get(raw)
            // Reading stops at the first zero byte; a field with no zero byte gives all 36 bytes.
            val end = raw.indexOf(0).let { if (it >= 0) it else NAME_SIZE }
            return String(raw, 0, end, Charsets.US_ASCII)
        }

        /**
         * Parse one metadata slot, rejecting anything that would read out
         * of bounds or fails its checksums.
         */
        fun parse(slot: ByteArray): LpTable {
            // The 128-byte minimum lets the fixed fields be read before the real header size is
            // known.
            if (slot.size < HEADER_SIZE_V0) throw LpException("slot too short")
            val b = ByteBuffer.wrap(slot).order(ByteOrder.LITTLE_ENDIAN)
            if (b.int != HEADER_MAGIC) throw LpException("no table here (magic)")
            // Masking reads the shorts as unsigned, so a stored 0xffff is rejected as version
            // 65535 rather than read as -1.
            val major = b.short.toInt() and 0xffff
            val minor = b.short.toInt() and 0xffff
            if (major != MAJOR || minor > MINOR_MAX) {
                throw LpException("table version $major.$minor is not understood")
            }
            val hdrSize = b.int
            val wantHdr = if (minor >= 2) HEADER_SIZE_V2 else HEADER_SIZE_V0
            // The header must have the exact size for its minor version and must fit in the slot
            // before it is copied and hashed.
            if (hdrSize != wantHdr || hdrSize > slot.size) {
                throw LpException("bad header size")
            }
            val headerSum = ByteArray(32)
            b.get(headerSum)
            val beforeChecksum = slot.copyOfRange(0, hdrSize)
            // The writer hashed the header with its checksum field zeroed.
            beforeChecksum.fill(0, CHECKSUM_AT, CHECKSUM_AT + 32)
            if (!Bytes.sha256(beforeChecksum).contentEquals(headerSum)) {
                throw LpException("header checksum does not match")
            }
            val tablesSize = b.int.toLong()
            val tablesSum = ByteArray(32)
            b.get(tablesSum)
            // tablesSize comes from a signed int, so a negative value is rejected before it is
            // used as a length.
            if (tablesSize < 0 || hdrSize + tablesSize > slot.size) {
                throw LpException("bad tables size")
            }
            val tables = slot.copyOfRange(hdrSize, hdrSize + tablesSize.toInt())
            if (!Bytes.sha256(tables).contentEquals(tablesSum)) {
                throw LpException("tables checksum does not match")
            }

            data class Desc(val offset: Int, val count: Int, val size: Int)
            fun desc(): Desc = Desc(b.int, b.int, b.int)
            val partitionsD = desc()
            val extentsD = desc()
            val groupsD = desc()
            val devicesD = desc()
            // The header checksum has already passed here, so the descriptors are read from bytes
            // the hash covered.
            val headerFlags = if (minor >= 2) b.int else 0
            for ((index, check) in listOf(
                partitionsD to PARTITION_SIZE,
                extentsD to EXTENT_SIZE,
                groupsD to GROUP_SIZE,
                devicesD to DEVICE_SIZE,
            ).withIndex()) {
                val (d, want) = check
                // The count × size product uses Long, so large counts cannot wrap and pass the
                // bounds check.
                if (d.size != want || d.offset < 0 || d.count < 0 ||
                    d.offset + d.count.toLong() * d.size > tablesSize
                ) {
                    throw LpException("bad table descriptor $index")
                }
            }

            val t = ByteBuffer.wrap(tables).order(ByteOrder.LITTLE_ENDIAN)
            // Extents are read before partitions, because each partition entry points into the
            // extent list by index.
            t.position(extentsD.offset)
            val extents = ArrayList<LpExtent>(extentsD.count)
            repeat(extentsD.count) {
                extents += LpExtent(
                    sectors = t.long, type = t.int,
                    start = t.long, source = t.int,
                )
            }
            t.position(groupsD.offset)
            val groups = ArrayList<LpGroup>(groupsD.count)
            repeat(groupsD.count) {
                groups += LpGroup(
                    name = name(t), flags = t.int, maximumSize = t.long
                )
            }
            t.position(devicesD.offset)
            val devices = ArrayList<LpBlockDevice>(devicesD.count)
            repeat(devicesD.count) {
                devices += LpBlockDevice(
                    firstLogicalSector = t.long, alignment = t.int,
                    alignmentOffset = t.int, size = t.long,
                    partitionName = name(t), flags = t.int,
                )
            }
            t.position(partitionsD.offset)
            val partitions = ArrayList<LpPartition>(partitionsD.count)
            repeat(partitionsD.count) {
                val pname = name(t)
                val attributes = t.int
                val firstExtent = t.int
                val numExtents = t.int
                val group = t.int
                // The sum is done in Long, so a firstExtent close to Int.MAX_VALUE cannot wrap
                // into range.
                if (firstExtent < 0 || numExtents < 0 ||
                    firstExtent.toLong() + numExtents > extents.size
                ) {
                    throw LpException("$pname: extents out of range")
                }
                partitions += LpPartition(
                    pname, attributes, group,
                    extents.subList(firstExtent, firstExtent + numExtents).toList()
                )
            }
            // The parsed table also has to pass validate, so a slot whose checksums match but
            // whose contents break the table rules is still rejected.
            return LpTable(
                major, minor, headerFlags, partitions, groups, devices
            ).also { it.validate() }
        }
    }
}
