package com.dorlarex.updater.core

/** Region layout of one LP metadata blob. */
data class LpGeometry(
    val metadataMaxSize: Int,
    val slotCount: Int,
    val logicalBlockSize: Int,
) {
    /** Offset of a slot's main copy; the slots start after the first 12288 bytes. */
    fun primaryOffset(slot: Int): Long = 12288L + slot.toLong() * metadataMaxSize

    /** Offset of a slot's backup copy. */
    fun backupOffset(slot: Int): Long = primaryOffset(slotCount) + slot.toLong() * metadataMaxSize
}
