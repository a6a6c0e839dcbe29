/*
 * Shows the update history as a paged list with one fixed-height row per HistoryLine, each row
 * built by row(). The owner calls bind() with each fresh history list, and bind() hands it to the
 * pager only when it differs from the last one, so the current page is kept. Rows whose line has
 * notes get a button that passes that line to onNotes.
 */
package com.dorlarex.updater

import android.content.Context
import android.view.View
import android.widget.LinearLayout

import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Ui

/** The device's update history, one row per update; rows that shipped notes open them. */
class HistoryPage(ctx: Context, private val onNotes: (HistoryLine) -> Unit) : LinearLayout(ctx) {
    /**
     * Every row has the same height, ROW_DP, and row() ignores the index the pager also passes.
     */
    val list = PagedListView<HistoryLine>(ctx, ROW_DP) { h, _ -> row(h) }
        .apply { setEmptyText("No update history yet"); hideSinglePage = true; layoutParams = Ui.fill() }
    /**
     * This is the last list handed to the pager, and it is null before the first bind. Because a
     * list never equals null, the first bind always sets the items.
     */
    private var shown: List<HistoryLine>? = null

    init {
        orientation = VERTICAL
        addView(list)
    }

    fun bind(history: List<HistoryLine>) {
        // Status ticks rebind every page; an unchanged history leaves the pager alone.
        if (history == shown) return
        // The check above uses ==, which is List.equals, so a new list holding equal lines in the
        // same order counts as unchanged.
        shown = history
        list.setItems(history, PagedListView.Place.KEEP)
    }

    private fun row(h: HistoryLine): View = Ui.vertical(context).apply {
        val edge = Ui.dp(context, 20f)
        setPadding(edge, Ui.dp(context, 16f), edge, 0)
        addView(Ui.text(context, "DorlaRex ${h.name}", 18f, 700).apply { maxLines = 2 })
        addView(Ui.text(context, "${h.result}, ${h.date}", 16f).apply { maxLines = 2 },
            Ui.matchWrap().apply { topMargin = Ui.dp(context, 6f) })
        if (h.notes != null) {
            // The button passes this row's own line, so the callback knows whose notes to open.
            addView(Ui.button(context, "Release notes", false, heightDp = 48f, labelSp = 15f) { onNotes(h) }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, Ui.dpText(context, 48f)
                ).apply { topMargin = Ui.dp(context, 10f) }
            })
        }
        // An empty view laid out with Ui.fill() sits between the content and the hairline, so the
        // hairline closes the row below whatever the content leaves free.
        addView(View(context), Ui.fill())
        addView(Ui.hairline(context))
    }

    private companion object {
        // Height of one history row, in dp.
        const val ROW_DP = 150f
    }

}
