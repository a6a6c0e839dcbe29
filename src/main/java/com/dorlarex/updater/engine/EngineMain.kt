package com.dorlarex.updater.engine

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.dorlarex.updater.core.Channel
import com.dorlarex.updater.core.DevSwitch
import com.dorlarex.updater.core.DirFsOps
import com.dorlarex.updater.core.Engine
import com.dorlarex.updater.core.InstallCheck
import com.dorlarex.updater.core.Json
import com.dorlarex.updater.core.Refused
import com.dorlarex.updater.core.ScriptGuard
import com.dorlarex.updater.core.Staging
import com.dorlarex.updater.core.SystemSwap
import com.dorlarex.updater.core.Verifier
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.security.PublicKey
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The update engine, run as its own process with one command:
 *  - boot      -- check the running system, answer the install check, publish the status
 *  - requests  -- act on everything the app left in its inbox; write the status
 *  - status    -- only write the status
 */
object EngineMain {

    private const val PKG = "com.dorlarex.updater"
    private const val HOME = "/data/user_de/0/$PKG"
    private val STATE = File("/data/misc/dorlarex")
    private val DEV = File(STATE, "dev")
    private const val GUARD = "/system/bin/dorlarex-bootguard.sh"
    private const val ETC = "/system/etc/dorlarex"
    private const val SETTLE_MS = 30_000L
    // The block device that holds the install check page.
    private const val MISC = "/dev/block/by-name/misc"

    @JvmStatic
    fun main(args: Array<String>) {
        // Any throwable, including one from taking the lock, is logged and gives exit code 1. A
        // second run waits on the lock.
        val code = try {
            STATE.mkdirs()
            Os.chmod(STATE.path, 448) // 0700
            // One run at a time.
            RandomAccessFile(File(STATE, "lock"), "rw").use { lock ->
                lock.channel.lock().use { run(args.firstOrNull() ?: "status") }
            }
            0
        } catch (t: Throwable) {
            log("failed: " + Log.getStackTraceString(t))
            1
        }
        System.exit(code)
    }

    private fun run(command: String) {
        val channel = channel()
        // Only a remount made by this run is undone, so a root that was already writable is left
        // writable.
        var remounted = false
        val ops = DirFsOps(
            File("/"), "/system",
            runSync = { exec("/system/bin/sync") },
            setMeta = { f, mode, uid, gid, label ->
                Os.chown(f.path, uid, gid)
                Os.chmod(f.path, mode)
                // The SELinux label is written as the raw attribute.
                Os.setxattr(f.path, "security.selinux", (label + "\u0000").toByteArray(), 0)
            },
        )
        val engine = Engine(
            ops = ops,
            state = STATE,
            guard = ScriptGuard(listOf("/system/bin/sh", GUARD)),
            roots = roots(channel),
            channel = channel,
            now = { Instant.now().truncatedTo(ChronoUnit.SECONDS).toString() },
            setWritable = { on ->
                if (on) {
                    if (rootIsReadOnly()) {
                        remounted = true
                        exec("/system/bin/mount", "-o", "remount,rw", "/")
                        // Refuse if the remount did not take.
                        if (rootIsReadOnly()) {
                            throw Refused("The system partition cannot be made writable")
                        }
                    }
                } else if (remounted) {
                    remounted = false
                    exec("/system/bin/mount", "-o", "remount,ro", "/")
                }
            },
            freeBytes = { File("/system").usableSpace },
            swap = SystemSwap(
                superPath = "/dev/block/by-name/super",
                metaDir = File("/metadata/dorlarex"),
                dropCaches = {
                    // Flush dirty pages to the device, then drop the page cache.
                    exec("/system/bin/sync")
                    try {
                        // Writing "3" drops the page cache as well as dentries and inodes. A
                        // failure is only logged.
                        File("/proc/sys/vm/drop_caches").writeText("3\n")
                    } catch (e: Exception) {
                        log("drop_caches: ${e.message}")
                    }
                },
                suffix = exec("/system/bin/getprop", "ro.boot.slot_suffix").second,
            ),
            // The archive key shipped in the system; a development channel has none.
            archivePublicKey = if (channel?.dev == true) null
                else try {
                    File("$ETC/keys.json").readBytes()
                } catch (e: Exception) {
                    // Missing or unreadable: go on without it.
                    null
                },
            metaFree = { STATE.usableSpace },
        )
        when (command) {
            "boot" -> boot(engine)
            "requests" -> requests(engine)
            "status" -> publish(engine)
            else -> throw IllegalArgumentException("unknown command $command")
        }
    }

