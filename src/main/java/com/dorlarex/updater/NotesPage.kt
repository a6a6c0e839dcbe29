/*
 * Shows the full notes of one history entry under a header with its name, its result and its date,
 * and the notes scroll or page within the remaining height.
 */
package com.dorlarex.updater

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.dorlarex.ui.Ui

/**
 * One release's notes, in full.
 */
@SuppressLint("ViewConstructor")
class NotesPage(ctx: Context) : LinearLayout(ctx) {

    private val name = Ui.text(ctx, "", 24f, 700).apply { isAccessibilityHeading = true }
    private val date = Ui.text(ctx, "", 16f)
    val notes: PagedText = PagedText(ctx)

    init {
        orientation = VERTICAL
        val pad = Ui.dp(ctx, 20f)

        addView(Ui.vertical(ctx).apply {
            setPadding(pad, Ui.dp(ctx, 8f), pad, Ui.dp(ctx, 14f))
            addView(name)
            addView(date, Ui.matchWrap().apply { topMargin = Ui.dp(ctx, 6f) })
        })
        addView(Ui.hairline(ctx))

        addView(notes, Ui.fill().apply { topMargin = Ui.dp(ctx, 18f) })
        notes.setPadding(pad, 0, pad, Ui.dp(ctx, 12f))
    }

    /**
     * Can be called again for another entry; each call replaces all three texts.
     */
    fun bind(h: HistoryLine) {
        put(name, "DorlaRex ${h.name}")
        put(date, "${h.result}, ${h.date}")
        // An entry without notes shows empty text rather than keeping the previous entry's notes.
        notes.setText(h.notes ?: "")
        gravity = Gravity.TOP
    }
}
