/*
 * Builds the app's views in code from a fixed set of dp and sp sizes, three shared typefaces and
 * Palette colours. Size helpers turn dp into pixels by truncating, and dpText also grows a height
 * with the user's font scale but never shrinks it. The text, drawable and layout-param builders
 * are combined inside button and iconButton, which both set contentDescription and keep at least a
 * TAP_DP touch area. The layout params returned here are LinearLayout params, so these views
 * expect a LinearLayout parent. insetForSystemBars is set once on a screen root and keeps
 * re-padding it as insets change.
 */
package com.dorlarex.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

/**
 * Shared size specs, typefaces and view-building helpers. Colours come from
 * Palette.
 */

// --- Core specs (dp / sp) ---------------------------------------------------
object Ui {
	const val HEADER_DP = 56f      // header bar
	const val TITLE_SP = 24f
	const val BODY_SP = 17f
	const val SMALL_SP = 15f
	const val MARGIN_DP = 20f
	const val ACTION_DP = 64f      // primary action bar
	const val TABS_DP = 64f        // selection bar
	const val TAP_DP = 48f

	/**
	 * Created once, when Ui is first used, and shared by every text view built here; face chooses
	 * among these three.
	 */
	val REGULAR: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)
	val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
	val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)

	/**
	 * The result is truncated toward zero: at density 2.75, 1.5dp gives 4.125 and becomes 4 px. A
	 * small value can become 0 on a low-density screen, which is why some callers wrap it in
	 * max(1, ...).
	 */
	fun dp(ctx: Context, v: Float): Int =
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

	fun dpf(ctx: Context, v: Float): Float =
		TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

	/**
	 * Floored at 1, so a reduced system font size never shrinks layouts while a larger one grows
	 * them.
	 */
	fun fontScale(ctx: Context): Float = max(1f, ctx.resources.configuration.fontScale)

	/**
	 * For example, 52dp at font scale 1.3 becomes 67.6dp before conversion, so a button's height
	 * grows with its enlarged label.
	 */
	fun dpText(ctx: Context, v: Float): Int = dp(ctx, v * fontScale(ctx))

	/**
	 * Weights follow the usual numeric scale: 700 and above is bold, 500 to 699 is medium (600
	 * gives MEDIUM), and anything lower is regular.
	 */
	fun face(weight: Int): Typeface = when {
		weight >= 700 -> BOLD
		weight >= 500 -> MEDIUM
		else -> REGULAR
	}

	/** Plain text view with our defaults rather than system defaults. */
	fun text(
		ctx: Context, s: CharSequence, sizeSp: Float = BODY_SP,
		weight: Int = 400, color: Int = Palette.INK,
	) = TextView(ctx).apply {
		text = s
		setTextColor(color)
		setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
		typeface = face(weight)
		// Removing font padding and centring vertically keeps the text aligned inside fixed-height
		// rows.
		includeFontPadding = false
		gravity = Gravity.CENTER_VERTICAL
	}

	/** Text with tabular figures, so every digit keeps the same width. */
	fun digits(
		ctx: Context, s: CharSequence, sizeSp: Float,
		weight: Int = 400, color: Int = Palette.INK,
	) = text(ctx, s, sizeSp, weight, color).apply { fontFeatureSettings = "tnum" }

	/** Rounded rectangle with an optional stroke. */
	fun rounded(
		ctx: Context, fill: Int, stroke: Int? = null, radiusDp: Float = 10f, strokeDp: Float = 1.5f,
	) = GradientDrawable().apply {
		shape = GradientDrawable.RECTANGLE
		cornerRadius = dpf(ctx, radiusDp)
		setColor(fill)
		// The stroke width is floored at one pixel, so a thin border still draws on low-density
		// screens.
		if (stroke != null) setStroke(max(1, dp(ctx, strokeDp)), stroke)
	}

	/** Thin full-width rule so cards and tiles read without heavy borders. */
	fun hairline(ctx: Context) = View(ctx).apply {
		setBackgroundColor(Palette.HAIRLINE)
		layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, max(1, dp(ctx, 1f)))
	}

	fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

	fun horizontal(ctx: Context) = LinearLayout(ctx).apply {
		orientation = LinearLayout.HORIZONTAL
		gravity = Gravity.CENTER_VERTICAL
	}

	fun matchWrap() = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
	)

	/**
	 * A width of 0 lets the weight alone split a horizontal row; fill does the same for height in
	 * a vertical column.
	 */
	fun weighted(weight: Float = 1f) = LinearLayout.LayoutParams(
		0, ViewGroup.LayoutParams.WRAP_CONTENT, weight,
	)

	fun fill(weight: Float = 1f) = LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, 0, weight,
	)

	/** A framed button with optional icon + label, tappable with TalkBack
	 *  contentDescription. `filled` switches to an ink fill for the primary
	 *  action. Minimum-height floor so it never collapses below the tap target. */
	fun button(
		ctx: Context,
		label: String,
		filled: Boolean = false,
		icon: Icon? = null,
		heightDp: Float = 52f,
		labelSp: Float = 16f,
		enabled: Boolean = true,
		onClick: () -> Unit,
	): LinearLayout {
		val fg = if (enabled) Palette.INK else Palette.DISABLED
		// Only an enabled filled button inverts to paper on ink. A disabled filled button falls
		// back to the outlined look in the disabled colour.
		val fgOnFill = if (filled && enabled) Palette.PAPER else fg
		val view = horizontal(ctx).apply {
			gravity = Gravity.CENTER
			setPadding(dp(ctx, 14f), 0, dp(ctx, 14f), 0)
			minimumHeight = dp(ctx, Ui.TAP_DP)
			// With zero width and weight 1, sibling buttons share a row equally. The height
			// follows the font scale, and minimumHeight keeps it at least TAP_DP.
			layoutParams = LinearLayout.LayoutParams(0, dpText(ctx, heightDp), 1f)
			background = rounded(
				ctx, fill = if (filled && enabled) Palette.INK else Palette.PAPER,
				stroke = if (filled && enabled) null else fg, radiusDp = 12f,
			)
			isClickable = enabled
			isEnabled = enabled
			isFocusable = enabled
			isSelected = filled
			contentDescription = label
			// A disabled button gets no listener at all, so its onClick can never fire.
			if (enabled) setOnClickListener { onClick() }
		}
		if (icon != null) {
			// The icon size comes from labelSp read as dp and is not font-scaled, so a 16 label
			// gives a 20dp icon.
			val iconSize = Ui.dp(ctx, labelSp * 1.25f)
			val iconView = ImageView(ctx).apply {
				setImageDrawable(IconDrawable(icon, iconSize, fgOnFill))
				layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
					// The gap is added only beside a label, so an icon-only button stays centred.
					if (label.isNotEmpty()) rightMargin = Ui.dp(ctx, 8f)
				}
			}
			view.addView(iconView)
		}
		if (label.isNotEmpty()) {
			view.addView(text(ctx, label, labelSp, 500, fgOnFill).apply {
				maxLines = 2
				gravity = Gravity.CENTER
			})
		}
		return view
	}

	/** An icon-only control, `description` rides as the contentDescription so it
	 *  stays tappable and speakable. */
	fun iconButton(
		ctx: Context,
		icon: Icon,
		description: String,
		sizeDp: Float = 23f,
		onClick: () -> Unit,
	) = ImageView(ctx).apply {
		setImageDrawable(IconDrawable(icon, Ui.dp(ctx, sizeDp), Palette.INK))
		// CENTER draws the icon unscaled in the middle of the 48dp square, so the touch area is
		// larger than the visible glyph.
		scaleType = ImageView.ScaleType.CENTER
		layoutParams = LinearLayout.LayoutParams(Ui.dp(ctx, Ui.TAP_DP), Ui.dp(ctx, Ui.TAP_DP))
		isClickable = true
		isFocusable = true
		contentDescription = description
		setOnClickListener { onClick() }
	}

	/** Turns a paging button on or off. */
	fun enable(b: View, on: Boolean) {
		b.isEnabled = on
		b.isClickable = on
		// One colour serves the outline and the direct children's text and icons, so a disabled
		// button greys as a whole.
		val border = if (on) Palette.INK else Palette.DISABLED
		b.background = rounded(b.context, Palette.PAPER, border, 12f)
		(b as? ViewGroup)?.let { g ->
			for (i in 0 until g.childCount) {
				when (val child = g.getChildAt(i)) {
					is TextView -> child.setTextColor(border)
					is ImageView -> (child.drawable as? IconDrawable)?.recolor(border)
				}
			}
		}
	}

	/** Pads a root so nothing draws under system bars or the keyboard. */
	fun insetForSystemBars(root: View) {
		root.setOnApplyWindowInsetsListener { v, insets ->
			val bars = insets.getInsets(
				WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
			)
			val keyboard = insets.getInsets(WindowInsets.Type.ime())
			// Taking the larger bottom value rather than the sum pads the bottom once, by enough
			// for whichever is taller.
			v.setPadding(bars.left, bars.top, bars.right, max(bars.bottom, keyboard.bottom))
			// The insets are returned unconsumed, so child views can still read them.
			insets
		}
		// Asks for a fresh dispatch, so the listener also runs when the root is already attached
		// and insets were delivered earlier.
		root.requestApplyInsets()
	}
}
