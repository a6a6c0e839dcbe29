package com.dorlarex.updater

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.dorlarex.updater.core.Release

/**
 * What the foreground is doing about updates, kept outside any Activity so
 * it outlives the screen.
 */
object Work {
    private const val TAG = "BookedUpdater"
    private lateinit var updates: Updates

    /** Main-thread handler every state change is posted to. */
    private val main = Handler(Looper.getMainLooper())

    var phase = Phase.IDLE
        private set
    var percent = 0
        private set
    var offered: Release? = null
        private set
    private var marker: Marker? = null
    var message: String? = null
        private set

    private var polling = false
    private var later = false

    private var lastSeen: String? = null
    private val listeners = linkedSetOf<() -> Unit>()

    fun init(context: Context): Updates {
        // Only the first context is used; later calls return the same instance.
        if (!::updates.isInitialized) {
            updates = Updates(context)
            offered = updates.offered()
            marker = Pending.read(updates.pendingFile)
        }
        return updates
    }

    /** Called on the main thread. */
    fun listen(l: () -> Unit) { listeners += l }
    fun unlisten(l: () -> Unit) { listeners -= l }

    private fun changed() {
        // Copied: a listener leaving while we are notifying must not be
        // edited into our iteration.
        listeners.toList().forEach { it() }
    }

    /**
     * Note the device's status; a change made elsewhere clears a message
     * that no longer applies.
     */
    fun seen(status: Map<String, Any?>?) {
        val state = status?.get("state")
        val pending = status?.get("pending") as? Map<*, *>
        // Nulls join as "null", so an absent status still gives a stable key.
        val key = listOf(
            state,
            pending?.get("name"),
            status?.get("rolled_back") != null,
        ).joinToString("|")
        // The first call only records the key, and while our own work is pending the device is
        // expected to change, so the message is kept.
        if (lastSeen != null && key != lastSeen && marker == null) {
            // The device's state changed without us, so the standing
            // message is out of date.
            message = null
        }
        lastSeen = key
    }

    /** The release the pending action is for, if any. */
    val workingOn: String? get() = marker?.name

    /**
     * Learn anything newer than the last memory; work already standing is
     * adopted, not repeated.
     */
    fun refresh() {
        // During CHECKING or DOWNLOADING the background thread decides the offer, so it is not
        // reread here.
        if (phase == Phase.IDLE || phase == Phase.INSTALLING || phase == Phase.RESTARTING) {
            offered = updates.offered()
        }
        // Work standing from an earlier session is adopted, not repeated.
        val m = marker
        if (m != null) {
            phase = if (m.action == "install") Phase.INSTALLING else Phase.RESTARTING
            changed()
            // Safe to call on every refresh; poll returns at once if a poller is already running.
            poll()
            return
        }
        changed()
        if (phase == Phase.IDLE) {
            // Ask the device for its status, then reread the offer.
            ask("status", timeoutMs = 8000, quiet = true) {
                offered = updates.offered()
                changed()
            }
        }
    }

    fun check() {
        // Ignored while busy or while earlier work is pending.
        if (phase != Phase.IDLE || marker != null) return
        phase = Phase.CHECKING
        message = null
        changed()
        Thread {
            var found: Release? = null
            var failed: String? = null
            try {
                found = updates.check()
            } catch (e: Exception) {
                Log.w(TAG, "check failed", e)
                failed = e.message ?: "The check did not work"
            }
            main.post {
                // A failure must not wipe an answer from the last good check.
                offered = found ?: if (failed != null) offered else null
                // Null after a success, so a good check also clears an earlier error.
                message = failed
                phase = Phase.IDLE
                changed()
            }
        }.start()
    }

