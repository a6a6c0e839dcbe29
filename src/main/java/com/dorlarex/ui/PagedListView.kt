package com.dorlarex.ui

import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * A list shown as pages of the rows that fit the view's height, turned with the buttons below it
 * or the page keys. Rows are built by [row] from an item and its index in the list, and each is
 * [rowDp] high, grown with the font scale.
 */
class PagedListView<T>(
    ctx: Context,
    rowDp: Float,
    private val row: (T, Int) -> View,
) : LinearLayout(ctx) {
    /** Where setItems leaves the reader: on the item they were reading. */
    enum class Place { KEEP }

    private val rowPx = Ui.dpText(ctx, rowDp)

    private val rows = Ui.vertical(ctx).apply { layoutParams = Ui.fill() }

    private val empty = Ui.text(ctx, "").apply {
        gravity = Gravity.START or Gravity.TOP
        setPadding(Ui.dp(ctx, Ui.MARGIN_DP), Ui.dp(ctx, Ui.MARGIN_DP), Ui.dp(ctx, Ui.MARGIN_DP), 0)
        layoutParams = Ui.fill()
        visibility = GONE
    }

    private val count = Ui.digits(ctx, "", 15f, 500).apply { gravity = Gravity.CENTER }

    private val prev = Ui.button(ctx, "Previous", false, Icon.PREVIOUS, 48f, 15f) { turn(-1) }
    private val next = Ui.button(ctx, "Next", false, Icon.NEXT, 48f, 15f) { turn(1) }

    private val bar = Ui.horizontal(ctx).apply {
        gravity = Gravity.CENTER
        setPadding(Ui.dp(ctx, Ui.MARGIN_DP), Ui.dp(ctx, 4f), Ui.dp(ctx, Ui.MARGIN_DP), Ui.dp(ctx, 4f))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dpText(ctx, 56f))
        visibility = GONE
    }

    /** Hide the buttons when one page holds every item. */
    var hideSinglePage = false

    private var items: List<T> = emptyList()

    /** Rows on one page; 0 until the view has a height. */
    private var perPage = 0

    /** The index of the first item on the page being read, so a new page size keeps the place. */
    private var anchor = 0

    private var page = 0

    private val pageCount get() = if (perPage == 0) 1 else maxOf(1, (items.size + perPage - 1) / perPage)

    init {
        orientation = VERTICAL
        addView(rows)
        addView(empty)
        count.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        count.minWidth = Ui.dp(ctx, 88f)
        count.setPadding(Ui.dp(ctx, 8f), 0, Ui.dp(ctx, 8f), 0)
        bar.addView(prev)
        bar.addView(count)
        bar.addView(next)
        addView(bar)
    }

    /** Shown in place of the rows while there are no items. */
    fun setEmptyText(text: CharSequence) {
        empty.text = text
    }

    fun setItems(list: List<T>, place: Place) {
        // KEEP follows the item that opened the page to wherever it now stands; if it is gone, the
        // same position is kept, within the new list.
        val first = items.getOrNull(anchor)
        val moved = if (place == Place.KEEP && first != null) list.indexOf(first) else -1
        anchor = when {
            moved >= 0 -> moved
            else -> anchor.coerceIn(0, maxOf(0, list.size - 1))
        }
        items = list
        paginate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Deferred as PagedText defers it: paging changes the rows and the bar, which lay out again.
        if (h != oldh) post { paginate() }
    }

    private fun paginate() {
        val height = this.height - paddingTop - paddingBottom
        empty.visibility = if (items.isEmpty()) VISIBLE else GONE
        rows.visibility = if (items.isEmpty()) GONE else VISIBLE
        // Before the view has a height nothing is known to fit, so no rows are built yet.
        if (height <= 0 || items.isEmpty()) {
            perPage = 0
            page = 0
            rows.removeAllViews()
            bar.visibility = GONE
            return
        }
        val fitsAll = items.size * rowPx <= height
        val single = hideSinglePage && fitsAll
        // The bar's height is taken from the room only while it shows.
        perPage = if (single) items.size else maxOf(1, (height - bar.layoutParams.height) / rowPx)
        bar.visibility = if (single) GONE else VISIBLE
        page = anchor / perPage
        show()
    }

    private fun show() {
        rows.removeAllViews()
        val end = minOf(items.size, (page + 1) * perPage)
        for (i in page * perPage until end) {
            rows.addView(row(items[i], i), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowPx))
        }
        // The spoken form differs from the visible count.
        count.text = "${page + 1} of $pageCount"
        count.contentDescription = "Page ${page + 1} of $pageCount"
        Ui.enable(prev, page > 0)
        Ui.enable(next, page < pageCount - 1)
    }

    private fun turn(by: Int) {
        val to = (page + by).coerceIn(0, pageCount - 1)
        if (to == page) return
        page = to
        anchor = to * perPage
        show()
    }

    /** The page keys turn the page. They do nothing while there is one page or the view is hidden. */
    fun onPageKey(keyCode: Int): Boolean {
        if (pageCount < 2 || !isShown) return false
        if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) { turn(1); return true }
        if (keyCode == KeyEvent.KEYCODE_PAGE_UP) { turn(-1); return true }
        return false
    }
}
