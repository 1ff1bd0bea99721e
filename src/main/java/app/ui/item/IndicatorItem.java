/*
 * Draws a marker that slides along a vertical or horizontal track to show a level from 0 to 65535,
 * with optional value text next to it or on it. The constructor decodes shape, background and text
 * bits from flags and sets up the shape paint. The draw method then places a marker rect along the
 * track, paints the shape and moves the rect to where the text goes. The static baseSize is
 * computed once, from screen metrics that the superclass constructor sets.
 */
package app.ui.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;

import com.mivofen.dalitouch.MainActivity;

import java.util.Locale;

public final class IndicatorItem extends ValueItem {

	public final Paint shapePaint;
	public static float baseSize = 0;

	private static final int SHAPE_FILL_RECT = 0;
	private static final int SHAPE_ROUND_RECT = 1;
	private static final int SHAPE_FILL_CIRCLE = 2;
	private static final int SHAPE_CIRCLE = 3;
	private static final int SHAPE_LINE = 4;
	private static final int SHAPE_MIRA = 5;

	public final boolean vertical;
	public final boolean lightBackground;
	public final boolean showText;
	public final int shape;

	public IndicatorItem(int level, int mode, float left, float top, float width, float height, boolean vertical, int flags) {
		super(level, mode, left, top, width, height);

		this.shapePaint = new Paint();
		this.vertical = vertical;
		// Bits 1-3 hold the shape, a clear 0x10 bit means light background, and 0x20 turns on
		// text; e.g. flags 0x2A gives shape 5 (mira), light background and text.
		this.shape = (flags >>> 1) & 0x7;
		this.lightBackground = (flags & 0x10) == 0;
		this.showText = (flags & 0x20) != 0;

		if (shape == SHAPE_FILL_RECT || shape == SHAPE_FILL_CIRCLE) {
			this.shapePaint.setStyle(Paint.Style.FILL);
			// A light background gets dark grey at 90% alpha, and a dark background gets white at
			// 90% alpha.
			this.shapePaint.setColor(lightBackground ?
										     argbOf(0.1, 0.9) : argbOf(1, 0.9));
		} else {
			this.shapePaint.setStyle(Paint.Style.STROKE);
			// Outline shapes use a 2 dp stroke, converted to pixels for the display density.
			this.shapePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
																	 MainActivity.getInstance().getResources().getDisplayMetrics()));
			this.shapePaint.setColor(lightBackground ? argbOf(0.1, 1.0) : argbOf(1, 1));
		}

		// This runs after super() has set pixelsPerCm and screenSizeCm, so it gives one
		// centimetre, or less on screens under 10 cm; e.g. a 6 cm screen gives 0.6 cm.
		if (baseSize == 0) baseSize = pixelsPerCm * Math.min(1, screenSizeCm / 10);
	}

	@Override
	public final void draw(Canvas canvas, RectF bounds) {
		float mod;
		RectF rect = new RectF(bounds);

		final float relativeLevel = value / 65535f;
		if (vertical) {
			// The marker is never longer than half the track, so mod differs from baseSize only on
			// short tracks.
			mod = Math.min(baseSize, rect.height() * 0.5f);
			// Level 1 sits at the top and 0 at the bottom; e.g. height 200, baseSize 60 and level
			// 0.5 move the top down by 70.
			rect.top += (rect.height() - mod) * (1 - relativeLevel);
			rect.bottom = rect.top + mod;
		} else {
			mod = Math.min(baseSize, rect.width() * 0.5f);
			rect.left += (rect.width() - mod) * relativeLevel;
			rect.right = rect.left + mod;
		}

		switch (shape) {
			case SHAPE_FILL_RECT:
			case SHAPE_ROUND_RECT:
				float cornerRadius = baseSize * 0.2f;
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, shapePaint);
				break;
			case SHAPE_FILL_CIRCLE:
			case SHAPE_CIRCLE:
				// The radius comes from the whole bounds, not from the marker rect.
				float circleRadius = Math.min(bounds.width(), bounds.height()) * 0.5f;
				canvas.drawCircle(rect.centerX(), rect.centerY(), circleRadius, shapePaint);
				break;
			case SHAPE_LINE:
				if (vertical) {
					// The text rect moves half its height toward the middle of the track, so it
					// stays inside the bounds.
					canvas.drawLine(bounds.left, rect.centerY(), bounds.right, rect.centerY(), shapePaint);
					// 0-50% = up, 50-100% = down
					rect.offset(0, (float) (relativeLevel >= 0.5 ? 0.5 * rect.height() : -0.5 * rect.height()));
				} else {
					canvas.drawLine(rect.centerX(), bounds.top, rect.centerX(), bounds.bottom, shapePaint);
					// 0-50% = right, 50-100% = left
					rect.offset(relativeLevel <= 0.5f ?
										(float) (0.5 * rect.width() + 0.5 * textMargin)
										: (float) (-0.5 * rect.width() - 0.5 * textMargin), 0);
				}
				break;
			case SHAPE_MIRA:
				// The circle has a quarter of the smaller bounds side as its radius, and the lines
				// run from the bounds edges to the circle.
				float radius = Math.min(bounds.width(), bounds.height()) * 0.25f;
				canvas.drawCircle(rect.centerX(), rect.centerY(), radius, shapePaint);
				if (vertical) {
					float mitte = rect.centerY();
					canvas.drawLine(bounds.left, mitte, rect.centerX() - radius, mitte, shapePaint);
					canvas.drawLine(rect.centerX() + radius, mitte, bounds.right, mitte, shapePaint);
					rect.offset(0, (float) (relativeLevel >= 0.5 ? radius + 0.5 * rect.height() : -radius - 0.5 * rect.height()));
				} else {
					float mitte = rect.centerX();
					canvas.drawLine(mitte, bounds.top, mitte, rect.centerY() - radius, shapePaint);
					canvas.drawLine(mitte, rect.centerY() + radius, mitte, bounds.bottom, shapePaint);
					rect.offset(relativeLevel <= 0.5f ?
										(float) (radius * 1.25 + 0.5 * rect.width()) :
										(float) (-radius * 1.25 - 0.5 * rect.width()), 0);
				}
				break;
		}

		if (mod == baseSize && showText) {
			// when the size has not been adjusted, draw value text "over" the shape
			final boolean isFilled = shape == SHAPE_FILL_RECT || shape == SHAPE_FILL_CIRCLE;
			// Filled shapes on a light background are dark grey, so they get white text; outlines
			// on a light background get black text.
			final boolean darkText = (isFilled != lightBackground);
			drawText(canvas, rect, darkText ? Color.BLACK : Color.WHITE, Paint.Align.CENTER, true);
		}
	}

	// build an argb color from one grey level and the alpha
	public static int argbOf(double g, double a) {
		// Each channel is rounded to 0..255, and the grey fills red, green and blue; e.g.
		// argbOf(0.1, 0.9) gives 0xE61A1A1A.
		final int grey = (int) (g * 255.0 + 0.5);
		final int alpha = (int) (a * 255.0 + 0.5);
		return grey | (grey << 16 | alpha << 24 | grey << 8);
	}

	@SuppressWarnings("StringConcatenationMissingWhitespace")
	@Override
	public String toString() {
		return String.format(Locale.US, "%s\n -- %s\n" + "- dim   : pos = (%.2f |\u00a0%.2f), size = %.2f x\u00a0%.2f\n" + " - value : %s",
							 IndicatorItem.class.getSimpleName(), vertical ? "vertical" : "horizontal", posX * 100, posY * 100,
							 width * 100, height * 100,
							 valueText);
	}
}
