package com.dorlarex.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout

/**
 * The bar at the top of the screen: a back control and the page's title.
 */
class HeaderView(ctx: Context) : LinearLayout(ctx) {
    /** What the back control does; replaced by each setNavigation. */
    private var onNavigate: () -> Unit = {}

    private val nav = Ui.iconButton(ctx, Icon.ARROW_BACK, "") { onNavigate() }

    private val title = Ui.text(ctx, "", Ui.TITLE_SP, 700).apply {
        isAccessibilityHeading = true
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        layoutParams = Ui.weighted()
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The bar grows with the font scale, as the action rows do, so a large title is not cut.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Ui.dpText(ctx, Ui.HEADER_DP))
        setPadding(Ui.dp(ctx, 4f), 0, Ui.dp(ctx, Ui.MARGIN_DP), 0)
        addView(nav)
        addView(title)
    }

    fun setTitle(text: CharSequence) {
        title.text = text
    }

    /** The back control speaks [label] and runs [onClick] when tapped. */
    fun setNavigation(label: String, onClick: () -> Unit) {
        nav.contentDescription = label
        onNavigate = onClick
    }
}
