package com.dorlarex.updater.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.PublicKey
import java.time.Instant

/**
 * The update engine: verifies what the app hands over, installs a patch bundle into `/system`
 * or a system image into the spare partition of `super`, and at each boot confirms or undoes
 * an install. Its own records are JSON files in [state]: the ledger, the floors, the release
 * installed and not yet confirmed, and the last rollback until it is acknowledged.
 */
class Engine(
    private val ops: FsOps,
    private val state: File,
    private val guard: Guard,
    private val roots: List<PublicKey>,
    private val channel: Channel?,
    private val now: () -> String,
    private val setWritable: (Boolean) -> Unit,
    private val freeBytes: () -> Long,
    private val swap: SystemSwap,
    private val archivePublicKey: ByteArray?,
    private val metaFree: () -> Long,
) {
    /** A file handed over: its size (-1 when it does not exist) and a fresh stream per call. */
    class Source(val size: Long, val open: () -> InputStream)

    /** What the boot asks of the caller once it returns. */
    enum class After { NONE, RESTART }

    /** The outcome of a boot: what comes next, and the packages to compile after an update. */
    class Verdict(val after: After, val compile: List<String>)

    private val applier = PatchApplier(ops, ROLLBACK)

    /**
     * Settles the install the last restart was for: a healthy start is confirmed (unless
     * [holdOk] keeps it waiting); an unhealthy one, an install cut short or one the guard gave
     * up on is undone and a restart asked for.
     */
    fun boot(healthy: () -> Boolean, holdOk: Boolean): Verdict {
        val rec = record() ?: return Verdict(After.NONE, emptyList())
        val armed = guard.pending()
        val reason = when {
            rec["done"] != true -> INTERRUPTED
            // The guard gave the build up by itself.
            armed == null -> guard.rolledBack()?.reason ?: "starts"
            // Not started into the new build yet.
            armed.starts == 0 -> return Verdict(After.NONE, emptyList())
            !healthy() -> "unhealthy"
            holdOk -> return Verdict(After.NONE, emptyList())
            else -> null
        }
        onSystem(rec) {
            if (reason != null) {
                rollBack(rec, reason)
            } else {
                guard.ok()
                if (rec["kind"] == Kind.PATCH.word) applier.commit()
                ledger(rec, "installed")
                drop(PENDING)
            }
        }
        // An undo always restarts: the running system may be using what was put back.
        if (reason != null) return Verdict(After.RESTART, emptyList())
        @Suppress("UNCHECKED_CAST")
        return Verdict(After.NONE, rec["compile"] as? List<String> ?: emptyList())
    }

    /** The status file's content; [handled] and [error] answer one request. */
    fun status(handled: String? = null, error: String? = null): Map<String, Any?> {
        val rec = record()?.takeIf { it["done"] == true }
        val out = linkedMapOf<String, Any?>(
            "state" to when {
                rec == null -> "idle"
                (guard.pending()?.starts ?: 0) > 0 -> "confirming"
                else -> "restart"
            },
        )
        if (rec != null) out["pending"] = rec - "done"
        read(ROLLED)?.let { out["rolled_back"] = it }
        if (handled != null) out["handled"] = handled
        if (error != null) out["error"] = error
        version()?.let { out["installed"] = it.map() }
        channel?.let { out["channel"] = it.map() }
        out["floors"] = floors().map()
        out["has_spare"] = swap.hasSpare()
        out["history"] = history()
        return out
    }

    /** The running build, or null when its version file cannot be read. */
    fun version(): Version? = try {
        ops.readLines(Version.PATH)?.let { Version.parse(it.joinToString("\n")) }
    } catch (e: Exception) {
        null
    }

    /** The ledger, oldest first. */
    @Suppress("UNCHECKED_CAST")
    fun history(): List<Map<String, Any?>> = read(HISTORY) as? List<Map<String, Any?>> ?: emptyList()

    /** Verifies a key list and update list the app fetched, and raises the floors they prove. */
    fun observe(keys: Source, feed: Source) {
        verify(keys, feed)
    }

    /** Installs the release the lists offer from the downloaded [payload]. */
    fun install(keys: Source, feed: Source, payload: Source) = install(keys, feed) { payload }

    /** Installs the release the lists offer; [payload] gives its bytes once it is known. */
    fun install(keys: Source, feed: Source, payload: (Release) -> Source) {
        if (record() != null) throw Refused("An update is already waiting for a restart")
        val (verified, version) = verify(keys, feed)
        val release = Selector.pick(version.installed(swap.hasSpare()), verified.feed)
            ?: throw Refused("There is no update to install")
        val source = payload(release)
        if (source.size != release.size) throw Refused("The update has the wrong size")
        val rec = linkedMapOf<String, Any?>(
            "name" to release.name, "build" to release.build, "kind" to release.kind.word,
            "notes" to release.notes, "from_name" to version.name,
        )
        if (release.kind == Kind.PATCH) patch(release, source, rec) else system(release, source, rec)
        keep(PENDING, rec + ("done" to true))
    }

    /** The owner saw the rollback: its record goes. */
    fun acknowledge() {
        guard.ack()
        drop(ROLLED)
    }

    // -- Installing.

    private fun patch(release: Release, source: Source, rec: MutableMap<String, Any?>) {
        // PatchBundle reads a file, so the payload is copied into the engine's folder first.
        if (release.size > metaFree()) throw Refused("There is not enough room to take in the update")
        val copy = File(state, PAYLOAD)
        try {
            source.open().use { input -> FileOutputStream(copy).use { input.copyTo(it) } }
            if (Bytes.sha256Hex(copy) != release.sha256) throw Refused(DAMAGED)
            PatchBundle.open(copy).use { bundle ->
                if (bundle.files.filter { it.op != Op.DELETE }.sumOf { it.size } > freeBytes()) {
                    throw Refused("There is not enough room on the system for the update")
                }
                rec["compile"] = bundle.compile
                writable {
                    keep(PENDING, rec)
                    try {
                        applier.prepare(bundle)
                        guard.armPatch(release.build, ROLLBACK)
                        applier.switch(bundle)
                    } catch (e: Throwable) {
                        rollBack(rec, INTERRUPTED)
                        throw e
                    }
                }
            }
        } finally {
            copy.delete()
        }
    }

    private fun system(release: Release, source: Source, rec: MutableMap<String, Any?>) {
        val md = MessageDigest.getInstance("SHA-256")
        val written = DigestInputStream(source.open(), md).use { packed ->
            val sha = swap.write(Unpack.zstd(packed, release.unpackedSize), release.unpackedSize)
            // Whatever follows the frame counts for the packed digest too.
            packed.readBytes()
            sha
        }
        if (Bytes.hex(md.digest()) != release.sha256 || written != release.unpackedSha256) {
            throw Refused(DAMAGED)
        }
        if (swap.readBack(release.unpackedSize) != release.unpackedSha256) {
            throw Refused("The new system did not read back as written")
        }
        swap.saveTable()
        // Recorded only once the table is saved, so an undo never restores an older one.
        keep(PENDING, rec)
        try {
            guard.armSystem(release.build)
            swap.swap()
        } catch (e: Throwable) {
            rollBack(rec, INTERRUPTED)
            throw e
        }
    }

    /** Puts back what the pending install changed and records why. */
    private fun rollBack(rec: Map<String, Any?>, reason: String) {
        if (rec["kind"] == Kind.PATCH.word) applier.undo() else swap.restoreSavedTable()
        if (guard.pending() != null) guard.fail(reason)
        ledger(rec, if (reason == INTERRUPTED) INTERRUPTED else "undone")
        keep(ROLLED, linkedMapOf("name" to rec["name"], "build" to rec["build"], "kind" to rec["kind"], "reason" to reason))
        drop(PENDING)
    }

    /** Runs [f] with `/system` writable when the install is a patch. */
    private fun <T> onSystem(rec: Map<String, Any?>, f: () -> T): T =
        if (rec["kind"] == Kind.PATCH.word) writable(f) else f()

    private fun <T> writable(f: () -> T): T {
        setWritable(true)
        try {
            return f()
        } finally {
            setWritable(false)
        }
    }

    // -- Trust.

    private fun verify(keys: Source, feed: Source): Pair<Verified, Version> {
        val channel = channel ?: throw Refused("No update channel is set on this device")
        val version = version() ?: throw Refused("This device's version file cannot be read")
        val verified = try {
            Trust.check(
                keys.open().use { it.readBytes() }, feed.open().use { it.readBytes() },
                roots, version, channel, floors(), Instant.parse(now()).toEpochMilli(),
                baked = archivePublicKey,
            )
        } catch (e: Untrusted) {
            throw Refused(e.message.orEmpty())
        }
        val f = floors()
        keep(FLOORS, Floors(
            maxOf(f.keys, verified.keyDoc.serial),
            f.feeds + (verified.scope to maxOf(f.feed(verified.scope), verified.feed.serial)),
        ).map())
        return verified to version
    }

    @Suppress("UNCHECKED_CAST")
    private fun floors() = Floors.of(read(FLOORS) as? Map<String, Any>)

    // -- Records.

    @Suppress("UNCHECKED_CAST")
    private fun record() = read(PENDING) as? Map<String, Any?>

    private fun ledger(rec: Map<String, Any?>, result: String) {
        keep(HISTORY, history() + linkedMapOf(
            "name" to rec["name"], "build" to rec["build"], "kind" to rec["kind"], "result" to result,
            "at" to now(), "notes" to rec["notes"], "from_name" to rec["from_name"],
        ))
    }

    private fun read(name: String): Any? =
        File(state, name).takeIf { it.isFile }?.let { Json.parse(it.readText()) }

    /** Writes a record in one rename, synced first. */
    private fun keep(name: String, value: Any?) {
        val tmp = File(state, "$name.tmp")
        FileOutputStream(tmp).use {
            it.write(Json.write(value).toByteArray())
            it.fd.sync()
        }
        if (!tmp.renameTo(File(state, name))) throw IOException("could not save $name")
    }

    private fun drop(name: String) {
        File(state, name).delete()
    }

    companion object {
        /** The patch applier's folder, which the guard is told about. */
        private const val ROLLBACK = "${PatchBundle.OWN_DIR}/rollback"
        private const val INTERRUPTED = "interrupted"
        private const val DAMAGED = "The update is damaged"
        private const val PENDING = "pending.json"
        private const val ROLLED = "rolled-back.json"
        private const val HISTORY = "history.json"
        private const val FLOORS = "floors.json"
        private const val PAYLOAD = "payload.zip"
    }
}
