package com.dorlarex.updater.core

import java.io.InputStream

/** File-system operations used by the updater; paths are plain strings. */
interface FsOps {
    fun mkdir(path: String)
    fun rmdir(path: String)
    fun exists(path: String): Boolean
    fun isDir(path: String): Boolean
    fun isFile(path: String): Boolean
    fun size(path: String): Long

    fun writeText(path: String, text: String)
    fun appendLine(path: String, line: String)
    fun readLines(path: String): List<String>
    fun rename(from: String, to: String)
    fun link(existing: String, newName: String)
    /**
     * Mode, owner, group and label are all set in one call, so callers pass all four.
     */
    fun setMeta(path: String, mode: Int, uid: Int, gid: Int, label: String)
    fun write(path: String, data: InputStream): String
    fun sync()
}
