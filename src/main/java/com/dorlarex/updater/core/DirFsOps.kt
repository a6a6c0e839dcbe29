package com.dorlarex.updater.core

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * [FsOps] over a folder: a path such as `/system/app/A.apk` is taken below [root], and only
 * paths inside [top] (after `.` and `..` are resolved) are allowed.
 */
class DirFsOps(
    private val root: File,
    private val top: String,
    private val runSync: () -> Unit,
    private val setMeta: MetaSetter,
) : FsOps {

    private fun file(path: String): File {
        val p = Paths.get(path).normalize()
        require(p.isAbsolute && p.startsWith(top)) { "$path is outside $top" }
        return File(root, p.toString())
    }

    override fun mkdir(path: String) {
        Files.createDirectory(file(path).toPath())
    }

    /** Removes the folder only when it is empty; anything else is left quietly. */
    override fun rmdir(path: String) {
        val f = file(path)
        if (f.isDirectory) f.delete()
    }

    override fun exists(path: String) = file(path).exists()
    override fun isDir(path: String) = file(path).isDirectory
    override fun isFile(path: String) = file(path).isFile
    override fun size(path: String) = file(path).length()

    override fun writeText(path: String, text: String) = file(path).writeText(text)
    override fun appendLine(path: String, line: String) = file(path).appendText(line + "\n")

    override fun readLines(path: String): List<String>? = file(path).takeIf { it.isFile }?.readLines()

    /** One rename(2): a file already at [to] is replaced. */
    override fun rename(from: String, to: String) {
        Files.move(file(from).toPath(), file(to).toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    override fun delete(path: String) {
        Files.deleteIfExists(file(path).toPath())
    }

    override fun link(existing: String, newName: String) {
        Files.createLink(file(newName).toPath(), file(existing).toPath())
    }

    override fun setMeta(path: String, mode: Int, uid: Int, gid: Int, label: String) =
        setMeta.set(file(path), mode, uid, gid, label)

    /** Writes the stream into the file, replacing what it held, and returns the SHA-256 hex of it. */
    override fun write(path: String, data: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file(path).outputStream().use { DigestInputStream(data, digest).copyTo(it) }
        return Bytes.hex(digest.digest())
    }

    override fun sync() = runSync()
}