    private fun boot(engine: Engine) {
        val verdict = engine.boot(::healthy, File(DEV, "hold-ok").exists())
        log("boot: ${verdict.after}, state ${engine.status()["state"]}, " +
            "version ${engine.version()?.name}, last ${engine.history().lastOrNull()?.let { "${it["result"]} ${it["name"]}" }}")
        // On RESTART, the install check, the broadcast, the compiles and the updater switch-off
        // are all skipped for this boot.
        if (verdict.after == Engine.After.RESTART) {
            // Write the state first, so the boot that follows finds it.
            publish(engine)
            restart()
            return
        }
        // This must run before publish. The status picks up the code from install-check.json,
        // which keepInstallCode writes.
        answerInstallCheck(engine)
        publish(engine)
        // Tell the app that a fresh status is there.
        exec("/system/bin/cmd", "activity", "broadcast", "--user", "0",
            "-n", "$PKG/.EngineReceiver", "-a", "$PKG.ENGINE_STATUS")
        // Compile the packages the boot asks for.
        for (pkg in verdict.compile) {
            val (_, out) = exec("/system/bin/cmd", "package", "compile", "-m", "speed", "-f", pkg)
            log("compile $pkg: ${out.lines().lastOrNull()}")
        }
        googleUpdaterOff()
    }

    /**
     * Reads the install check challenge from the misc partition and, if it is
     * not answered yet, writes the answer for this build and slot. The code of
     * an answer read back is kept for the status file.
     */
    private fun answerInstallCheck(engine: Engine) {
        try {
            RandomAccessFile(MISC, "rw").use { misc ->
                val page = ByteArray(4096)
                misc.seek(65536L)
                misc.readFully(page)
                // With no challenge on the page, nothing is written.
                val challenge = InstallCheck.parse(page) ?: return
                // Already answered: write nothing, only keep the code.
                val already = InstallCheck.answered(page, challenge)
                if (already != null) {
                    keepInstallCode(already.code, already.healthy)
                    return
                }
                // With no installed version, an empty build is passed to the answer.
                val installed = engine.version()?.build?.toString() ?: ""
                val slot = exec("/system/bin/getprop", "ro.boot.slot_suffix").second
                val healthy = healthy()
                val prepared = InstallCheck.answer(challenge, installed, slot, healthy)
                // The answer goes 2048 bytes past the start of the challenge page (67584 - 65536).
                // That is inside the 4096 bytes read back below, so the read back shows it.
                misc.seek(67584L)
                misc.write(prepared)
                // The write is synced before the page is read back.
                misc.fd.sync()
                // Read back to confirm the answer was written.
                val back = ByteArray(4096)
                misc.seek(65536L)
                misc.readFully(back)
                val answer = InstallCheck.answered(back, challenge)
                log("install check: build $installed on $slot " +
                    "(installed ${challenge.build} on ${challenge.suffix}), " +
                    "healthy $healthy, answer ${if (answer != null) "written" else "did not read back"}")
                // A code is only kept when the answer reads back. Otherwise the install-check.json
                // from an earlier run stays as it is.
                if (answer != null) keepInstallCode(answer.code, answer.healthy)
            }
        } catch (e: Exception) {
            // A missing partition, a short read or a failed write is only logged, and the boot
            // goes on.
            log("install check: ${e.message}")
        }
    }

    // -- The install check code, kept for the status file.

    private fun keepInstallCode(code: String, healthy: Boolean) {
        try {
            File(STATE, "install-check.json").writeText(
                Json.write(mapOf("code" to code, "healthy" to healthy)))
        } catch (e: Exception) {
            // Best effort.
        }
    }

