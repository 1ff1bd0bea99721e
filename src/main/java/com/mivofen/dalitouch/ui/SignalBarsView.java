/*
 * Draws five bars of rising height and a right-aligned text for a signal level. A bar is filled
 * when the level is above that bar's threshold. onSizeChanged derives the bar and text geometry
 * from the view size and text size, and onDraw uses those fields.
 */
package com.mivofen.dalitouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import logging.AppLog;

public class SignalBarsView extends View {
    /**
     * Thresholds rise from left to right. Example: a level of -70 is above -90 and -79 only, so
     * the first two bars are filled.
     */
    public final int[] levelThresholds = {-90, -79, -67, -53, -42};
    public int signalLevel = 0;
    public String levelText = "0";

    public final Paint signalPaint = new Paint();
    public final Paint backgroundPaint;
    public final Paint textPaint;

    public float barWidth;
    public float barHeight;
    public float textPadding;
    public float gap;

    public SignalBarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        signalPaint.setColor(Color.BLACK);
        signalPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xffa0a0a0);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // Using scaledDensity makes the 12-unit text follow the user's font scale.
        float scale = getResources().getDisplayMetrics().scaledDensity;
        // Copies signalPaint, so the text starts black like the bars.
        textPaint = new Paint(signalPaint);
        textPaint.setTextSize(12.0f * scale);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * No redraw is requested here, so the new colors appear on the next draw. Passing true gives
     * black.
     */
    public final void setDarkTheme(boolean active) {
        signalPaint.setColor(active ? Color.BLACK : Color.WHITE);
        textPaint.setColor(active ? Color.BLACK : Color.WHITE);
    }

    public final void setSignalLevel(int level) {
        if (level > 0) {
            // Positive levels never change signalLevel. They only show "+++" and are logged when
            // AppLog.level is at least 4; otherwise they are ignored without a redraw.
            if (AppLog.level < 4) return;
            levelText = "+++";
            AppLog.log(4, "got signal level > 0: " + level);
        }
        else if (level > -100) {
            signalLevel = level;
            levelText = String.valueOf(level);
        }
        else {
            signalLevel = level;
            levelText = "---";
        }

        postInvalidate();
    }

    @Override
    @SuppressLint("CanvasSize")
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int i;
        Paint bg;
        float left;
        float top;

        for (i = 0; i < 5; i++) {
            left = gap + i * barWidth;
            // Bar i starts (4-i) bar heights down and spans (i+1) bar heights, so every bar ends
            // at 5*barHeight and the tallest bar is on the right.
            top = (4 - i) * barHeight;
            bg = (signalLevel > levelThresholds[i]) ? signalPaint : backgroundPaint;
            // The gap shifts each bar right and is also taken off its right edge, leaving barWidth
            // - gap filled.
            canvas.drawRect(left, top, left + barWidth - gap, top + (i + 1) * barHeight, bg);
        }
        // The text is right-aligned to the canvas edge, with its baseline textPadding above the
        // bottom.
        canvas.drawText(levelText, canvas.getWidth(), canvas.getHeight() - textPadding, textPaint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: h=100 and text size 36 give padding 7.2 and barHeight (100-7.2-43.2)/5 = 9.92.
        // w=100 gives barWidth 20 and gap 4.
        textPadding = textPaint.getTextSize() / 5.0f;
        barWidth = w / 5.0f;
        barHeight = (h - textPadding - 1.2f * textPaint.getTextSize()) / 5.0f;
        gap = barWidth / 5.0f;
    }
}
