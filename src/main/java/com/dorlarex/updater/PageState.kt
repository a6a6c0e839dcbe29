/*
 * Turns one updater status snapshot plus local facts into the texts, action and channel list that
 * the main page shows. Callers fill an Input and pass it to of, which picks exactly one situation
 * from an ordered list of checks and then adds the history, a summary and the channel options. The
 * history, plain and size helpers are public, so other code can reuse the same wording and
 * formatting.
 */
package com.dorlarex.updater

import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Everything the main page shows, computed from one snapshot.
 */
data class PageState(
    /** The version that is running now. */
    val installedName: String?,
    val installedBuild: Long?,
    val heading: String,
    val lines: List<String>,
    val error: String?,
    /** The release notes as plain text, or null when there is nothing to show. */
    val notes: String?,
    val summary: String?,
    val action: MainAction?,
    val testChannel: String?,
    /** Newest first. */
    val history: List<HistoryLine>,
    /**
     * The release channels to choose from. Empty when fewer than two are offered and on a
     * device moved to a test channel.
     */
    val feeds: List<FeedOption> = emptyList(),
) {
    companion object {
        /**
         * The raw facts for one render: the decoded status map from the device, where any key may
         * be missing, plus what the app knows about the offered build, the local phase and
         * progress.
         */
        data class Input(
            val status: Map<String, Any?>?,
            val installedName: String?,
            val installedBuild: Long?,
            /** Whether an update source is configured at all. Otherwise the page says so. */
            val channelSet: Boolean,
            val testChannel: String?,
            val offeredName: String?,
            val offeredSize: Long,
            val offeredNotes: String?,
            val phase: Phase,
            val percent: Int,
            /** The build being worked on. */
            val workingOn: String?,
            val message: String?,
            /** When the channel was last reached, in Unix milliseconds, or 0 for never. */
            val checkedAt: Long,
            val locale: Locale = Locale.getDefault(),
            /** The release channels offered. */
            val feeds: List<String> = emptyList(),
            val feed: String? = null,
        )

        /** A channel identifier a person can read: its part after the last hyphen, capitalised. */
        fun label(feed: String): String =
            feed.substringAfterLast('-').replaceFirstChar { it.titlecase(Locale.US) }

        /**
         * Builds the page by testing situations in priority order. The first branch that matches
         * sets the heading, lines and optional notes and action. Later branches never override it,
         * so an unacknowledged rollback hides even an offered update.
         */
        fun of(input: Input): PageState {
            val status = input.status
            // A missing status or a non-string state counts as "idle", which matches none of the
            // status checks below.
            val state = status?.get("state") as? String ?: "idle"
            @Suppress("UNCHECKED_CAST")
            val pending = status?.get("pending") as? Map<String, Any>
            @Suppress("UNCHECKED_CAST")
            val rolledBack = status?.get("rolled_back") as? Map<String, Any>
            // Computed before the branch choice because the summary below reuses its newest entry.
            val history = history(status, input.locale)

            // The version being worked on: the one the server offers if there is one, otherwise
            // the one already known from the status.
            val subject = input.offeredName ?: input.workingOn

            var heading: String
            var lines: List<String>
            var notes: String? = null
            var action: MainAction? = null

            when {
                rolledBack != null -> {
                    val name = rolledBack["name"] as? String
                    // Only the reason "interrupted" gets its own wording. Any other or missing
                    // reason is treated as a failed start that was undone.
                    if (rolledBack["reason"] == "interrupted") {
                        heading = "The update was interrupted"
                        lines = listOf(
                            "The update${name?.let { " to DorlaRex $it" } ?: ""} was interrupted " +
                                "before it finished, so nothing was changed.",
                        )
                    } else {
                        heading = "The update was undone"
                        val now = input.installedName?.let { "DorlaRex $it" } ?: "the version before"
                        lines = listOf(
                            "The device could not start on DorlaRex ${name ?: "the update"}, " +
                                "so it went back to $now.",
                        )
                    }
                    // The rollback stays on the page until the user acknowledges it.
                    action = MainAction.ACK
                }
                // The local restarting phase is checked before the status, so the page keeps
                // saying "Restarting…" even while the status still reports "restart".
                input.phase == Phase.RESTARTING -> {
                    heading = "Restarting…"
                    lines = listOf(subject?.let { "Finishing the installation of DorlaRex $it." }
                        ?: "Finishing the installation.")
                }
                // A "restart" state without a pending map does not match here and falls through to
                // the later checks.
                state == "restart" && pending != null -> {
                    heading = "Restart to finish"
                    lines = listOf("DorlaRex ${pending["name"]} is ready.")
                    notes = pending["notes"] as? String
                    action = MainAction.RESTART
                }
                state == "confirming" -> {
                    heading = "Finishing the update"
                    val name = pending?.get("name")
                    // The name comes only from pending, so a confirming state without it reads
                    // "the update".
                    lines = listOf("The device is checking that ${name?.let { "DorlaRex $it" } ?: "the update"} starts well.")
                }
                input.phase == Phase.CHECKING -> {
                    heading = "Checking for an update"
                    lines = lastChecked(input.checkedAt, input.locale)?.let { listOf(it) } ?: emptyList()
                }
                // Downloading without an offered name does not match here. It falls through and
                // ends in the setup or up-to-date branch.
                input.phase == Phase.DOWNLOADING && input.offeredName != null -> {
                    // Integer division rounds the progress down to tens: 57 becomes 50, and 9
                    // becomes 0.
                    heading = "Downloading ${input.percent / 10 * 10}%"
                    lines = listOf("DorlaRex ${input.offeredName}, ${size(input.offeredSize)}")
                    notes = input.offeredNotes
                }
                input.phase == Phase.INSTALLING -> {
                    heading = subject?.let { "Installing DorlaRex $it" } ?: "Installing the update"
                    lines = listOf("This can take up to 15 minutes. Keep the device on.")
                    // Notes are shown only while the server still offers a build, because
                    // offeredNotes belong to that build.
                    notes = input.offeredNotes.takeIf { input.offeredName != null }
                }
                input.offeredName != null -> {
                    heading = "DorlaRex ${input.offeredName} is available"
                    lines = listOf("${size(input.offeredSize)}. A restart finishes it.")
                    notes = input.offeredNotes
                    action = MainAction.INSTALL
                }
                !input.channelSet -> {
                    heading = "Updates are not set up"
                    lines = listOf("No update channel is set on this device.")
                }
                else -> {
                    heading = "Your device is up to date"
                    lines = lastChecked(input.checkedAt, input.locale)?.let { listOf(it) } ?: listOf("Check to see whether an update is available.")
                    // A checkedAt of zero or below makes lastChecked return null, so the page
                    // shows the invitation line under "Not checked yet".
                    if (input.checkedAt <= 0) heading = "Not checked yet"
                    action = MainAction.CHECK
                }
            }

            // Markdown is reduced to plain text for every branch at once. Notes that end up blank
            // become null, so no empty notes block is shown.
            notes = notes?.let { plain(it) }?.takeIf { it.isNotBlank() }
            // The last-update summary appears only when there are no notes, so the two never
            // compete for the same space.
            val summary = if (notes != null) null else history.firstOrNull()?.let {
                "Last update: DorlaRex ${it.name}\n${it.result}, ${it.date}"
            }

            return PageState(
                installedName = input.installedName,
                installedBuild = input.installedBuild,
                heading = heading,
                lines = lines,
                error = input.message,
                notes = notes,
                summary = summary,
                action = action,
                testChannel = input.testChannel,
                history = history,
                // No channel choice with fewer than two channels or on a test channel.
                feeds = if (input.feeds.size >= 2 && input.testChannel == null) {
                    // Marks the entry equal to the current feed as the selected one. If feed is
                    // null or not in the list, no option is selected.
                    input.feeds.map { FeedOption(it, label(it), it == input.feed) }
                } else {
                    emptyList()
                },
            )
        }

        // Ledger dates are ISO instants, shown as a medium date in the given locale.
        fun history(status: Map<String, Any?>?, locale: Locale): List<HistoryLine> {
            // A missing or non-list history gives an empty list, and entries that are not maps are
            // dropped. The ledger is reversed below, which assumes it is stored oldest first.
            val entries = (status?.get("history") as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()
            // Newest first.
            return entries.reversed().map { entry ->
                val result = when (entry["result"]) {
                    "installed" -> "Installed"
                    "undone" -> "Could not start, undone"
                    else -> "Interrupted, nothing changed"
                }
                // A missing "at" fails the String cast and an unparsable instant fails
                // Instant.parse. Both are caught, so one bad entry shows "Date unavailable"
                // instead of breaking the whole history.
                val date = try {
                    val formatter = DateFormat.getDateInstance(
                        DateFormat.MEDIUM,
                        locale,
                    )
                    formatter.format(Date.from(Instant.parse(entry["at"] as String)))
                } catch (_: Exception) {
                    "Date unavailable"
                }
                // A missing name shows as "unknown". Any result other than "installed" or "undone"
                // is reported as interrupted.
                HistoryLine(
                    name = entry["name"] as? String ?: "unknown",
                    result = result,
                    date = date,
                    // The notes belong only to a version that did install.
                    notes = (entry["notes"] as? String)
                        ?.takeIf { entry["result"] == "installed" }
                        ?.let { plain(it) },
                )
            }
        }

        /**
         * Returns null for zero or negative times, which lets callers choose their own fallback
         * line. Otherwise it gives a medium date with a short time in the given locale.
         */
        private fun lastChecked(at: Long, locale: Locale): String? =
            if (at <= 0) null else "Last checked " +
                DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM,
                    DateFormat.SHORT,
                    locale,
                ).format(Date(at))

        // Markdown notes as plain text: list marks become bullets and heading marks are dropped.
        fun plain(notes: String): String =
            notes.trim().lines().joinToString("\n") { line ->
                val trimmed = line.trimEnd()
                // Only the line ends are trimmed, so an indented "  - a" keeps its dash. "- a"
                // becomes "• a" and "## Title" becomes "Title", but "### Title" stays unchanged
                // because neither prefix matches.
                when {
                    trimmed.startsWith("- ") || trimmed.startsWith("* ") ->
                        "• ${trimmed.substring(2)}"
                    else -> trimmed.removePrefix("## ").removePrefix("# ")
                }
            }

        /**
         * Uses binary units and Locale.US, so the decimal mark is always a point: 1572864 bytes
         * gives "1.5 MB".
         */
        fun size(bytes: Long): String = when {
            bytes >= 1 shl 30 -> "%.1f GB".format(Locale.US, bytes / (1 shl 30).toDouble())
            bytes >= 1 shl 20 -> "%.1f MB".format(Locale.US, bytes / (1 shl 20).toDouble())
            // The shift truncates instead of rounding, so 2047 bytes shows as "1 KB".
            bytes >= 1 shl 10 -> "${bytes shr 10} KB"
            else -> "$bytes bytes"
        }
    }
}
