/*
 * Draws the view's text on one line, centred both ways, in place of the usual TextView drawing.
 * All instances share one static Paint, so its size and colour are set again from this view on
 * every draw.
 */
package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class BaselineCenterTextView extends TextView {

    private static final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BaselineCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2;
        float y = getHeight() / 2;

        String text = getText().toString();
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setColor(getCurrentTextColor());

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative and descent is positive. With ascent -30 and descent 10, the baseline
        // sits at y+10, which puts the glyph box's middle on y.
        canvas.drawText(text, x - (mTextPaint.measureText(text) / 2), y - ((fm.ascent + fm.descent) / 2), mTextPaint);
    }
}