    fun install(release: Release) {
        if (phase != Phase.IDLE || marker != null) return
        if (!updates.enoughPower()) {
            message = "Charge to 30% or plug in, then install."
            changed()
            return
        }
        phase = Phase.DOWNLOADING
        percent = 0
        message = null
        changed()
        Thread {
            var failed: String? = null
            try {
                updates.download(release) { got ->
                    val value = (got * 100 / maxOf(1L, release.size)).toInt()
                        .coerceIn(0, 100)
                    // With 550 of 1000 bytes the value is 55; maxOf keeps a zero size from
                    // dividing by zero.
                    main.post {
                        // Progress that arrives after the download ended or failed is dropped.
                        if (phase != Phase.DOWNLOADING) return@post
                        // Only report progress in steps of ten percent.
                        if (value / 10 != percent / 10) { percent = value; changed() }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "download failed", e)
                failed = e.message ?: "The download did not work"
            }
            main.post {
                if (failed != null) {
                    message = failed
                    phase = Phase.IDLE
                    changed()
                } else {
                    // Downloaded; now hand it to the update service.
                    send("install", release.name)
                }
            }
        }.start()
    }

    /** Switching feeds forgets the current offer. */
    fun selectFeed(name: String) {
        if (phase != Phase.IDLE || marker != null) return
        updates.selectFeed(name)
        offered = null
        message = null
        changed()
    }

    fun restart() {
        // Refused while earlier work is pending, as is acknowledge.
        if (marker != null) return
        val pending = updates.status()?.get("pending") as? Map<*, *>
        // The name is null when the device reports nothing pending.
        send("restart", pending?.get("name") as? String)
    }

    /** Acknowledge the device's current status to the update service. */
    fun acknowledge() {
        if (marker != null) return
        ask("ack", timeoutMs = 8000, quiet = false) { changed() }
    }

    private fun send(action: String, name: String?) {
        val id = updates.newId()
        val m = Marker(id, action, System.currentTimeMillis(), name)
        // Written to disk first, so a later process can adopt the work.
        try {
            Pending.write(updates.pendingFile, m)
            updates.request(action, id)
        } catch (e: Exception) {
            // Removed so no later session adopts work the service was never asked to do.
            updates.pendingFile.delete()
            message = e.message
                ?: "The update service is not running. Restart the device, then try again."
            phase = Phase.IDLE
            changed()
            return
        }
        // Set only once the request went through, so a failed send leaves nothing pending.
        marker = m
        phase = if (action == "install") Phase.INSTALLING else Phase.RESTARTING
        message = null
        changed()
        poll()
    }

    /**
     * Watch the device until the pending work is settled; only one poller
     * runs at a time.
     */
    private fun poll() {
        // The flag is cleared only when the marker is gone, settled or expired.
        if (polling) return
        polling = true
        main.postDelayed(object : Runnable {
            override fun run() {
                // A marker cleared elsewhere ends the loop and lets a new poller start.
                val m = marker ?: run { polling = false; return }
                when (
                    val outcome = Pending.reconcile(
                        m,
                        updates.status(),
                        System.currentTimeMillis(),
                    )
                ) {
                    // Until settled, the status is reread every 500 ms after a first look at 300
                    // ms.
                    Outcome.Keep -> main.postDelayed(this, 500)
                    is Outcome.Done -> {
                        if (outcome.error != null) message = outcome.error
                        marker = null
                        updates.pendingFile.delete()
                        polling = false
                        phase = Phase.IDLE
                        offered = updates.offered()
                        changed()
                    }
                    is Outcome.Expired -> {
                        message = outcome.message
                        marker = null
                        updates.pendingFile.delete()
                        polling = false
                        phase = Phase.IDLE
                        offered = updates.offered()
                        changed()
                    }
                }
            }
        }, 300)
    }

    /**
     * Ask the update service something, see that it answered, and take the
     * result.
     */
    private fun ask(
        action: String,
        timeoutMs: Long,
        quiet: Boolean,
        done: (Map<String, Any?>?) -> Unit,
    ) {
        val id = try {
            updates.request(action)
        } catch (e: Exception) {
            if (!quiet) { message = e.message; changed() }
            // done is still called, so callers always get an answer, null on failure.
            done(null)
            return
        }
        // Uptime is not moved by wall-clock changes, so the deadline holds if the clock is set.
        val until = SystemClock.uptimeMillis() + timeoutMs
        main.postDelayed(object : Runnable {
            override fun run() {
                val status = updates.status()
                // Matching the id means this is the answer to this request, not to an earlier one.
                if (status?.get("handled") == id) {
                    done(status)
                    return
                }
                // With 8000 ms, reads run at 200, 500 and so on to 8300 ms, and that last read
                // gives up if unanswered.
                if (SystemClock.uptimeMillis() > until) {
                    if (!quiet) {
                        message =
                            "The update service did not answer. Restart the device, then try again."
                        changed()
                    }
                    done(null)
                    return
                }
                main.postDelayed(this, 300)
            }
        }, 200)
    }

    /** Ask for the device's status again after a while, if the screen is still open. */
    fun askAgainLater(open: () -> Boolean) {
        // At most one delayed ask is queued at a time.
        if (later) return
        later = true
        main.postDelayed({
            later = false
            // Rechecked after the wait, since the screen or the work may have changed meanwhile.
            if (!open() || phase != Phase.IDLE || marker != null) return@postDelayed
            ask("status", timeoutMs = 8000, quiet = true) {
                changed()
            }
        }, 6000)
    }

    /** Test-only: put the controller back where a process starts. */
    internal fun resetForTest() {
        // Drops queued polls and asks, so the flags below can be reset safely.
        main.removeCallbacksAndMessages(null)
        phase = Phase.IDLE
        percent = 0
        message = null
        offered = null
        marker = null
        polling = false
        later = false
        lastSeen = null
        listeners.clear()
    }

    /** Test-only: say what the foreground would show, and who would be told. */
    internal fun setForTest(
        phase: Phase,
        percent: Int = 0,
        message: String? = null,
        offered: Release? = null,
    ) {
        this.phase = phase
        this.percent = percent
        this.message = message
        this.offered = offered
        changed()
    }

    /** Test-only: bind the controller to the given updates. */
    internal fun initForTest(u: Updates) {
        // Unlike init, this replaces an instance already bound.
        updates = u
        offered = null
        marker = Pending.read(u.pendingFile)
    }
}
