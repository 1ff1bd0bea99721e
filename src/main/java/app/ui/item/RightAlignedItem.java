/*
 * Shows only the formatted value text, right-aligned at full height, in black when flag bit 0x10
 * is clear and white when it is set.
 */
package app.ui.item;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public final class RightAlignedItem extends ValueItem {

	public final boolean dark;

	public RightAlignedItem(int level, int mode, float left, float top, float width, float height, int flags) {
		super(level, mode, left, top, width, height);
		this.dark = (flags & 0x10) == 0;
	}

	@Override
	public final void draw(Canvas canvas, RectF bounds) {
		drawText(canvas, bounds, dark ? Color.BLACK : Color.WHITE, Paint.Align.RIGHT, false);
	}
}
