/*
 * Wraps one Icon as an Android Drawable. It scales the icon uniformly to the smaller side of its
 * bounds, centers it, and draws the stroke path and then the fill path in a single tint. The paths
 * are built once at construction, and recolor() changes the tint afterwards, while setAlpha and
 * setColorFilter have no effect.
 */
package com.dorlarex.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * weight is applied after the canvas is scaled, so it is measured in grid units and grows with the
 * drawn size: at 48 px, the scale is 2 and 1.7 becomes 3.4 px.
 */
class IconDrawable(val icon: Icon, private val sizePx: Int, private var tint: Int, private val weight: Float = 1.7f) : Drawable() {
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val paths: Pair<Path, Path?> = icon.paths()

    override fun getIntrinsicWidth() = sizePx
    override fun getIntrinsicHeight() = sizePx
    override fun draw(canvas: Canvas) {
        val b = bounds
        // Example: bounds of 48x36 give s = 1.5, so the icon is 36 px square and is shifted right
        // by (48 - 36) / 2 = 6 px, with no vertical offset.
        val s = minOf(b.width(), b.height()) / 24f
        // Empty or inverted bounds give a scale of zero or less, so nothing is drawn.
        if (s <= 0f) return
        stroke.color = tint; fill.color = tint; stroke.strokeWidth = weight
        val save = canvas.save()
        canvas.translate(b.left + (b.width() - 24f * s) / 2f, b.top + (b.height() - 24f * s) / 2f)
        canvas.scale(s, s)
        // Auto-mirrored icons flip horizontally in right-to-left layouts.
        if (isAutoMirrored && layoutDirection == android.util.LayoutDirection.RTL) {
            // The translate followed by a mirrored scale maps x to 24 - x, so the flipped icon
            // stays inside the grid.
            canvas.translate(24f, 0f)
            canvas.scale(-1f, 1f)
        }
        canvas.drawPath(paths.first, stroke)
        paths.second?.let { canvas.drawPath(it, fill) }
        canvas.restoreToCount(save)
    }
    @Deprecated("deprecated in Drawable")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    /**
     * Of all the icons, only ARROW_BACK is mirrored in right-to-left layouts.
     */
    override fun isAutoMirrored(): Boolean = icon == Icon.ARROW_BACK
    fun recolor(color: Int) { if (color != tint) { tint = color; invalidateSelf() } }
}