    private fun installCheck(): Map<String, Any>? = try {
        val f = File(STATE, "install-check.json")
        if (f.isFile) @Suppress("UNCHECKED_CAST") (Json.parse(f.readText()) as? Map<String, Any>) else null
    } catch (e: Exception) {
        null
    }

    /**
     * Disables the Google OS updater components the build lists and turns off
     * automatic OTA updates.
     */
    private fun googleUpdaterOff() {
        val lines = try {
            File("$ETC/google-os-updater.list").readLines()
        } catch (e: Exception) {
            // Without the list, the automatic OTA setting is not changed either.
            return // no list shipped
        }
        // Only well-formed component names reach the command line.
        lines.map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") && COMPONENT.matches(it) }
            .forEach { c ->
                exec("/system/bin/cmd", "package", "disable", "--user", "0", "$GMS/$GMS.$c")
            }
        // This runs even when no line of the list passed the filter.
        exec("/system/bin/cmd", "settings", "put", "global", "ota_disable_automatic_update", "1")
    }

    /**
     * Handles every request the app left in its inbox and publishes a status
     * answering each. Everything read here came out of the app's storage, which
     * is not ours to trust.
     */
    private fun requests(engine: Engine) {
        val home = appDir("files", "requests") ?: return
        var wantRestart = false
        try {
            // Names are sorted, so requests are handled in name order. A missing inbox gives an
            // empty list.
            for (name in File(path(home)).list()?.filter { it.endsWith(".json") }?.sorted().orEmpty()) {
                val raw = try {
                    val s = source(home, name)
                    // Missing or non-regular files have size -1 and are skipped. Requests of 4096
                    // bytes or more are skipped as well.
                    if (s.size in 0..4095) s.open().use {
                        @Suppress("UNCHECKED_CAST") (Json.parse(String(it.readBytes())) as? Map<String, Any?>)
                    } else null
                } catch (e: Exception) {
                    null
                }
                // The file is deleted whether or not it parsed, so a bad request is never read
                // twice.
                File(path(home), name).delete()
                // Requests without a valid id are dropped unanswered.
                val id = (raw?.get("id") as? String)?.takeIf { ID.matches(it) } ?: continue
                val action = raw["action"] as? String
                val error: String? = when (action) {
                    "observe" -> try {
                        val dir = appDir("files", "updates") ?: throw Refused("The update list is missing")
                        dir.use { engine.observe(source(it, "keys.json"), source(it, "feed.json")) }
                        null
                    } catch (e: Refused) {
                        e.message
                    } catch (t: Throwable) {
                        log("observe failed: " + Log.getStackTraceString(t))
                        "The update list could not be checked"
                    }
                    "install" -> try {
                        val dir = appDir("files", "updates") ?: throw Refused("The downloaded update is missing")
                        dir.use {
                            engine.install(
                                source(it, "keys.json"), source(it, "feed.json"), source(it, "payload"),
                            )
                        }
                        null
                    } catch (e: Refused) {
                        e.message
                    } catch (t: Throwable) {
                        log("install failed: " + Log.getStackTraceString(t))
                        "The update could not be installed"
                    }
                    "install-staged" -> try {
                        val staging = raw["staging"] as? String
                        // The id is matched against Staging.ID before it is used in any path,
                        // including the removal below.
                        if (staging == null || !Staging.ID.matches(staging))
                            throw Refused("Unknown staging folder")
                        val dir = stagingDir(staging)
                            ?: throw Refused("Nothing is staged for this update")
                        dir.use {
                            engine.install(
                                source(it, "keys.json"), source(it, "feed.json"),
                                { r -> Staging.payload(r, { name -> source(it, name) }) },
                            )
                            // This is reached only when install returned without throwing, so a
                            // failed install keeps its staged files.
                            clearStaging(it)
                        }
                        // Removing a directory fails while it still holds files, so a folder with
                        // leftover entries stays.
                        try { Os.remove("$STAGING/$staging") } catch (e: Exception) {}
                        null
                    } catch (e: Refused) {
                        e.message
                    } catch (t: Throwable) {
                        log("staged install failed: " + Log.getStackTraceString(t))
                        "The update could not be installed"
                    }
                    // The restart itself happens once every request is answered.
                    "restart" -> if (engine.status()["state"] == "restart") {
                        wantRestart = true
                        null
                    } else "Nothing is waiting for a restart"
                    "daily" -> { googleUpdaterOff(); null }
                    "ack" -> { engine.acknowledge(); null }
                    "status" -> null
                    else -> "Unknown request"
                }
                // Only a known action name is logged. Any other text from the app is written as
                // "unknown".
                log("request ${action?.takeIf { it in ACTIONS } ?: "unknown"}: ${error ?: "ok"}")
                // One status is published per request, each carrying that request's id.
                publish(engine, id, error)
            }
        } finally {
            home.close()
        }
        // The restart waits until every request is answered and the inbox is closed.
        if (wantRestart) restart()
    }

