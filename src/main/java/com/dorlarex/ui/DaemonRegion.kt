package com.dorlarex.ui

import android.app.Activity
import android.graphics.Rect
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.View
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.lang.invoke.VarHandle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * the producer half of the region update ring shared with `epdbridge`: the app
 * reports the screen rects whose content changed, and the daemon refreshes only
 * those regions of the panel. when a [sink] is set the rects go to it instead.
 */
class DaemonRegion(
    private val activity: Activity,
    /**
     * whether this activity is the one actually on the glass; only that one
     * may ask for a region update.
     */
    private val inFront: () -> Boolean = { true }
) {

    /**
     * sets the text of [v] to [s] and, when it changed and the view is on the
     * glass, reports the box covering both the old and the new text.
     */
    fun digits(v: TextView, s: String) {
        val old = v.text.toString()
        // Unchanged text causes no relayout and no update request.
        if (old == s) return
        // the box is measured from the old text before it is replaced
        val box = if (active && onGlass(v)) textBox(v, old, s) else null
        // The text is replaced even when nothing is active, so digits works without the ring.
        v.text = s
        if (box != null) request(box)
    }

    /**
     * reports the view's whole on-screen box, widened by [PAD] on every side.
     */
    fun region(v: View) {
        if (!active || !onGlass(v)) return
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        request(Rect(loc[0] - PAD, loc[1] - PAD,
            loc[0] + v.width + PAD, loc[1] + v.height + PAD))
    }

    /**
     * the box a text swap touches: centered in the view's content area, as
     * wide as the wider of the two strings, as tall as the view, plus [PAD].
     */
    private fun textBox(v: TextView, old: String, new: String): Rect {
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        val w = kotlin.math.ceil(
            maxOf(v.paint.measureText(old), v.paint.measureText(new))
        ).toInt()
        val cx = loc[0] + v.paddingLeft +
            (v.width - v.paddingLeft - v.paddingRight) / 2
        return box(cx, w, loc[1], loc[1] + v.height, PAD)
    }

    // A view that is not laid out, is hidden, lacks window focus, or belongs to an activity not in
    // front triggers no request.
    private fun onGlass(v: View) =
        v.isLaidOut && v.isShown && v.hasWindowFocus() && inFront()

    /**
     * hands the screen rect to the sink, or converts it to panel pixels for the
     * current display rotation and queues it in the ring.
     */
    private fun request(screen: Rect) {
        // a sink takes the screen rect directly
        sink?.let { it(screen, WAVE_REGAL); return }
        val r = ring ?: return
        val pw = panel.first
        val ph = panel.second
        val rot = try {
            // If the display or its rotation cannot be read, the rect is treated as already in
            // portrait.
            display?.rotation ?: Surface.ROTATION_0
        } catch (_: Exception) { Surface.ROTATION_0 }
        val pr = toPanel(screen, rot, pw, ph)
        // intersect clips pr to the panel in place. A box that lies wholly off the panel, or clips
        // to nothing, is dropped without touching the ring.
        if (!pr.intersect(0, 0, pw, ph) || pr.isEmpty) return
        try {
            val head = r.getInt(OFF_HEAD)
            put(r, head, pr, WAVE_REGAL, ++seq)
            VarHandle.releaseFence()                 // slot fields before the counter
            // The head is never wrapped and only counts up. put reduces it to a slot, so the head
            // and the slot index are always kept separately.
            r.putInt(OFF_HEAD, head + 1)
        } catch (e: Exception) {
            Log.w(TAG, "update request dropped: ${e.message}")
        }
    }

    private var attached = false
    private var ring: ByteBuffer? = null
    private var seq = 0
    // the panel's size in portrait, read once from the window's maximum bounds
    // (or the display metrics when those are unavailable)
    private val panel: Pair<Int, Int> by lazy {
        val wb = try {
            activity.windowManager.maximumWindowMetrics.bounds
        } catch (_: Exception) { null }
        val pw: Int
        val ph: Int
        if (wb != null && !wb.isEmpty) {
            pw = wb.width(); ph = wb.height()
        } else {
            val dm = activity.resources.displayMetrics
            pw = dm.widthPixels; ph = dm.heightPixels
        }
        // always portrait: `toPanel` applies the live rotation per request
        Pair(minOf(pw, ph), maxOf(pw, ph))
    }
    private val display: Display? by lazy {
        try {
            activity.display
        } catch (_: Exception) {
            null
        }
    }

    val active get() = ring != null || sink != null

    fun attach() {
        if (attached) return
        // This is set before any check, so a missing daemon or a failed mapping is never retried.
        // ring then stays null, and active is false unless a sink is set.
        attached = true
        if (!File(DAEMON).exists()) return
        try {
            val ctx = activity.createDeviceProtectedStorageContext()   // device-protected storage
            val dir = ctx.filesDir
            dir.mkdirs()
            // The mapping stays valid once the file is closed.
            val m = RandomAccessFile(File(dir, "epd_ring"), "rw").use { raf ->
                raf.setLength(RING_BYTES.toLong())
                raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, RING_BYTES.toLong())
            }.order(ByteOrder.LITTLE_ENDIAN)
            // a ring already tagged with the magic is adopted as-is; anything
            // else is cleared and stamped with the magic and version
            if (m.getInt(OFF_MAGIC) != MAGIC) {
                for (i in 0 until RING_BYTES) m.put(i, 0)
                m.putInt(OFF_MAGIC, MAGIC)
                m.putInt(OFF_VERSION, 1)
            }
            // continue seq from the persisted head
            seq = m.getInt(OFF_HEAD)
            ring = m
        } catch (e: Exception) {
            Log.w(TAG, "no update ring, the daemon paints on its own: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BookedUi/region"
        // when set, every request goes here (screen rect and waveform) instead
        // of the ring
        @JvmStatic
        var sink: ((Rect, Int) -> Unit)? = null
        private const val RING_SLOTS = 256
        private const val SLOT_BYTES = 12
        const val OFF_HEAD = 8
        const val OFF_SLOTS = 16                    // first slot
        const val RING_BYTES = OFF_SLOTS + RING_SLOTS * SLOT_BYTES
        private const val DAEMON = "/system/bin/epdbridge"
        private const val OFF_MAGIC = 0
        private const val OFF_VERSION = 4
        private const val MAGIC = 0x52445045   // "EPDR" in little-endian byte order
        /** the fringe added around a measured box for anti-aliased edges */
        const val PAD = 12
        /** the waveform every region request uses */
        const val WAVE_REGAL = 5

        /** a box of width [w] centered on [cx], spanning [top]..[bottom],
         * widened by [pad] on every side. */
        fun box(cx: Int, w: Int, top: Int, bottom: Int, pad: Int): Rect {
            // half the width, rounded up
            val h = (w + 1) / 2
            // With cx 100, w 31 and pad 12, h is 16, giving a left of 72 and a right of 128.
            return Rect(cx - h - pad, top - pad, cx + h + pad, bottom + pad)
        }

        /**
         * where a screen rect lands in the panel's portrait space for the given
         * display rotation.
         */
        fun toPanel(r: Rect, rotation: Int, panelW: Int, panelH: Int): Rect = when (rotation) {
            Surface.ROTATION_90 ->
                Rect(panelW - r.bottom, r.left, panelW - r.top, r.right)
            Surface.ROTATION_180 ->
                Rect(panelW - r.right, panelH - r.bottom, panelW - r.left, panelH - r.top)
            Surface.ROTATION_270 ->
                Rect(r.top, panelH - r.right, r.bottom, panelH - r.left)
            else -> Rect(r)
        }

        fun put(buf: ByteBuffer, head: Int, r: Rect, wave: Int, seq: Int) {
            // The mask relies on the ring having exactly 256 slots. For example, head 257 writes
            // slot 1, at byte 16 + 12 = 28. A head that has overflowed to a negative Int still
            // lands in 0..255, so -1 maps to slot 255.
            val slot = (head and 0xFF) * SLOT_BYTES
            buf.putShort(OFF_SLOTS + slot,
                r.left.coerceAtLeast(0).coerceAtMost(65535).toShort())
            buf.putShort(OFF_SLOTS + slot + 2,
                r.top.coerceAtLeast(0).coerceAtMost(65535).toShort())
            buf.putShort(OFF_SLOTS + slot + 4,
                r.width().coerceAtLeast(1).coerceAtMost(65535).toShort())
            buf.putShort(OFF_SLOTS + slot + 6,
                r.height().coerceAtLeast(1).coerceAtMost(65535).toShort())
            buf.put(OFF_SLOTS + slot + 8, wave.toByte())
            buf.put(OFF_SLOTS + slot + 9, 0.toByte())               // pad, unused
            // Only the low 16 bits of seq are stored, so the stamp repeats every 65536 requests.
            buf.putShort(OFF_SLOTS + slot + 10, seq.toShort())
        }
    }
}
