package com.dorlarex.updater.core

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * A patch bundle: a zip holding a `bundle.json` listing and the contents of each listed
 * file under `files/<index>`. Everything in the listing is checked when the bundle is
 * opened, before anything touches the system.
 */
class PatchBundle private constructor(
    private val zip: ZipFile,
    val build: Long,
    val base: String,
    val files: List<PatchFile>,
    /** Package names listed under `compile` in the bundle. */
    val compile: List<String>,
) : Closeable {

    /** Streams the stored contents of the file at index n of [files]. */
    fun open(n: Int): InputStream =
        zip.getInputStream(zip.getEntry("files/$n") ?: throw JsonException("bundle: files/$n is missing"))

    /** Releases the zip. */
    override fun close() = zip.close()

    companion object {
        /** The only schema of bundle.json this core understands; any other one is turned away. */
        const val SCHEMA = 1L

        /** The directory under `/system` that belongs to the update engine itself; no patch path may reach into it. */
        const val OWN_DIR = "/system/.dorlarex"

        private const val LIST = "bundle.json"
        /** Largest size of bundle.json that is read. */
        private const val LIST_MAX = 4096L * 1024L

        /** The characters allowed in a path segment. */
        private val SEGMENT = Regex("[A-Za-z0-9._+@=,-]+")

        /** An SELinux file label such as `u:object_r:system_file:s0`. */
        private val LABEL = Regex("u:object_r:[a-z0-9_]+:s0")

        /** Android package name, used to check the compile list. */
        private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

        /** Identifier of the base build, such as `v3`. */
        private val ID = Regex("[0-9A-Za-z][0-9A-Za-z._-]{0,39}")

        /**
         * Opens a bundle and turns its JSON listing into the list of [PatchFile]s to
         * install. Every module is checked against ModuleGuard before the bundle is
         * handed over.
         *
         * @throws JsonException when the listing or the bundle is malformed, a path or
         *   permission mode is out of bounds, or a module is refused.
         */
        fun open(file: File): PatchBundle {
            val zip = ZipFile(file)
            try {
                val listing = zip.getEntry(LIST) ?: throw JsonException("bundle: $LIST is missing")
                // The size is checked before the listing is read, so an oversized bundle.json is
                // never pulled into memory.
                if (listing.size > LIST_MAX) throw JsonException("bundle: $LIST is too large")
                val text = zip.getInputStream(listing).use { it.readBytes().decodeToString() }
                val root = Fields.of(Json.parse(text), "bundle")
                root.only("schema", "kind", "build", "base", "files", "compile")
                val schema = root.long("schema")
                if (schema != SCHEMA) throw JsonException("bundle: schema $schema is not understood")
                if (root.string("kind") != Kind.PATCH.word) throw JsonException("bundle: kind must be patch")

                val build = root.long("build")
                if (build < 1) throw JsonException("bundle: build must be 1 or more")
                val base = root.string("base")
                if (!ID.matches(base)) throw JsonException("bundle: bad base")

                // The index i of each entry is what ties it to its contents at files/i.
                val files = root.list("files").mapIndexed { i, item -> entry(Fields.of(item, "file $i"), "file $i") }
                if (files.isEmpty()) throw JsonException("bundle: no files")
                checkSet(files)

                // Every file that is not deleted must have its contents stored in the zip.
                for ((i, file) in files.withIndex()) {
                    if (file.op != Op.DELETE && zip.getEntry("files/$i") == null) {
                        throw JsonException("bundle: files/$i is missing")
                    }
                }
                // Modules are checked before the bundle is handed over.
                for ((i, file) in files.withIndex()) {
                    if (file.op != Op.DELETE && ModuleGuard.isModule(file.path)) {
                        // The loop above has already proved this entry exists for every file that
                        // is not deleted, so getEntry is not null here.
                        zip.getInputStream(zip.getEntry("files/$i")).use { ModuleGuard.check(file.path, it) }
                    }
                }

                return PatchBundle(
                    zip, build, base, files,
                    root.listOr("compile").map {
                        // A package needs at least one dot, so "com.example.app" passes and "app"
                        // is refused.
                        if (it !is String || !PACKAGE.matches(it)) throw JsonException("bundle: bad package in compile")
                        it
                    },
                )
            } catch (e: Throwable) {
                // Whatever fails after the zip is opened, it is closed here because no PatchBundle
                // has taken it yet. On success the returned bundle owns the zip and releases it in
                // close().
                zip.close()
                throw e
            }
        }

        /** Reads a single file description and refuses whatever is odd in it, with the error message naming where. */
        private fun entry(f: Fields, where: String): PatchFile {
            val path = f.string("path")
            checkPath(path, where)
            val op = Op.of(f.string("op"))
            // A delete carries only its path. Its other PatchFile fields keep their defaults.
            if (op == Op.DELETE) {
                f.only("path", "op")
                return PatchFile(path, op)
            }
            f.only("path", "op", "mode", "uid", "gid", "label", "sha256", "size")
            val mode = f.string("mode")
            // Only the three permission digits may be set after the leading 0, so setuid, setgid
            // and sticky bits cannot be given. For example "0755" becomes 493.
            if (!mode.matches(Regex("0[0-7]{3}"))) {
                throw JsonException("$where: mode must be four octal digits starting with 0, such as 0644")
            }
            val uid = f.long("uid")
            val gid = f.long("gid")
            // Both ids are kept below 100000, so the later toInt() cannot overflow.
            if (!(0L <= uid && uid < 100_000 && 0L <= gid && gid < 100_000)) throw JsonException("$where: uid or gid out of range")
            val label = f.string("label")
            if (!LABEL.matches(label)) throw JsonException("$where: bad SELinux label")
            val sha256 = f.string("sha256")
            if (!Bytes.isSha256Hex(sha256)) throw JsonException("$where: sha256 must be 64 lowercase hex digits")
            val size = f.long("size")
            if (size < 0) throw JsonException("$where: size is negative")
            return PatchFile(path, op, mode.toInt(8), uid.toInt(), gid.toInt(), label, sha256, size)
        }

        /**
         * Accepts a path only if it is a path under `/system` made of parts that match
         * [SEGMENT], outside [OWN_DIR], and not ending in the suffix kept for staged files.
         */
        fun checkPath(path: String, where: String) {
            // The length limit is checked before the path is split into parts.
            if (path.length > 512) throw JsonException("$where: path too long")
            if (!path.startsWith("/system/")) throw JsonException("$where: \"$path\" is not under /system")
            // The leading slash is dropped so the first part is "system". An empty part, from "//"
            // or a trailing "/", fails SEGMENT because it needs at least one character.
            for (segment in path.substring(1).split('/')) {
                if (segment == "." || segment == ".." || !SEGMENT.matches(segment)) {
                    throw JsonException("$where: \"$path\" has a part that is not allowed")
                }
            }
            // The trailing slash in the prefix means "/system/.dorlarex-x" is not caught as being
            // inside OWN_DIR. Since ".." parts are already refused, a plain prefix test is enough.
            if (path == OWN_DIR || path.startsWith("$OWN_DIR/")) {
                throw JsonException("$where: \"$path\" is inside the update engine's own folder")
            }
            if (path.endsWith(".dorlarex-new")) throw JsonException("$where: \"$path\" uses the name kept for staged files")
        }

        /**
         * Refuses a listing where a path appears twice, or where a listed path is also a
         * folder above another listed path.
         */
        private fun checkSet(files: List<PatchFile>) {
            val paths = HashSet<String>()
            for (f in files) if (!paths.add(f.path)) throw JsonException("bundle: \"${f.path}\" is listed twice")
            for (f in files) {
                // The walk goes up to, but not including, "/system". For "/system/app/A/A.apk" it
                // checks "/system/app/A" and then "/system/app".
                var parent = f.path.substringBeforeLast('/')
                while (parent.length > "/system".length) {
                    if (parent in paths) {
                        throw JsonException("bundle: \"$parent\" is listed as a file and is also a folder of \"${f.path}\"")
                    }
                    parent = parent.substringBeforeLast('/')
                }
            }
        }
    }
}
