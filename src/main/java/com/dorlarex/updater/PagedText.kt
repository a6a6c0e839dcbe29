package com.dorlarex.updater

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dorlarex.ui.Icon
import com.dorlarex.ui.Ui

/**
 * Text split into pages that fit the view, turned with the buttons below it or the page keys.
 */
class PagedText(ctx: Context, sizeSp: Float = 17f) : LinearLayout(ctx) {

    private val body = Ui.text(ctx, "", sizeSp).apply {
        gravity = Gravity.START or Gravity.TOP
        setLineSpacing(0f, SPACING)
        layoutParams = Ui.fill()
    }

    private val count = Ui.digits(ctx, "", 15f, 500).apply { gravity = Gravity.CENTER }

    private val prev = Ui.button(ctx, "Previous", false, Icon.PREVIOUS, 48f, 15f) { turn(-1) }
    private val next = Ui.button(ctx, "Next", false, Icon.NEXT, 48f, 15f) { turn(1) }

    /** Hidden when the text fits on one page. */
    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER
        setPadding(0, Ui.dp(ctx, 4f), 0, Ui.dp(ctx, 4f))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 56f))
        visibility = GONE
    }

    private var text: CharSequence = ""
    private var starts = intArrayOf(0)

    /** Where the reader is in the text, not just which page. A page changes with the layout. */
    private var anchor = 0

    var page: Int = 0
        private set

    init {
        orientation = VERTICAL
        addView(body)
        count.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        count.minWidth = Ui.dp(ctx, 88f)
        count.setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0)
        bar.addView(prev)
        bar.addView(count)
        bar.addView(next)
        addView(bar)
    }

    fun setText(t: CharSequence, keepPlace: Boolean = false) {
        // Compared as plain strings, so the same words set again, even with different spans, keep
        // the current page and skip repaging.
        if (t.toString() == text.toString()) return
        text = t
        if (!keepPlace) anchor = 0
        // A kept place can lie past the end of shorter new text, so it is clamped into range.
        anchor = anchor.coerceIn(0, t.length)
        paginate()
    }

    /** The whole text. */
    fun allText(): CharSequence = text

    /** The text of one page. */
    fun pageText(index: Int): CharSequence {
        val start = starts[index]
        val end = if (index + 1 < starts.size) starts[index + 1] else text.length
        return text.subSequence(start, end)
    }

    val pageCount get() = starts.size

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Deferred to after this layout pass, because paging changes the body text and the bar's
        // visibility, and both ask for a new layout.
        if (w != oldw || h != oldh) post { paginate() }
    }

    private fun paginate() {
        val width = this.width - paddingLeft - paddingRight - body.paddingLeft - body.paddingRight
        val height = this.height - paddingTop - paddingBottom - body.paddingTop - body.paddingBottom
        // Before the view has a size, the whole text is shown unpaged.
        if (width <= 0 || height <= 0) {
            body.text = text
            return
        }
        // Measured with the body's paint and line spacing, so what fits in it is what fits on screen.
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, body.paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, SPACING)
            .setIncludePad(false)
            .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
            .build()

        val needsPaging = layout.height > height
        // The bar's fixed height is taken from the room only when paging is needed, since the bar
        // is hidden otherwise.
        val allowed = if (needsPaging) height - bar.layoutParams.height else height
        starts = cut(layout, allowed)
        if (starts.size == 1 || !needsPaging) bar.visibility = GONE else bar.visibility = VISIBLE

        // The reader is returned to the words they were reading, not the page they happened to be
        // on.
        // starts[0] is always 0 and the anchor is never negative, so a page is always found; the
        // floor only guards the index.
        page = starts.indexOfLast { it <= anchor }.coerceAtLeast(0)
        show()
    }

    /**
     * The start offset of each page.
     *
     * A line is never clipped, and one taller than the whole page is shown whole on a page of its
     * own.
     */
    private fun cut(layout: StaticLayout, avail: Int): IntArray {
        val result = ArrayList<Int>().apply { add(0) }
        var top = 0
        for (i in 0 until layout.lineCount) {
            val bottom = layout.getLineBottom(i)
            // maxOf keeps the limit at least 1 pixel. i > 0 keeps the first line on page 0, and
            // the last-start check prevents an empty page. With 100px of room and 40px lines,
            // bottoms 40, 80, 120 break before the third line.
            if (bottom - top > maxOf(1, avail) && i > 0 && layout.getLineStart(i) != result.last()) {
                result.add(layout.getLineStart(i))
                // The next page is measured from the top of the line that opens it.
                top = layout.getLineTop(i)
            }
        }
        return result.toIntArray()
    }

    private fun show() {
        val end = if (page + 1 < starts.size) starts[page + 1] else text.length
        // Trailing whitespace at a page break is not shown. The offsets in starts are unchanged.
        val shown = text.subSequence(starts[page], end).toString().trimEnd()
        if (body.text.toString() != shown) body.text = shown

        // The spoken form differs from the visible count.
        count.text = "${page + 1} of ${starts.size}"
        count.contentDescription = "Page ${page + 1} of ${starts.size}"
        Ui.enable(prev, page > 0)
        Ui.enable(next, page < starts.size - 1)
    }

    fun turn(by: Int) {
        val to = (page + by).coerceIn(0, starts.size - 1)
        if (to == page) return
        // The anchor moves to the new page's first character, so a later repaging returns here.
        page = to
        anchor = starts[to]
        show()
    }

    /** The page keys turn the page. They do nothing while there is one page or the view is hidden. */
    fun onPageKey(keyCode: Int): Boolean {
        // A hidden view leaves the key to others.
        if (starts.size < 2 || !isShown) return false
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) { turn(1); return true }
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) { turn(-1); return true }
        return false
    }

    private companion object {
        /** Line spacing multiplier. Measuring is done with the same value, so the page fits. */
        const val SPACING = 1.3f
    }
}
