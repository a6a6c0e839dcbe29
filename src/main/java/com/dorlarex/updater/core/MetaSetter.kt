package com.dorlarex.updater.core

import java.io.File

/** Sets a file's mode, owner, group and label. */
fun interface MetaSetter {
    /**
     * A single call always sets all four values together.
     */
    fun set(file: File, mode: Int, uid: Int, gid: Int, label: String)
}