    /**
     * Writes the status file into the app's files directory. It replaces the
     * old one atomically and gets the owner and SELinux label of the app's
     * data directory, so the app can read it.
     */
    private fun publish(engine: Engine, handled: String? = null, error: String? = null) {
        val data = appDir() ?: return
        val files = appDir("files")
        // The data directory is closed here, because the finally below is never reached.
        if (files == null) { data.close(); return }
        try {
            val tmp = "${path(files)}/status.json.tmp"
            // A temp file left over from an earlier run would make the O_EXCL open fail, so it is
            // removed first.
            try { Os.remove(tmp) } catch (e: Exception) { /* not there */ }
            // O_EXCL and O_NOFOLLOW: never write through a planted link.
            val fd = Os.open(
                tmp,
                OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                    OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
                384,
            )
            try {
                // The owner and group come from the app's data directory, opened no-follow.
                val home = Os.fstat(data.fileDescriptor)
                Os.fchown(fd, home.st_uid, home.st_gid)
                Os.fchmod(fd, 384)
                // Copy the label of the app's data directory.
                ParcelFileDescriptor.dup(fd).use { label ->
                    Os.setxattr(path(label), "security.selinux",
                        Os.getxattr(path(data), "security.selinux"), 0)
                }
                val answer = LinkedHashMap<String, Any?>(engine.status(handled, error))
                // The last install check code, if there is one.
                installCheck()?.let { answer["install_check"] = it }
                val bytes = Json.write(answer).toByteArray()
                var off = 0
                // Os.write may write fewer bytes than asked, so the loop continues from the offset
                // until every byte is out.
                while (off < bytes.size) off += Os.write(fd, bytes, off, bytes.size - off)
                // The data reaches the disk before the rename, so status.json is never replaced by
                // a partly written file.
                Os.fsync(fd)
            } finally {
                Os.close(fd)
            }
            // A rename within one directory replaces status.json in one step, so a reader sees
            // either the old file or the new one.
            Os.rename(tmp, "${path(files)}/status.json")
        } finally {
            files.close()
            data.close()
        }
    }

    /** The app's data directory, every component of it reopened no-follow. */
    private fun appDir(vararg below: String): ParcelFileDescriptor? {
        // Each component is opened through the /proc/self/fd path of the one before, with
        // O_NOFOLLOW, so a symlink anywhere below HOME makes the open fail. The caller must close
        // the returned descriptor.
        var dir = openDir(HOME) ?: return null
        for (name in below) {
            val next = openDir("${path(dir)}/$name")
            dir.close()
            if (next == null) return null
            dir = next
        }
        return dir
    }

