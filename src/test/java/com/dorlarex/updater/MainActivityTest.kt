/*
 * Exercises MainActivity's main, history and release-notes pages under Robolectric on a 320x470dp
 * mdpi screen, where two history rows fit a page. Each test lays status.json with 2.0 installed
 * plus extra keys, resets Work onto a fresh Updates, and builds the activity. It then reads back
 * the non-blank texts of shown views in tree order. Buttons are found by contentDescription and
 * keys go through the window's input stages. Pages are numbered newest first, and the tests check
 * that paging keeps the reader's place when history grows.
 */
package com.dorlarex.updater

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlarex.updater.core.Json
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

/**
 * The three pages as MainActivity joins them, on a status.json laid where the engine writes it. At
 * 470dp high two history rows fit a page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun lay(vararg more: Pair<String, Any?>) {
        // The installed map every test starts from; extra pairs passed in are added after it and
        // replace any key of the same name.
        val installed = mapOf("name" to "2.0", "build" to 2026030101L, "base" to "b", "device" to "rex1")
        File(ctx.createDeviceProtectedStorageContext().filesDir.apply { mkdirs() }, "status.json")
            .writeText(Json.write(linkedMapOf("state" to "idle", "installed" to installed) + more))
    }

    private fun start(vararg more: Pair<String, Any?>): ActivityController<MainActivity> {
        lay(*more)
        // Work is reset and bound to this context's Updates before the activity is built, so it
        // reads the status just laid.
        Work.resetForTest()
        Work.initForTest(Updates(ctx))
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /**
     * Runs the main looper for 100 ms of looper time, enough for posted layout and status reads to
     * settle.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Depth first, skipping any view that is not shown with everything under it; blank TextViews
     * are dropped.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainActivity.texts() = texts(window.decorView)

    private fun MainActivity.find(name: String): View {
        fun find(v: View): View? = when {
            !v.isShown -> null
            // Matches by contentDescription, which is how these tests name buttons; the first
            // shown match in tree order wins.
            v.contentDescription == name -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(window.decorView) ?: error("$name is not on screen")
    }

    private fun MainActivity.press(name: String) {
        find(name).performClick()
        idle()
    }

    /** A key pressed and let go, through the window's input stages as the system delivers it. */
    private fun MainActivity.key(code: Int) {
        val root = window.decorView.viewRootImpl
        // The stages pass keys on only while the window has focus.
        Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
        // A down then an up for the same key code, the pair the system sends for one press.
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchInputEvent(KeyEvent(a, code))
        idle()
    }

    /**
     * Builds an installed entry dated the 5th of the given month; the month is written after a
     * literal 0, so month 3 gives 2026-03-05.
     */
    private fun entry(name: String, month: Int, notes: String? = null) = mapOf("name" to name,
        "result" to "installed", "at" to "2026-0$month-05T10:00:00Z", "notes" to notes)

    /** Oldest first, as the engine keeps it. */
    private val history = listOf(entry("1.8", 1, "- One"),
        entry("1.9", 2) + ("result" to "undone"), entry("2.0", 3, "- Two"))

    @Test
    fun mainScreenShowsTheInstalledVersionAndTheStateHeading() {
        val act = start("state" to "restart", "pending" to mapOf("name" to "2.1", "notes" to "- Faster pages")).get()
        val shown = act.texts()
        // With state restart and a pending 2.1, the heading reads "Restart to finish" and the note
        // lines beginning "- " are shown with a bullet.
        assertEquals(listOf("System update", "Installed: DorlaRex 2.0", "Build 2026030101", "Restart to finish",
            "DorlaRex 2.1 is ready.", "What's new", "• Faster pages"), shown.take(7))
        assertTrue("Restart now" in shown)
    }

    @Test
    fun historyListsNewestFirstAndThePageKeysTurnIt() {
        val c = start("history" to history)
        val act = c.get()
        act.press("History")
        assertEquals(listOf("Update history", "DorlaRex 2.0", "Installed, Mar 5, 2026", "Release notes",
            "DorlaRex 1.9", "Could not start, undone, Feb 5, 2026", "Previous", "1 of 2", "Next"), act.texts())
        assertFalse(act.find("Previous").isEnabled)
        act.key(KeyEvent.KEYCODE_PAGE_DOWN)
        // Page 2 holds only 1.8; the page title is dropped from the comparison.
        assertEquals(listOf("DorlaRex 1.8", "Installed, Jan 5, 2026", "Release notes", "Previous", "2 of 2", "Next"),
            act.texts().drop(1))
        assertFalse(act.find("Next").isEnabled)
        // Two newer updates land while the screen is away: the reader stays on 1.8, now on page 3.
        lay("history" to history + listOf(entry("2.1", 4), entry("2.2", 5)))
        // Pausing and resuming rereads status.json; with 2.2 and 2.1 now first, pages are 2.2/2.1,
        // 2.0/1.9 and 1.8, so the reader on 1.8 is on page 3 of 3.
        c.pause().resume()
        idle()
        assertEquals(listOf("DorlaRex 1.8", "3 of 3"), act.texts().filter { it == "DorlaRex 1.8" || " of " in it })
        act.key(KeyEvent.KEYCODE_PAGE_UP)
        assertEquals(listOf("DorlaRex 2.0", "DorlaRex 1.9", "2 of 3"),
            act.texts().filter { it.startsWith("DorlaRex") || " of " in it })
    }

    @Test
    fun emptyHistorySaysSoWithoutPaging() {
        val act = start().get()
        act.press("History")
        // With no history, no rows and no paging controls are shown.
        assertEquals(listOf("Update history", "No update history yet"), act.texts())
    }

    @Test
    fun releaseNotesOpenAndBothBacksReturn() {
        val act = start("history" to history).get()
        act.press("History")
        act.press("Release notes")
        // The notes page opens on the entry whose button was pressed first, the newest with notes,
        // 2.0.
        assertEquals(listOf("Release notes", "DorlaRex 2.0", "Installed, Mar 5, 2026", "• Two"), act.texts())
        act.press("Back to Update history")
        assertEquals(MainActivity.Page.HISTORY, act.page)
        assertTrue("Update history" in act.texts())
        // Back from history returns to the main page instead of finishing the activity.
        act.key(KeyEvent.KEYCODE_BACK)
        assertEquals(MainActivity.Page.MAIN, act.page)
        assertFalse(act.isFinishing)
        assertTrue("System update" in act.texts())
    }

    @Test
    fun theNotesBeingReadComeBackAfterRecreation() {
        val c = start("history" to history)
        c.get().press("History")
        c.get().press("Release notes")
        // Recreation must restore both the notes page and which entry it shows.
        c.recreate()
        idle()
        assertEquals(MainActivity.Page.NOTES, c.get().page)
        assertEquals(listOf("Release notes", "DorlaRex 2.0", "Installed, Mar 5, 2026", "• Two"), c.get().texts())
    }
}
