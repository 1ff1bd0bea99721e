/*
 * Draws each ValueItem by mapping its fractional position and size into the image bounds that
 * ItemViewFragment.updateWidgets supplies, then calling the item's own draw.
 */
package com.mivofen.dalitouch.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.item.ValueItem;

import java.util.List;

/**
 * A simple custom view that draws any {@link ValueItem}s belonging to the current panel.
 */
public class WidgetView extends View {
    public List<ValueItem> widgets = null;
    public RectF bounds = null;
    public final RectF scratchRect = new RectF(0, 0, 0, 0);

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width;
        float height;

        if (widgets == null || bounds == null) {
            return;
        }

        width = bounds.width();
        height = bounds.height();
        // Empty bounds, such as before layout, skip drawing.
        if (!(width > 0 && height > 0)) return;

        for (ValueItem item : widgets) {
            // Example: bounds left 50 and width 400, with posX 0.25 and width 0.5, give left 150
            // and right 350. One scratchRect is reused for every item, so onDraw allocates
            // nothing.
            scratchRect.left = scratchRect.right = bounds.left + (item.posX * width);
            scratchRect.top = scratchRect.bottom = bounds.top + (item.posY * height);
            scratchRect.right = scratchRect.left + (item.width * width);
            scratchRect.bottom = scratchRect.top + (item.height * height);
            item.draw(canvas, scratchRect);
        }
    }

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
