/*
 * Hosts three pages stacked in one frame, with the page field choosing the single visible one.
 * show() sets visibility and the header for that page, then render() builds a PageState from
 * Updates and Work and binds it to the main and history pages. While the activity is resumed, Work
 * calls the listener, and each call renders again. The open page and the chosen notes line survive
 * recreation through the instance state, and the back gesture, the back key and the header all go
 * through navigateBack().
 */
package com.dorlarex.updater

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import com.dorlarex.ui.DaemonRegion
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui

import java.util.Locale

class MainActivity : Activity() {
    enum class Page { MAIN, HISTORY, NOTES }

    private lateinit var updates: Updates
    private lateinit var header: HeaderView
    private lateinit var frame: FrameLayout
    lateinit var main: MainPage
        private set
    lateinit var history: HistoryPage
        private set
    lateinit var notesPage: NotesPage
        private set
    /**
     * This changes only through open(), or when onCreate restores it before the first show().
     */
    var page = Page.MAIN
        private set
    /**
     * This is the history line whose notes are open, set by a tap on a history row. It is saved by
     * name only and looked up again on restore.
     */
    private var notesOf: HistoryLine? = null
    /**
     * This is true between onResume and onPause. The listener, DaemonRegion and askAgainLater read
     * it to learn whether the screen is still live.
     */
    private var shown = false
    // The main page's heading at the last render, to notice when it changes during a download.
    private var lastHeading: String? = null
    private lateinit var region: DaemonRegion

    /**
     * The listener is registered in onResume and removed in onPause, so each resume adds it
     * exactly once.
     */
    private val listener = { -> if (shown) render() }

    /** The system back gesture, handled like the header's back button. */
    private val back = OnBackInvokedCallback { navigateBack() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.apply(this)
        // Work.init runs before any later use of Work or updates in this activity.
        updates = Work.init(this)
        val root = Ui.vertical(this).apply { setBackgroundColor(Palette.PAPER) }
        header = HeaderView(this)
        root.addView(header)
        // The pages stack in one frame and only the visible one shows.
        frame = FrameLayout(this).apply { layoutParams = Ui.fill() }
        root.addView(frame)

        // The main page's button goes to act(), its history link opens HISTORY, and a chosen feed
        // is forwarded to Work.selectFeed.
        main = MainPage(this, ::act, { open(Page.HISTORY) }, { Work.selectFeed(it) })
        history = HistoryPage(this) {
            notesOf = it
            open(Page.NOTES)
        }
        notesPage = NotesPage(this)
        for (page in listOf(main, history, notesPage))
            frame.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        Ui.insetForSystemBars(root)
        setContentView(root)
        region = DaemonRegion(this) { shown }.also { it.attach() }

        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, back,
        )

        // Restore the page the user was on, and the release notes being read there.
        savedInstanceState?.let { saved ->
            val name = saved.getString("notes_name")
            // Page.valueOf throws on an unknown name, and runCatching turns that into MAIN.
            page = runCatching { Page.valueOf(saved.getString("page") ?: "MAIN") }.getOrDefault(Page.MAIN)
            if (page == Page.NOTES) {
                // A line matches only if it still has notes, so a saved name whose line has no
                // notes now leaves notesOf null.
                notesOf = PageState.history(updates.status(), Locale.getDefault()).firstOrNull { it.name == name && it.notes != null }
            }
            // This prevents an empty notes page: without a match the user lands on the history
            // page.
            if (page == Page.NOTES && notesOf == null) page = Page.HISTORY
        }

        CheckJob.schedule(this)
        // show() runs after the restore, so the first render already uses the restored page.
        show()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString("page", page.name)
        // When no notes were opened, this stores null, and the restore then finds no matching
        // line.
        out.putString("notes_name", notesOf?.name)
    }

    override fun onResume() {
        super.onResume()
        shown = true
        Notices.clear(this)
        Work.listen(listener)
        Work.refresh()
    }

    override fun onPause() {
        super.onPause()
        shown = false
        Work.unlisten(listener)
    }

    override fun onDestroy() {
        // The callback is unregistered before super.onDestroy(), mirroring its registration in
        // onCreate.
        onBackInvokedDispatcher.unregisterOnBackInvokedCallback(back)
        super.onDestroy()
    }

    /** The system back without the manifest's callback opt-in, which aapt here cannot write. */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = navigateBack()

    private fun open(target: Page) {
        page = target
        show()
    }

    fun navigateBack() = when (page) {
        Page.NOTES -> open(Page.HISTORY)
        Page.HISTORY -> open(Page.MAIN)
        Page.MAIN -> finish()
    }

    private fun show() {
        // Exactly one of the three pages is visible after these three lines.
        main.visibility = if (page == Page.MAIN) View.VISIBLE else View.GONE
        history.visibility = if (page == Page.HISTORY) View.VISIBLE else View.GONE
        notesPage.visibility = if (page == Page.NOTES) View.VISIBLE else View.GONE
        when (page) {
            Page.MAIN -> {
                header.setTitle("System update")
                header.setNavigation("Back") { navigateBack() }
            }
            Page.HISTORY -> {
                header.setTitle("Update history")
                header.setNavigation("Back to System update") { navigateBack() }
            }
            Page.NOTES -> {
                header.setTitle("Release notes")
                header.setNavigation("Back to Update history") { navigateBack() }
            }
        }
        // notesOf is not cleared on going back, so the notes page is rebound only while NOTES is
        // open.
        notesOf?.let { if (page == Page.NOTES) notesPage.bind(it) }
        render()
    }

    /**
     * This reads the status once and reports it to Work.seen before deriving anything. With
     * nothing offered, the size is 0. The dev URL is passed only for a dev channel, and the feeds
     * list is empty when there is no channel.
     */
    fun state(): PageState {
        val st = updates.status()
        Work.seen(st)
        val version = updates.version(st)
        val channel = updates.channel(st)
        val offered = Work.offered
        return PageState.of(PageState.Companion.Input(
            st, version?.name, version?.build, channel != null,
            channel?.takeIf { it.dev }?.url, offered?.name, offered?.size ?: 0L,
            offered?.notes, Work.phase, Work.percent, Work.workingOn, Work.message,
            updates.checkedAt, feeds = channel?.feeds ?: emptyList(),
            feed = updates.feed(channel),
        ))
    }

    private fun render() {
        val s = state()
        main.bind(s)
        history.bind(s.history)
        // The heading changed during a download: hand it to the daemon region again once laid out.
        if (Work.phase == Phase.DOWNLOADING && lastHeading != null && lastHeading != s.heading) {
            main.heading.post { region.region(main.heading) }
        }
        lastHeading = s.heading
        // askAgainLater is called again on every render while the state stays "confirming".
        if (updates.status()?.get("state") as? String == "confirming") Work.askAgainLater { shown }
    }

    /** Carries out the action of the main page's button. */
    internal fun act(a: MainAction) {
        when (a) {
            MainAction.CHECK -> Work.check()
            // When nothing is offered, INSTALL does nothing.
            MainAction.INSTALL -> Work.offered?.let { Work.install(it) }
            MainAction.RESTART -> Work.restart()
            MainAction.ACK -> Work.acknowledge()
        }
    }

    // Page up/down turn the visible page's list; keys it does not use go on to the default handling.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Each page passes the key to the list it shows, and true is returned only when that
            // list used the key.
            when (page) {
                Page.NOTES -> { if (notesPage.notes.onPageKey(keyCode)) return true }
                Page.HISTORY -> { if (history.list.onPageKey(keyCode)) return true }
                Page.MAIN -> { if (main.notes.onPageKey(keyCode)) return true }
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
