/*
 * Holds one block device's sector, alignment, size, name and flag values.
 */
package com.dorlarex.updater.core

data class LpBlockDevice(
    val firstLogicalSector: Long,
    val alignment: Int,
    val alignmentOffset: Int,
    val size: Long,
    val partitionName: String,
    val flags: Int,
)
