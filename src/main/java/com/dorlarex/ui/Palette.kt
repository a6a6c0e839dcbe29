package com.dorlarex.ui

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.WindowInsetsController

/**
 * The app's colours, chosen for an e-paper panel: black ink on white paper and two greys from the
 * panel's sixteen levels. The hairline grey only separates; the disabled grey is darker, so a
 * greyed label still reads against paper and never looks like a rule.
 */
object Palette {
    const val INK = 0xFF000000.toInt()
    const val PAPER = 0xFFFFFFFF.toInt()
    /** Level 10 of 16: a rule that is seen but does not compete with text. */
    const val HAIRLINE = 0xFFAAAAAA.toInt()
    /** Level 6 of 16: about 5.7 to 1 against paper, readable yet plainly not ink. */
    const val DISABLED = 0xFF666666.toInt()

    /**
     * Paints the window and the system bars in paper, with dark bar icons, so nothing outside the
     * app's views shows the theme's colours.
     */
    @Suppress("DEPRECATION")
    fun apply(activity: Activity) {
        val window = activity.window
        window.setBackgroundDrawable(ColorDrawable(PAPER))
        window.statusBarColor = PAPER
        window.navigationBarColor = PAPER
        // Taken from the decor view, which holds the appearance until the window is attached;
        // the window's own controller is null before setContentView.
        val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        window.decorView.windowInsetsController?.setSystemBarsAppearance(light, light)
    }
}
