package com.dorlarex.updater

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import com.dorlarex.stubs.UpdateServer
import com.dorlarex.ui.DaemonRegion
import com.dorlarex.updater.core.Json
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The app's background parts, run the way their hosts run them. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Serves the same device id and variant that Start.DEVICE reports as installed, so the feed
     * this server signs matches the laid status.
     */
    private val server = UpdateServer(Start.DEVICE.deviceId!!, Start.DEVICE.variant!!).start()
    /**
     * A getter rather than a stored value, so each use asks the application for the scheduler
     * again.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!
    /**
     * The device-protected files folder; status.json and the requests folder both live here.
     */
    private val files get() = app.createDeviceProtectedStorageContext().filesDir

    @Before
    fun device() {
        // Build 2026040101 is newer than Start.DEVICE's 2026030101, so every check in these tests
        // finds 2.1 unless a test publishes something else.
        server.publish(Start.FEED, "2.1", 2026040101, ByteArray(700_000) { (it * 31).toByte() })
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        // Lays the idle status after publishing, so the channel in it carries this server's URL
        // and root key.
        Start.lay(app, Start.status(server))
    }

    @After
    fun end() {
        // Work and DaemonRegion.sink are shared beyond one test; clearing them here keeps a
        // listener or sink from one test out of the next.
        server.close()
        DaemonRegion.sink = null
        Work.resetForTest()
    }

    /** The titles posted since the last call; the shade is cleared after reading. */
    private fun told(): List<String> {
        // Reads the titles from the shadow's record, then cancels everything, so the next call
        // sees only what was posted in between; a repeated notification therefore shows up again
        // rather than being hidden.
        val nm = app.getSystemService(NotificationManager::class.java)!!
        return shadowOf(nm).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE)!! }
            .also { nm.cancelAll() }
    }

    /** The daily job, run as JobScheduler runs it: a fresh service, started, until it finishes. */
    private fun runJob(info: JobInfo) {
        val job = Robolectric.buildService(CheckJob::class.java).create().get()
        // Picks the JobParameters constructor that takes 13 arguments and passes only the job id
        // and extras from the scheduled JobInfo, leaving the rest null, 0 or false.
        val params = JobParameters::class.java.constructors.first { it.parameterCount == 13 }
            .newInstance(null, null, info.id, info.extras, null, null, 0, false, false, false, null, null, null)
        // onStartJob must answer true, meaning the work goes on off the main thread and the
        // service calls jobFinished later.
        assertTrue(job.onStartJob(params as JobParameters))
        val until = System.currentTimeMillis() + 30_000
        // Polls every 20 ms for at most 30 s; the assertion after the loop fails the test if the
        // job never reports finished.
        while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertTrue(shadowOf(job).getIsJobFinished())
    }

    /** The engine's broadcast, as EngineMain sends it after publishing the status. */
    private fun broadcast() {
        app.sendBroadcast(Intent("com.dorlarex.updater.ENGINE_STATUS").setPackage(app.packageName))
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // test looks at notifications or jobs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The requests the app left for the engine, by id. */
    private fun requests(): Map<String, Map<*, *>> =
        File(files, "requests").listFiles().orEmpty()
            .associate { it.name.removeSuffix(".json") to Json.parse(it.readText()) as Map<*, *> }

    /**
     * Calls the provider under the calling uid ShadowBinder is set to; the provider answers with a
     * Bundle carrying either result fields or a message.
     */
    private fun usb(method: String, arg: String? = null): Bundle =
        app.contentResolver.call(Uri.parse("content://com.dorlarex.updater.usb"), method, arg, null)!!

    @Test
    fun checkJobScheduledByTheScreenTellsEachNewBuildOnce() {
        // Creating the screen alone must schedule exactly one pending job, and that job must be
        // CheckJob.
        Robolectric.buildActivity(MainActivity::class.java).create()
        val info = jobs.allPendingJobs.single()
        assertEquals(CheckJob::class.java.name, info.service.className)
        runJob(info)
        assertEquals(listOf("DorlaRex 2.1 is available"), told())
        assertTrue(requests().values.any { it["action"] == "daily" })
        // Same feed, same build: the second run posts nothing, so a build is told once, not on
        // every run.
        runJob(info)
        assertEquals(emptyList<String>(), told())
        // A newer build, 2026050101, is then told on the next run.
        server.publish(Start.FEED, "2.2", 2026050101, ByteArray(10))
        runJob(info)
        assertEquals(listOf("DorlaRex 2.2 is available"), told())
    }

    @Test
    fun receiverKeepsTheJobAndTellsTheCodeAndTheLastUpdateOnce() {
        // The check code arrives as six digits and is shown split in threes, "482913" becoming
        // "482 913".
        val code = "install_check" to mapOf("code" to "482913", "healthy" to true)
        Start.lay(app, Start.status(server, code))
        broadcast()
        assertEquals(CheckJob::class.java.name, jobs.allPendingJobs.single().service.className)
        assertEquals(listOf("DorlaRex started. Check code: 482 913"), told())
        // A history entry 2.1 installed from 2.0 gives the one-line "is installed" title; the
        // check code is still in the status but is not told again.
        Start.lay(app, Start.status(server, code, "history" to listOf(mapOf("name" to "2.1",
            "result" to "installed", "at" to "2026-04-02T08:00:00Z", "from_name" to "2.0"))))
        broadcast()
        assertEquals(listOf("DorlaRex 2.1 is installed"), told())
        // With all jobs cancelled, the next broadcast schedules the daily job again (one pending)
        // and, with nothing new in the status, posts no notification.
        jobs.cancelAll()
        broadcast()
        assertEquals(emptyList<String>(), told())
        assertEquals(1, jobs.allPendingJobs.size)
    }

    @Test
    fun receiverSkipsACodeNotSixDigitsAndTellsAnUndoneUpdate() {
        // "48291" has five digits, so no check-code notification is posted.
        Start.lay(app, Start.status(server, "install_check" to mapOf("code" to "48291", "healthy" to true)))
        broadcast()
        assertEquals(emptyList<String>(), told())
        Start.lay(app, Start.status(server, "history" to listOf(mapOf("name" to "2.1",
            "result" to "undone", "at" to "2026-04-02T08:00:00Z", "from_name" to "2.0"))))
        broadcast()
        // The undone entry's notification text names the version it went back to, taken from
        // from_name.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("The device could not start on it and went back to 2.0.",
            n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("The update to DorlaRex 2.1 was undone"), told())
    }

    @Test
    fun usbCarryAnswersTheShellOnly() {
        // 2000 is the uid of adb's shell; every call in this test before the uid is switched runs
        // as that caller.
        ShadowBinder.setCallingUid(2000)
        assertEquals("idle", usb("status").getString("state"))
        val offer = usb("check")
        // check answers with the offered release and a staging id, which offer then repeats and
        // install must be given.
        assertEquals("offer" to "2.1", offer.getString("result") to offer.getString("name"))
        val sid = offer.getString("staging_id")!!
        assertEquals(sid, usb("offer").getString("staging_id"))
        val staging = usb("staging")
        assertEquals("/data/local/tmp/dorlarex-staging/$sid", staging.getString("staging_dir"))
        // The whole 700,000-byte payload published in device is expected as one chunk.
        assertEquals(1L, staging.getLong("chunks"))
        val id = usb("install", sid).getString("request")!!
        // install writes requests/<id>.json holding exactly the id, the action install-staged and
        // the staging id.
        assertEquals(mapOf("id" to id, "action" to "install-staged", "staging" to sid), requests()[id])
        // The engine's answer to that request: installed, waiting for the restart.
        Start.lay(app, Start.status(server, "state" to "restart", "handled" to id,
            "pending" to mapOf("name" to "2.1", "notes" to "")))
        val status = usb("status")
        // status reports the pending release's name as pending_name, next to the state and the id
        // of the request the engine last handled.
        assertEquals(listOf("restart", id, "2.1"),
            listOf("state", "handled", "pending_name").map { status.getString(it) })
        val restart = usb("restart").getString("request")!!
        assertEquals("restart", requests()[restart]!!["action"])
        // An app uid, 10057, is turned away with a message instead of results.
        ShadowBinder.setCallingUid(10_057)
        assertEquals("Only adb's shell may ask this", usb("status").getString("message"))
    }

    @Test
    fun usbRefusesAStagingIdNotOfferedAndARestartWithNothingWaiting() {
        ShadowBinder.setCallingUid(2000)
        usb("check")
        assertEquals("That is not the update this device offers: check again",
            usb("install", "2026040101-000000000000").getString("message"))
        // Text with a path separator is not taken as a staging id at all.
        assertEquals("Give the staging id", usb("install", "../2.1").getString("message"))
        // The laid status is idle with no pending release, so restart is refused.
        assertEquals("Nothing is waiting for a restart", usb("restart").getString("message"))
        // None of the refused calls may leave a request file behind.
        assertTrue(requests().values.none { it["action"] == "install-staged" || it["action"] == "restart" })
    }

    @Test
    fun usbInstallTakesAMissingBatteryReadingAsFull() {
        ShadowBinder.setCallingUid(2000)
        val sid = usb("check").getString("staging_id")!!
        // What the platform answers when it has no capacity reading.
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, Int.MIN_VALUE)
        // Int.MIN_VALUE for capacity must not block the install as low battery; the call still
        // answers ok.
        assertEquals("ok", usb("install", sid).getString("result"))
    }

    @Test
    fun downloadHandsTheHeadingBoxToTheSink() {
        Work.resetForTest()
        // Uses a fresh Work bound to this application, since setUp laid the status before the
        // activity exists.
        Work.initForTest(Updates(app))
        // The window is given focus so the heading is laid out and placed on screen before any box
        // is reported.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        val h = act.main.heading
        // Each box beside the heading's own box where the heading stands when the box arrives.
        val boxes = mutableListOf<Pair<Rect, Rect>>()
        // Records only WAVE_REGAL boxes, each paired with the heading's on-screen bounds grown by
        // PAD on every side at the moment the sink is called.
        DaemonRegion.sink = { r, wave ->
            val at = IntArray(2).also { h.getLocationOnScreen(it) }
            val pad = DaemonRegion.PAD
            if (wave == DaemonRegion.WAVE_REGAL) boxes += r to
                Rect(at[0] - pad, at[1] - pad, at[0] + h.width + pad, at[1] + h.height + pad)
        }
        val root = act.window.decorView
        Start.press(root, "Check for update")
        Start.settle()
        // A check alone must hand no box to the sink.
        assertEquals(emptyList<Any>(), boxes)
        val shown = mutableListOf<String>()
        // Samples the heading text at each Work change while downloading.
        Work.listen { if (Work.phase == Phase.DOWNLOADING) shown += h.text.toString() }
        Start.press(root, "Download and install")
        Start.settle()
        // The regex accepts a nonzero multiple of ten, such as "Downloading 10%" or "Downloading
        // 100%", so at least one round progress step must have been shown.
        assertTrue(shown.toString(), shown.any { Regex("Downloading [1-9]0+%").matches(it) })
        assertTrue(boxes.size >= 2)
        // Every box the sink got must equal the heading's padded bounds at that moment, so the box
        // follows the heading.
        boxes.forEach { (got, heading) -> assertEquals(heading, got) }
    }
}
