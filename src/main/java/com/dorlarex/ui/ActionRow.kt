package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout

/**
 * the screen's bottom row of buttons, laid out side by side
 */
class ActionRow(ctx: Context) : LinearLayout(ctx) {
    /** one button's label, emphasis, and press handler */
    class Action(
        val label: String,
        val filled: Boolean = false,
        val icon: Icon? = null,
        val enabled: Boolean = true,
        val onClick: () -> Unit
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Ui.dp(ctx, 20f), Ui.dp(ctx, 6f), Ui.dp(ctx, 20f), Ui.dp(ctx, 6f))
        // 64dp scaled with the text size, so the row and the buttons inside
        // it grow for a larger font setting
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 64f)
        )
    }

    /** installs this screen's buttons, replacing any previous ones */
    fun set(vararg actions: Action) {
        // Clearing first makes each call a full replacement, so calling set again never stacks a
        // second set of buttons.
        removeAllViews()
        for ((i, action) in actions.withIndex()) {
            val button = Ui.button(
                context, action.label, action.filled, action.icon, 50f,
                enabled = action.enabled, onClick = action.onClick
            )
            // Only the gaps between buttons get the 12dp margin, and the first button sits against
            // the row's padding. The cast expects Ui.button to give the button LinearLayout
            // params.
            if (i > 0)
                (button.layoutParams as LayoutParams).leftMargin = Ui.dp(context, 12f)
            addView(button)
        }
        // a screen with no actions collapses the strip instead of leaving
        // its padding behind
        visibility = if (actions.isEmpty()) GONE else VISIBLE
    }
}
