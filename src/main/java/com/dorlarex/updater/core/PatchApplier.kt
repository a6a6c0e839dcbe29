/*
 * Applies a bundle of file changes under /system and records its progress in a journal so that an
 * interrupted run can be resumed or undone. plan writes undo.list plus a "begin <build>" journal
 * line and creates missing folders, stage writes each new file beside its target and verifies it
 * before logging "staged", and switchFiles renames the copies into place before logging "done".
 * undo replays undo.list to restore the earlier tree, and commit drops the saved originals. Every
 * step checks what already exists, so a step can run again after a crash.
 */
package com.dorlarex.updater.core

class PatchApplier(
    private val fs: FsOps,
    private val rollbackDir: String = "/system/.dorlarex/rollback",
) {
    enum class State { NONE, STAGING, SWITCHING, DONE }

    private val journal = "$rollbackDir/journal"
    private val undoList = "$rollbackDir/undo.list"
    private val committed = "$rollbackDir/undo.committed"

    /**
     * The result depends on which markers are present, not on their order: "done" outranks
     * "staged", which outranks "begin". A missing journal means NONE.
     */
    fun state(): State {
        val lines = fs.readLines(journal) ?: return State.NONE
        return when {
            lines.any { it == "done" } -> State.DONE
            lines.any { it == "staged" } -> State.SWITCHING
            lines.any { it.startsWith("begin ") } -> State.STAGING
            else -> State.NONE
        }
    }

    /**
     * Returns null when there is no journal, no begin line, or a non-numeric build.
     */
    fun journalBuild(): Long? =
        fs.readLines(journal)
            ?.firstOrNull { it.startsWith("begin ") }
            ?.removePrefix("begin ")
            ?.toLongOrNull()

    // Plans and stages the bundle; undo discards the staged copies.
    fun prepare(bundle: PatchBundle) {
        check(state() == State.NONE) {
            "another patch is in progress or not yet committed: resume, undo or commit it first"
        }
        plan(bundle)
        stage(bundle)
    }

    // Switch only: moves prepared files into place. Refuses anything not in the
    // staged state.
    fun switch(bundle: PatchBundle) {
        // For example, a journal holding "begin 42" refuses a bundle whose build is 43.
        check(state() == State.SWITCHING && journalBuild() == bundle.build) {
            "prepare this bundle first"
        }
        switchFiles(bundle)
    }

    fun apply(bundle: PatchBundle) {
        prepare(bundle)
        switch(bundle)
    }

    // Continues from whatever state the journal records; an unfinished staging
    // of this build is undone and redone.
    fun resume(bundle: PatchBundle) {
        when (state()) {
            // A finished but uncommitted run is left as it is.
            State.DONE -> {}
            State.NONE -> apply(bundle)
            State.STAGING -> {
                check(journalBuild() == bundle.build) { "the journal is for another build" }
                undo()
                apply(bundle)
            }
            State.SWITCHING -> switch(bundle)
        }
    }

    /**
     * Records "restore <index> <path>" for existing files and "delete <path>" for new files;
     * deleting an absent file records nothing. For example, a new /system/a/b/f with neither
     * folder present adds "delete /system/a/b/f", then "rmdir /system/a/b" and "rmdir /system/a".
     */
    private fun plan(bundle: PatchBundle) {
        val records = mutableListOf<String>()
        val parents = mutableSetOf<String>()
        bundle.files.forEachIndexed { index, file ->
            val exists = fs.exists(file.path)
            check(!exists || fs.isFile(file.path)) { "${file.path} exists and is not a plain file" }
            if (exists) {
                records += "restore $index ${file.path}"
            } else if (file.op != Op.DELETE) {
                records += "delete ${file.path}"
            }
            if (file.op != Op.DELETE) {
                for (parent in parents(file.path)) {
                    // The set removes duplicates when several files share a missing folder.
                    if (fs.isDir(parent)) continue
                    check(!fs.exists(parent)) { "$parent exists and is not a folder" }
                    parents += parent
                }
            }
        }
        // Removals of folders this run created, deepest first.
        for (parent in parents.reversed()) records += "rmdir $parent"

        // Clear saves left over from an earlier run.
        mkdirs(rollbackDir)
        bundle.files.indices.forEach { fs.delete("$rollbackDir/$it") }
        fs.delete(committed)

        // undo.list is written before the begin line, so any journal that shows STAGING has a list
        // to undo; folders are created afterwards so undo can remove them.
        fs.writeText(undoList, records.joinToString("") { it + "\n" })
        fs.appendLine(journal, "begin ${bundle.build}")

        for (parent in parents) {
            fs.mkdir(parent)
            fs.setMeta(parent, DIR_MODE, 0, 0, DIR_LABEL)
        }
    }

    private fun stage(bundle: PatchBundle) {
        bundle.files.forEachIndexed { index, file ->
            if (file.op == Op.DELETE) return@forEachIndexed
            val staging = file.path + STAGED
            // The value returned by fs.write is compared with the bundle's sha256.
            val hash = bundle.open(index).use { fs.write(staging, it) }
            if (hash != file.sha256 || fs.size(staging) != file.size) {
                // Rolls back the copies already staged, the new folders and the journal before
                // failing.
                undo()
                throw SecurityException("${file.path}: content does not match the bundle's file list")
            }
            // Ownership, mode and label are set on the staged copy, so the file already has them
            // when it is renamed into place.
            fs.setMeta(staging, file.mode, file.uid, file.gid, file.label)
        }
        fs.sync()
        fs.appendLine(journal, "staged")
    }

    private fun switchFiles(bundle: PatchBundle) {
        // Indexes of files that existed at plan time and so need a saved original.
        val saved = restoreLines(undoList).keys
        bundle.files.forEachIndexed { index, file ->
            val savedPath = "$rollbackDir/$index"
            if (file.op == Op.DELETE) {
                // A deleted file is moved to its save name, and the move is skipped once it is
                // already saved.
                if (index in saved && !fs.exists(savedPath) && fs.exists(file.path)) {
                    fs.rename(file.path, savedPath)
                }
                return@forEachIndexed
            }
            val staging = file.path + STAGED
            if (!fs.exists(staging)) return@forEachIndexed // earlier run completed it
            // Keep the original under its save name before it is replaced.
            if (index in saved && !fs.exists(savedPath)) {
                // The link is skipped if it was made in an earlier run; the rename below then
                // replaces the target in one step.
                fs.link(file.path, savedPath)
            }
            fs.rename(staging, file.path)
        }
        fs.sync()
        fs.appendLine(journal, "done")
    }

    // Replays undo.list record by record; safe to run again after a crash.
    fun undo() {
        // "restore" moves the saved original back and removes any staged leftover; "delete"
        // removes the new file and its copy; "rmdir" entries come deepest first.
        fs.readLines(undoList)?.forEach { line ->
            val parts = line.split(" ")
            when (parts[0]) {
                "restore" -> {
                    val saved = "$rollbackDir/${parts[1]}"
                    if (fs.exists(saved)) {
                        fs.rename(saved, parts[2]) // one rename: file put back
                        fs.delete(saved)
                    }
                    fs.delete(parts[2] + STAGED)
                }
                "delete" -> {
                    fs.delete(parts[1])
                    fs.delete(parts[1] + STAGED)
                }
                "rmdir" -> fs.rmdir(parts[1])
            }
        }
        fs.sync()
        clear()
    }

    // Drops the saved originals once a finished update is kept.
    fun commit() {
        check(state() == State.DONE) { "nothing finished to commit" }
        if (fs.exists(undoList)) {
            // The list is kept under a new name, so a crash after this point leaves the state DONE
            // and a rerun still finds the saves to delete.
            fs.rename(undoList, committed)
        }
        restoreLines(committed).keys.forEach { fs.delete("$rollbackDir/$it") }
        clear()
    }

    private fun clear() {
        fs.delete(journal)
        fs.delete(undoList)
        fs.delete(committed)
        fs.delete("$undoList.tmp")
        // Also drop the folder above the rollback folder if it is empty.
        fs.rmdir(rollbackDir)
        fs.rmdir(rollbackDir.substringBeforeLast('/'))
    }

    /**
     * Maps each restore record's index to its path.
     */
    private fun restoreLines(list: String): Map<Int, String> =
        (fs.readLines(list) ?: emptyList())
            .map { line -> line.split(" ") }
            .filter { it[0] == "restore" }
            .associate { it[1].toInt() to it[2] }

    // Folders between /system and the path, outermost first.
    private fun parents(path: String): List<String> {
        val result = mutableListOf<String>()
        var parent = path.substringBeforeLast('/')
        while (parent.length > "/system".length) {
            result += parent
            parent = parent.substringBeforeLast('/')
        }
        return result.reversed()
    }

    private fun mkdirs(path: String) {
        // The trailing slash makes the path itself count as a parent, so the rollback folder is
        // created as well.
        for (dir in parents("$path/")) {
            if (fs.isDir(dir)) continue
            fs.mkdir(dir)
            fs.setMeta(dir, DIR_MODE, 0, 0, DIR_LABEL)
        }
    }

    companion object {
        const val STAGED = ".dorlarex-new"
        /**
         * Equal to 493.
         */
        const val DIR_MODE = 0b111_101_101 // 0755
        const val DIR_LABEL = "u:object_r:system_file:s0"
    }
}
