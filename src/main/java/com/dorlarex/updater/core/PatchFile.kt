package com.dorlarex.updater.core

/**
 * One file named in the listing of a patch.
 */
data class PatchFile(
    val path: String,
    val op: Op,
    /** Permission mode of the target, only meaningful when the operation is not DELETE. */
    val mode: Int = 0,
    val uid: Int = 0,
    val gid: Int = 0,
    val label: String = "",
    val sha256: String = "",
    val size: Long = 0,
)