    private fun openDir(path: String): ParcelFileDescriptor? {
        return try {
            val fd = Os.open(path, OPEN, 0)
            try {
                // The raw fd is closed in finally, so the caller gets a dup that it owns.
                if (OsConstants.S_ISDIR(Os.fstat(fd).st_mode)) ParcelFileDescriptor.dup(fd) else null
            } finally {
                Os.close(fd)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun path(dir: ParcelFileDescriptor) = "/proc/self/fd/${dir.fd}"

    /** One file in dir; a missing file or one that is not regular has size -1. */
    private fun source(dir: ParcelFileDescriptor, name: String): Engine.Source {
        return try {
            val fd = Os.open("${path(dir)}/$name", OPEN, 0)
            val stat = Os.fstat(fd)
            if (OsConstants.S_ISREG(stat.st_mode)) {
                // The stream owns a copy of the descriptor and closes it; a copy never opened is
                // closed when it is collected.
                val owned = try { ParcelFileDescriptor.dup(fd) } finally { Os.close(fd) }
                Engine.Source(stat.st_size) { ParcelFileDescriptor.AutoCloseInputStream(owned) }
            } else {
                Os.close(fd)
                Engine.Source(-1) { throw FileNotFoundException(name) }
            }
        } catch (e: Exception) {
            Engine.Source(-1) { throw FileNotFoundException(name) }
        }
    }

    // -- Staged updates.

    private const val STAGING = "/data/local/tmp/dorlarex-staging"

    /** One staging folder, walked no-follow like the inboxes. */
    private fun stagingDir(id: String): ParcelFileDescriptor? {
        // For example, the walk is "/data/local/tmp", then "dorlarex-staging", then the id, each
        // opened no-follow.
        var dir = openDir(STAGING.substringBeforeLast('/')) ?: return null
        for (name in listOf(STAGING.substringAfterLast('/'), id)) {
            val next = openDir("${path(dir)}/$name")
            dir.close()
            if (next == null) return null
            dir = next
        }
        return dir
    }

    /** Removes the staged files once they are installed. */
    private fun clearStaging(dir: ParcelFileDescriptor) {
        for (name in File(path(dir)).list().orEmpty()) {
            // Only the files an install reads; anything else stays.
            if (name != "keys.json" && name != "feed.json" && !name.startsWith("chunk-")) continue
            try { Os.remove("${path(dir)}/$name") } catch (e: Exception) {}
        }
    }

    private const val GMS = "com.google.android.gms"
    // One component name: letters, digits, '_', '.' and '$'.
    private val COMPONENT = Regex("[A-Za-z0-9_.$]{1,120}")

    // Request ids.
    private val ID = Regex("[0-9A-Za-z-]{1,40}")
    /**
     * Used only to choose what the log shows.
     */
    private val ACTIONS = setOf(
        "observe", "install", "install-staged", "restart", "ack", "status", "daily",
    )

    /**
     * O_NONBLOCK keeps an open of a FIFO from hanging. O_NOFOLLOW makes a symlink as the last
     * component fail.
     */
    private val OPEN = OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK or OsConstants.O_CLOEXEC

    /**
     * Did the build actually come up? system_server has to stay the same
     * process over SETTLE_MS, the core services have to run, the package
     * manager has to answer and a home screen has to resolve.
     */
    private fun healthy(): Boolean {
        fun prop(k: String) = exec("/system/bin/getprop", k).second
        fun pid() = exec("/system/bin/pidof", "system_server").second

        val first = pid()
        // A marker that forces the verdict for a test.
        if (File(DEV, "unwell").exists()) return verdict("marked not well for a test")
        if (first.isEmpty() || prop("sys.boot_completed") != "1") {
            return verdict("the system is not up")
        }
        // Give system_server time to fall over if it is going to.
        Thread.sleep(SETTLE_MS)
        if (pid() != first) return verdict("the system process restarted")
        // A service that is known must be running.
        for (s in listOf("zygote", "surfaceflinger", "servicemanager", "epdbridge")) {
            val state = prop("init.svc.$s")
            // An empty state means the service is not known on this build, so it is not required.
            if (state.isNotEmpty() && state != "running") return verdict("$s is $state")
        }
        if (!exec("/system/bin/cmd", "package", "path", "android").second.startsWith("package:")) {
            return verdict("the package manager does not answer")
        }
        // The home activity has to resolve to a component.
        val resolve = exec("/system/bin/cmd", "package", "resolve-activity", "--brief",
            "-a", "android.intent.action.MAIN", "-c", "android.intent.category.HOME")
            .second.lines().last()
        if (!resolve.contains('/')) return verdict("no home screen")
        return true
    }

    private fun verdict(why: String): Boolean {
        log("not well: $why")
        return false
    }

    /**
     * Syncs and asks for a reboot; if that did not take within twenty seconds,
     * asks init directly.
     */
    private fun restart() {
        log("restarting")
        exec("/system/bin/sync")
        exec("/system/bin/svc", "power", "reboot")
        // If the reboot request has not ended the process within 20 s, init is asked through
        // sys.powerctl.
        Thread.sleep(20_000)
        exec("/system/bin/setprop", "sys.powerctl", "reboot")
    }

    /**
     * The release channel, or the development one when its file is there and
     * rooted debugging is on.
     */
    private fun channel(): Channel? {
        val rel = Channel.parse(readMap(File("$ETC/channel.json")))
        // Without a development file, the release channel is used and the debugging switch is
        // never read.
        val dev = readMap(File(DEV, "channel.json")) ?: return rel
        val conf = DevSwitch.CONF.map { File(it) }.firstNotNullOfOrNull {
            if (it.isFile) it else null
        }
        // An unreadable switch file is passed on as null.
        if (!DevSwitch.rootedDebuggingOn(conf?.let { runCatching { it.readText() }.getOrNull() })) {
            log("the development channel is ignored: rooted debugging is off")
            return rel
        }
        val parsed = Channel.parse(dev, dev = true, fallback = rel)
        if (parsed == null) log("the development channel cannot be read")
        return parsed ?: rel
    }

    /** The roots of trust: the ones shipped in the image, or the one the channel names. */
    private fun roots(channel: Channel?): List<PublicKey> {
        // A development channel trusts only its own key: the list is empty if the key is missing
        // or unreadable.
        if (channel?.dev == true) {
            return listOfNotNull(channel.key?.let {
                try {
                    Verifier.publicKey(it.toByteArray())
                } catch (e: Exception) {
                    log("the development key cannot be read")
                    null
                }
            })
        }
        val dir = File("$ETC/keys")
        // Only root*.pem files are read, in name order, and unreadable ones are skipped. A missing
        // directory gives no roots.
        return dir.listFiles { f -> f.name.startsWith("root") && f.name.endsWith(".pem") }
            .orEmpty().sortedBy { it.name }.mapNotNull {
                try {
                    Verifier.publicKey(it.readBytes())
                } catch (e: Exception) {
                    log("key ${it.name} cannot be read")
                    null
                }
            }
    }

    private fun readMap(f: File): Map<String, Any>? = try {
        if (f.isFile) @Suppress("UNCHECKED_CAST") (Json.parse(f.readText()) as? Map<String, Any>) else null
    } catch (e: Exception) {
        null
    }

    /**
     * The last entry for "/" in /proc/mounts is the mount on top. If no entry is found, the root
     * counts as writable and no remount is tried.
     */
    private fun rootIsReadOnly() =
        File("/proc/mounts").readLines().map { it.split(' ') }
            .lastOrNull { it.size > 3 && it[1] == "/" }?.get(3)
            ?.split(',')?.contains("ro") ?: false

    private fun exec(vararg command: String): Pair<Int, String> {
        return try {
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            // Output is read to the end before waitFor, so a full pipe cannot stall the child. If
            // the start fails, the result is -1 with empty output.
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor() to output
        } catch (e: Exception) {
            -1 to ""
        }
    }

    private fun log(line: String) {
        try {
            val f = File(STATE, "engine.log")
            // The log is emptied once it passes 256 KiB (262144 bytes).
            if (f.length() > 256 * 1024) f.writeText("")
            f.appendText(
                Instant.now().truncatedTo(ChronoUnit.SECONDS)
                    .toString() + " " + line + "\n",
            )
        } catch (e: Exception) {
            // The console at least.
        }
        System.err.println("dorlarex-engine: $line")
    }
}
