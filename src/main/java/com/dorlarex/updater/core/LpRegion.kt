package com.dorlarex.updater.core

/** A free gap on a block device, from sector [start] up to, not including, sector [end]. */
data class LpRegion(val start: Long, val end: Long) {
    val sectors: Long get() = end - start
}
