package com.dorlarex.updater.core

/** A partition and the extents that describe it. */
data class LpPartition(val name: String, val attributes: Int, val group: Int, val extents: List<LpExtent>) {
    /** Combined size of the extents, in 512-byte sectors. */
    val sectors: Long get() = extents.sumOf { it.sectors }
    /**
     * For example, 8 sectors give 4096 bytes.
     */
    val bytes: Long get() = sectors * LpTable.SECTOR
}
