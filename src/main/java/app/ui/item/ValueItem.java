package app.ui.item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.mivofen.dalitouch.MainActivity;
import com.mivofen.dalitouch.R;

import java.util.Locale;

/**
 * Base for items that show one value in the range 0..65535. Paints and screen metrics are static
 * and shared by all items.
 */
public abstract class ValueItem {

	public final String valueText;
	public final String maxText;
	public final int value;

	public final float posX;
	public final float posY;
	public final float width;
	public final float height;
	public final int format;
	public final Paint textPaint;
	public RectF lastBounds = null;
	public final PointF textPosition = new PointF(0, 0);

	public static float pixelsPerCm = 0;
	public static float screenSizeCm = 0;
	public static float textMargin = 0;
	public static final Paint fillPaint = new Paint();
	public static final Paint outlinePaint = new Paint();
	static {
		fillPaint.setStyle(Paint.Style.FILL);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setStyle(Paint.Style.STROKE);
	}

	public void draw(Canvas canvas, RectF bounds) {
		canvas.drawRect(bounds, fillPaint);
		canvas.drawRect(bounds, outlinePaint);
	}

	/**
	 * The cached text size and position are recomputed only when bounds, color or alignment
	 * change. Changing adjustFont alone keeps the old size.
	 */
	public final void drawText(Canvas canvas, RectF bounds, int color, Paint.Align alignment, boolean adjustFont) {
		// only recalculate text position
		// if the rect or color/alignment has changed

		if (!bounds.equals(lastBounds) ||
				textPaint.getColor() != color ||
				textPaint.getTextAlign() != alignment) {

			textPaint.setColor(color);
			textPaint.setTextAlign(alignment);
			// Start at the full rect height; the fit below may shrink it.
			textPaint.setTextSize(bounds.height());
			// Copied so later changes to the caller's rect do not alter the cache key.
			lastBounds = new RectF(bounds);

			switch (alignment) {
				case LEFT:
					textPosition.x = bounds.left;
					break;
				case CENTER:
					textPosition.x = (bounds.left + bounds.right) * 0.5f;
					break;
				case RIGHT:
					textPosition.x = bounds.right;
					break;
			}
			if (adjustFont) {
				final float maxTextWidth = bounds.width() - textMargin;
				if (textPaint.measureText(maxText) > maxTextWidth && maxText.length() >= 1) {
					// assuming that the max text is the longest possible one
					// we make a starting guess how many average-sized (height) characters can be displayed
					float min_size = maxTextWidth * 0.5f / maxText.length();
					float max_size = maxTextWidth;

					// using the binary-search method, adjust the font size to fit into the bounds
					while (max_size - min_size > 1) {
						float tmp = (max_size + min_size) / 2;
						textPaint.setTextSize(tmp);
						if (textPaint.measureText(maxText) < maxTextWidth) {
							min_size = tmp;
						} else {
							max_size = tmp;
						}
					}
					// min_size is the largest size tried that measured narrower than the target,
					// or else the starting guess.
					textPaint.setTextSize(min_size);
				}
			}
			// ascent is negative, so this puts the glyphs' vertical middle on the rect's center.
			textPosition.y = bounds.top + bounds.height() * 0.5f - 0.5f * (textPaint.descent() + textPaint.ascent());
		}

		canvas.drawText(valueText, textPosition.x, textPosition.y, textPaint);
	}

	public ValueItem(int level, int mode, float left, float top, float width, float height) {
		this.posX = left;
		this.posY = top;
		this.width = width;
		this.height = height;
		this.format = mode;
		// Clamp to 0..65535, e.g. -5 becomes 0 and 70000 becomes 65535.
		this.value = level < 0 ? 0 : level > 65535 ? 65535 : level;
		this.valueText = formatValue(value);
		// Full-scale text, used by drawText as the widest string to fit.
		this.maxText = formatValue(65535);

		this.textPaint = new Paint();
		Context context = MainActivity.getInstance();

		// this is done on the very first time we get here
		if (pixelsPerCm == 0 && context != null) {
			Resources res = context.getResources();
			DisplayMetrics dm = res.getDisplayMetrics();

			// if Android reports the DPI as 0, fall back to a fixed value
			pixelsPerCm = Math.min(dm.xdpi, dm.ydpi) / 2.54f;
			if (pixelsPerCm == 0) pixelsPerCm = 50;

			// note: we use the smallest screen dimension in height and width as reference
			screenSizeCm = Math.min(dm.widthPixels, dm.heightPixels) / pixelsPerCm;
			textMargin = pixelsPerCm * 0.1f;

			fillPaint.setColor(res.getColor(R.color.item_bg));
		}

		this.textPaint.setColor(Color.BLACK);
		this.textPaint.setStyle(Paint.Style.FILL);
		this.textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public final String formatValue(int rawValue) {
		float valuePercentage = rawValue / 65535f;
		switch (format) {
			default:
				return String.valueOf(rawValue);
			case 1:
				return rawValue != 0 ? "on" : "off";
			case 2:
				return String.valueOf(Math.round(valuePercentage * 100));
			case 3:
				return String.valueOf(Math.round(valuePercentage * 5000));
			case 4:
				return String.valueOf(Math.round(valuePercentage * 5000) + 2000);
			case 5:
				// Full scale 65535 gives 100.0, zero gives -20.0.
				return String.format(Locale.US, "%.1f", valuePercentage * 120 - 20);
			case 6:
			case 7:
				// format value as two two-digit fields separated by a colon
				int min = rawValue / 60;
				int sec = rawValue % 60;
				return String.format(Locale.US, "%02d:%02d", min, sec);
			case 8:
				// scale the raw value to seconds and format as hours:minutes:seconds
				final double conv = 1.3183642328526741;
				// Full scale 65535 gives 86399 s, shown as "23:59:59".
				int total = (int) Math.round(rawValue * conv);
				int h = total / 3600;
				int m = (total / 60) % 60;
				int s = total % 60;
				return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
							 "%s\n" + " - dim   : pos = (%.2f |\u00a0%.2f), size = %.2f x\u00a0%.2f\n" + " - value : %s",
							 this.getClass().getSimpleName(), posX * 100f, posY * 100f, width * 100f, height * 100f, valueText);
	}
}
