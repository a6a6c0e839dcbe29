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
    /** The file's lines, or null when there is no such file. */
    fun readLines(path: String): List<String>?
    fun rename(from: String, to: String)
    /** Removes a file; a missing one is left quietly. */
    fun delete(path: String)
    fun link(existing: String, newName: String)
    /**
     * Mode, owner, group and label are all set in one call, so callers pass all four.
     */
    fun setMeta(path: String, mode: Int, uid: Int, gid: Int, label: String)
    fun write(path: String, data: InputStream): String
    fun sync()
}
