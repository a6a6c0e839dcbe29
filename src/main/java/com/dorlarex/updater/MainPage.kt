/*
 * Builds the updater's main screen in code as one vertical stack: the installed build, a status
 * heading with detail lines and an error box, release notes or a summary, the test channel and
 * feed buttons, the main action row, and an About block. The constructor lays out the views once,
 * and bind copies a PageState into them and may be called again and again. The feed buttons and
 * action buttons are rebuilt only when their inputs change, which shownFeeds, shownAction and
 * actionsBuilt track. User choices leave through the onAction, onHistory and onFeed callbacks.
 */
package com.dorlarex.updater

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui

/**
 * The landing screen: what is installed, what is available, and the action
 * to take.
 */
@SuppressLint("ViewConstructor") // Pages are programmatic, never inflated.
class MainPage(
    ctx: Context,
    private val onAction: (MainAction) -> Unit,
    private val onHistory: () -> Unit,
    /** Called with the feed name when the user picks a channel to follow. */
    private val onFeed: (String) -> Unit = {},
) : LinearLayout(ctx) {

    private val installed = Ui.text(ctx, "", 18f, 700)
    private val build = Ui.digits(ctx, "", 16f)
    val heading = Ui.text(ctx, "", 28f, 700).apply {
        isAccessibilityHeading = true
        maxLines = 3
    }
    private val lines = Ui.text(ctx, "", 17f).apply { setLineSpacing(0f, 1.25f) }
    private val error = Ui.text(ctx, "", 17f, 500).apply {
        setPadding(Ui.dp(ctx, 14f), Ui.dp(ctx, 12f), Ui.dp(ctx, 14f), Ui.dp(ctx, 12f))
        background = Ui.rounded(ctx, Palette.PAPER, Palette.INK, 10f, 2f)
        setLineSpacing(0f, 1.2f)
        // So TalkBack announces a failure message when it appears, without
        // the user navigating to it.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val notesTitle = Ui.text(ctx, "What's new", 18f, 700).apply {
        isAccessibilityHeading = true
    }
    val notes = PagedText(ctx)
    private val summary = Ui.text(ctx, "", 16f).apply { setLineSpacing(0f, 1.25f) }
    private val channel = Ui.text(ctx, "", 15f).apply { setLineSpacing(0f, 1.2f) }

    // The followed channels, one button per feed. Rebuilt only when the list changes.
    private val feedTitle = Ui.text(ctx, "Channel", 16f, 700).apply {
        isAccessibilityHeading = true
    }
    private val feedRow = ActionRow(ctx)
    // Starts as null so the first bind always builds the feed row, even when the list is empty.
    private var shownFeeds: List<FeedOption>? = null

    private val actions = ActionRow(ctx)
    private var shownAction: MainAction? = null
    // Needed beside shownAction because a null action on the first bind equals the initial null,
    // yet History must still be built.
    private var actionsBuilt = false

    init {
        orientation = VERTICAL
        val pad = Ui.dp(ctx, 20f)

        addView(Ui.vertical(ctx).apply {
            setPadding(pad, Ui.dp(ctx, 8f), pad, Ui.dp(ctx, 14f))
            addView(installed)
            addView(build, Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 6f) })
        })
        addView(Ui.hairline(ctx))

        addView(Ui.vertical(ctx).apply {
            setPadding(pad, Ui.dp(ctx, 20f), pad, 0)
            addView(heading)
            addView(lines, Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 10f) })
            addView(error, Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 16f) })
        })

        addView(Ui.vertical(ctx).apply {
            layoutParams = Ui.fill()
            setPadding(pad, Ui.dp(ctx, 22f), pad, Ui.dp(ctx, 8f))
            addView(notesTitle)
            addView(notes, Ui.fill().apply { topMargin = Ui.dp(ctx, 10f) })
            addView(summary)
        })

        margins(ctx, channel)
        addView(channel, Ui.matchWrap().apply { bottomMargin = Ui.dp(ctx, 8f) })
        margins(ctx, feedTitle, 6f)
        addView(feedTitle)
        addView(feedRow)

        addView(actions)
        addView(Ui.hairline(ctx).apply {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = Ui.dp(ctx, 12f)
        })

        addView(Ui.vertical(ctx).apply {
            setPadding(pad, Ui.dp(ctx, 14f), pad, Ui.dp(ctx, 14f))
            addView(Ui.text(ctx, "About", 18f, 700).apply { isAccessibilityHeading = true })
            addView(Ui.text(ctx, ctx.applicationInfo.loadLabel(ctx.packageManager), 16f, 500),
                Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 8f) })
            // versionName may be null, and then the line reads just "Version ".
            val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            for (line in listOf(
                "Version ${version ?: ""}",
                "A DorlaRex Development app, made in 2026",
            )) addView(Ui.text(ctx, line, 15f),
                Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 4f) })
        })
    }

    fun bind(s: PageState) {
        put(installed, s.installedName?.let { "Installed: DorlaRex $it" } ?: "Installed: DorlaRex")
        put(build, s.installedBuild?.let { "Build $it" })

        put(heading, s.heading)
        put(lines, s.lines.joinToString("\n"))
        put(error, s.error)

        // Notes and summary are never shown together: when notes exist, the summary gets null and
        // the notes views are shown.
        val hasNotes = s.notes != null
        notesTitle.visibility = if (hasNotes) VISIBLE else GONE
        notes.visibility = if (hasNotes) VISIBLE else GONE
        if (hasNotes) notes.setText(s.notes, true)

        put(summary, if (hasNotes) null else s.summary)

        put(channel, s.testChannel?.let { "Test channel: $it" })

        // Compares lists by equality, so a new list with equal FeedOption elements does not
        // rebuild the buttons.
        if (s.feeds != shownFeeds) {
            shownFeeds = s.feeds
            // With no feeds the title is hidden and the row is set to no buttons.
            feedTitle.visibility = if (s.feeds.isEmpty()) GONE else VISIBLE
            feedRow.set(*s.feeds.map { option ->
                ActionRow.Action(option.label, option.selected) {
                    // Tapping the feed that is already selected does nothing.
                    if (!option.selected) onFeed(option.name)
                }
            }.toTypedArray())
        }

        // Rebuilt only when the action changes.
        if (actionsBuilt && s.action === shownAction) return
        // Identity, not equality, decides a rebuild: for example, an equal but distinct MainAction
        // instance still rebuilds the row.
        actionsBuilt = true
        shownAction = s.action

        val history = ActionRow.Action("History") { onHistory() }
        val action = s.action
        // With no action only History is shown; otherwise the action comes first with its flag set
        // to true, and History follows.
        if (action == null) {
            actions.set(history)
            return
        }
        actions.set(
            ActionRow.Action(action.label, true) { onAction(action) },
            history,
        )
    }
}
