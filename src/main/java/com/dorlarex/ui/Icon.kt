/*
 * Builds line-art icons as Android Path geometry in a fixed 24-unit coordinate space, with y
 * growing downward. paths() returns a stroke path and an optional fill path. Nothing is scaled,
 * colored or given a stroke width here; the caller maps the grid onto its bounds and chooses the
 * paint. Every call to paths() creates new Path objects, and IconDrawable calls it once at
 * construction and keeps the result.
 */
package com.dorlarex.ui

import android.graphics.Path
import android.graphics.RectF

/**
 * Vector icon set on a 24x24 grid. Each icon is drawn as stroked line-art (first Path)
 * plus optional filled shapes (second Path).
 */
enum class Icon {
    TAPE, CURRENCY, UNITS, SETTINGS, BACKSPACE, SWAP, CLOSE, BACK, PREVIOUS, NEXT,
    PIN, PINNED, CHECK, DELETE, COPY, LABEL, EXPORT, REFRESH, INFO, ADD,
    CALCULATOR, SEARCH, CHEVRON_DOWN, ARROW_BACK;

    /**
     * Returns a new stroke Path and, for SETTINGS, PINNED, LABEL, INFO and CALCULATOR, a new fill
     * Path; every other constant leaves the second value null. A subpath begun with moveTo stays
     * open unless close() is called, so separate strokes inside one icon become independent
     * segments.
     */
    internal fun paths(): Pair<Path, Path?> {
        val s = Path()
        var f: Path? = null
        when (this) {
            TAPE -> {
                // The outline is closed and its bottom edge zigzags between y 20.5 and 19. The
                // three open lines inside it follow, and the last ends at x 13, making it shorter
                // than the two above.
                s.moveTo(6f, 3f); s.lineTo(18f, 3f); s.lineTo(18f, 20.5f); s.lineTo(16f, 19f); s.lineTo(14f, 20.5f); s.lineTo(12f, 19f); s.lineTo(10f, 20.5f); s.lineTo(8f, 19f); s.lineTo(6f, 20.5f); s.close()
                s.moveTo(9f, 7.5f); s.lineTo(15f, 7.5f); s.moveTo(9f, 11f); s.lineTo(15f, 11f); s.moveTo(9f, 14.5f); s.lineTo(13f, 14.5f)
            }
            CURRENCY -> {
                s.addCircle(12f, 12f, 9f, Path.Direction.CW)
                // Three cubic segments form an S-shaped curve inside the radius-9 circle, and two
                // short vertical ticks sit above and below it on x 12.
                s.moveTo(15f, 9f); s.cubicTo(14.2f, 7.6f, 9f, 7.2f, 9f, 9.9f); s.cubicTo(9f, 12.4f, 15f, 11.6f, 15f, 14.2f); s.cubicTo(15f, 16.9f, 9.8f, 16.6f, 9f, 15.1f)
                s.moveTo(12f, 5.8f); s.lineTo(12f, 7.4f); s.moveTo(12f, 16.6f); s.lineTo(12f, 18.2f)
            }
            UNITS -> {
                // Five tick marks hang from the rectangle's top edge at 3-unit spacing; the middle
                // one at x 12 reaches y 12.5, while the others stop at 11.
                s.addRect(2.5f, 8f, 21.5f, 16f, Path.Direction.CW)
                s.moveTo(6f, 8f); s.lineTo(6f, 11f); s.moveTo(9f, 8f); s.lineTo(9f, 11f)
                s.moveTo(12f, 8f); s.lineTo(12f, 12.5f)
                s.moveTo(15f, 8f); s.lineTo(15f, 11f); s.moveTo(18f, 8f); s.lineTo(18f, 11f)
            }
            SETTINGS -> {
                s.moveTo(4f, 6.5f); s.lineTo(20f, 6.5f); s.moveTo(4f, 12f); s.lineTo(20f, 12f); s.moveTo(4f, 17.5f); s.lineTo(20f, 17.5f)
                // Each knob circle is centered on its slider line's y. It goes into the fill path,
                // which IconDrawable draws after the stroke, so the knob covers the line beneath
                // it.
                f = Path().apply {
                    addCircle(9f, 6.5f, 2.2f, Path.Direction.CW)
                    addCircle(15.5f, 12f, 2.2f, Path.Direction.CW)
                    addCircle(7.5f, 17.5f, 2.2f, Path.Direction.CW)
                }
            }
            BACKSPACE -> {
                // The closed pentagon points left to x 3, and the two diagonals draw an X inside
                // its rectangular part.
                s.moveTo(8.5f, 5.5f); s.lineTo(20.5f, 5.5f); s.lineTo(20.5f, 18.5f); s.lineTo(8.5f, 18.5f); s.lineTo(3f, 12f); s.close()
                s.moveTo(11.5f, 9f); s.lineTo(17.5f, 15f); s.moveTo(17.5f, 9f); s.lineTo(11.5f, 15f)
            }
            SWAP -> {
                s.moveTo(8f, 4f); s.lineTo(8f, 20f); s.moveTo(4.5f, 7.5f); s.lineTo(8f, 4f); s.lineTo(11.5f, 7.5f)
                s.moveTo(16f, 4f); s.lineTo(16f, 20f); s.moveTo(12.5f, 16.5f); s.lineTo(16f, 20f); s.lineTo(19.5f, 16.5f)
            }
            CLOSE -> { s.moveTo(5.5f, 5.5f); s.lineTo(18.5f, 18.5f); s.moveTo(18.5f, 5.5f); s.lineTo(5.5f, 18.5f) }
            BACK -> { s.moveTo(15f, 4.5f); s.lineTo(7.5f, 12f); s.lineTo(15f, 19.5f) }
            PREVIOUS -> { s.moveTo(14.5f, 6f); s.lineTo(8.5f, 12f); s.lineTo(14.5f, 18f) }
            NEXT -> { s.moveTo(9.5f, 6f); s.lineTo(15.5f, 12f); s.lineTo(9.5f, 18f) }
            // PIN and PINNED share this outline. PINNED also gets a fill that retraces the head
            // from (10, 3.5) to (14, 3.5) and closes it, so the head becomes solid while the top
            // bar and the needle line at x 12 stay stroke-only.
            PIN, PINNED -> {
                s.moveTo(8.5f, 3.5f); s.lineTo(15.5f, 3.5f); s.moveTo(10f, 3.5f); s.lineTo(10f, 9.5f); s.lineTo(6.5f, 14f); s.lineTo(17.5f, 14f); s.lineTo(14f, 9.5f); s.lineTo(14f, 3.5f)
                s.moveTo(12f, 14f); s.lineTo(12f, 21f)
                if (this == PINNED) f = Path().apply { moveTo(10f, 3.5f); lineTo(10f, 9.5f); lineTo(6.5f, 14f); lineTo(17.5f, 14f); lineTo(14f, 9.5f); lineTo(14f, 3.5f); close() }
            }
            CHECK -> { s.moveTo(4.5f, 12.5f); s.lineTo(9.5f, 17.5f); s.lineTo(19.5f, 6.5f) }
            DELETE -> {
                s.moveTo(4.5f, 6.5f); s.lineTo(19.5f, 6.5f); s.moveTo(9.5f, 6.5f); s.lineTo(9.5f, 4f); s.lineTo(14.5f, 4f); s.lineTo(14.5f, 6.5f)
                s.moveTo(6.5f, 6.5f); s.lineTo(7.5f, 20.5f); s.lineTo(16.5f, 20.5f); s.lineTo(17.5f, 6.5f)
                s.moveTo(10.5f, 10f); s.lineTo(10.5f, 17f); s.moveTo(13.5f, 10f); s.lineTo(13.5f, 17f)
            }
            COPY -> {
                // The front sheet's corners are rounded by quadTo with a 2-unit radius. The back
                // sheet is left open: it starts at the front sheet's left edge (x 8.5) and ends on
                // its bottom edge (y 17.5), so no line crosses behind the front sheet.
                s.moveTo(10.5f, 3f); s.lineTo(15.5f, 3f); s.lineTo(19.5f, 7f); s.lineTo(19.5f, 15.5f); s.quadTo(19.5f, 17.5f, 17.5f, 17.5f); s.lineTo(10.5f, 17.5f); s.quadTo(8.5f, 17.5f, 8.5f, 15.5f); s.lineTo(8.5f, 5f); s.quadTo(8.5f, 3f, 10.5f, 3f); s.close()
                s.moveTo(8.5f, 7f); s.lineTo(6.5f, 7f); s.quadTo(4.5f, 7f, 4.5f, 9f); s.lineTo(4.5f, 19f); s.quadTo(4.5f, 21f, 6.5f, 21f); s.lineTo(13.5f, 21f); s.quadTo(15.5f, 21f, 15.5f, 19f); s.lineTo(15.5f, 17.5f)
            }
            LABEL -> {
                s.moveTo(3.5f, 3.5f); s.lineTo(11.5f, 3.5f); s.lineTo(20.5f, 12.5f); s.lineTo(12.5f, 20.5f); s.lineTo(3.5f, 11.5f); s.close()
                f = Path().apply { addCircle(8f, 8f, 1.6f, Path.Direction.CW) }
            }
            EXPORT -> { s.moveTo(8f, 9f); s.lineTo(5f, 9f); s.lineTo(5f, 20.5f); s.lineTo(19f, 20.5f); s.lineTo(19f, 9f); s.lineTo(16f, 9f); s.moveTo(12f, 14.5f); s.lineTo(12f, 3f); s.moveTo(8.5f, 6.5f); s.lineTo(12f, 3f); s.lineTo(15.5f, 6.5f) }
            // Android arc angles run clockwise from the +x axis. This arc starts at -60 degrees,
            // about (15.75, 5.5) on the radius-7.5 circle, and sweeps 300 degrees, leaving a
            // 60-degree gap. The arrowhead's corner at (16.2, 6.4) sits next to that start point.
            REFRESH -> { s.addArc(RectF(4.5f, 4.5f, 19.5f, 19.5f), -60f, 300f); s.moveTo(15.5f, 2.8f); s.lineTo(16.2f, 6.4f); s.lineTo(12.6f, 7.1f) }
            INFO -> { s.addCircle(12f, 12f, 8.8f, Path.Direction.CW); s.moveTo(12f, 10.8f); s.lineTo(12f, 16.6f); f = Path().apply { addCircle(12f, 7.7f, 1.2f, Path.Direction.CW) } }
            ADD -> { s.moveTo(12f, 4.5f); s.lineTo(12f, 19.5f); s.moveTo(4.5f, 12f); s.lineTo(19.5f, 12f) }
            CALCULATOR -> {
                s.addRoundRect(5f, 2.5f, 19f, 21.5f, 2f, 2f, Path.Direction.CW)
                s.addRect(8f, 5.5f, 16f, 9f, Path.Direction.CW)
                // The nested loops add six key dots, in two rows (y 13 and 17.5) of three columns.
                f = Path().apply { for (y in listOf(13f, 17.5f)) for (x in listOf(8.5f, 12f, 15.5f)) addCircle(x, y, 1.15f, Path.Direction.CW) }
            }
            SEARCH -> { s.addCircle(10.5f, 10.5f, 6f, Path.Direction.CW); s.moveTo(15f, 15f); s.lineTo(20f, 20f) }
            CHEVRON_DOWN -> { s.moveTo(6.5f, 9.5f); s.lineTo(12f, 15f); s.lineTo(17.5f, 9.5f) }
            ARROW_BACK -> { s.moveTo(11f, 5f); s.lineTo(4f, 12f); s.lineTo(11f, 19f); s.moveTo(4f, 12f); s.lineTo(20.5f, 12f) }
        }
        return s to f
    }
}
