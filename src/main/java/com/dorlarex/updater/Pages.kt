package com.dorlarex.updater

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dorlarex.ui.Ui

/** Show the text, or take the view off the screen when there is none. */
internal fun put(view: TextView, text: CharSequence?) = with(view) {
    val shown = text ?: ""
    // The text is set only when its characters differ, which avoids needless relayout.
    if (this.text.toString() != shown.toString()) this.text = shown
    // Null and empty both hide the view.
    val vis = if (shown.isEmpty()) View.GONE else View.VISIBLE
    if (visibility != vis) visibility = vis
}

/** Pads the view 20dp at the sides and by the given amount at the top. */
internal fun margins(ctx: Context, v: View, top: Float = 0f): View {
    // The bottom padding is always zero.
    v.setPadding(Ui.dp(v.context, 20f), Ui.dp(v.context, top), Ui.dp(v.context, 20f), 0)
    return v
}
