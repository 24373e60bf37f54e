/*
 * Draws the fixed grid behind the spectrum equalizer: eleven evenly spaced vertical lines across
 * the rectangle given by the shared EQTouchControl, one horizontal line at its vertical center,
 * and a frequency label under each vertical line. Paints are created lazily from skin colors and
 * dimension resources and then kept, so the setters change what later draws use. The view's
 * background color is applied only through changeBackGroundColor.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SkinManager;

public class SpectrumEQBackGround extends View {

    /**
     * Eleven labels, one per vertical line, from the left edge (index 0) to the right edge (index
     * 10).
     */
    private static final String[] FREQ_STRINGS = { "32", "63", "125", "250",
            "500", "1k", "2k", "4k", "8k", "16k", "32k" };
    private Path xAxisPath;
    private Path yAxisPath;

    private Paint mXAxisPaint = null;
    private Paint mYAxisPaint = null;
    private Paint mTextPaint  = null;
    private float mFreqTextMagin = 0;
    private int mBackGroundColor;

    private EQTouchControl control;

    public SpectrumEQBackGround(Context con) {
        super(con);
        // The rectangle is read from this control on every draw, so the grid follows its current
        // value.
        control = EQTouchControl.getSharedControl(con);
        xAxisPath = new Path();
        yAxisPath = new Path();
        mFreqTextMagin = getResources().getDimension(R.dimen.ONKSpectrumEqMarginBottom);
        // Opaque black, used until setBackColor replaces it.
        mBackGroundColor = Color.argb(0xFF, 0x00, 0x00, 0x00);
    }

    private void drawBackGroundLines(Canvas c) {
        // 背景線を描画する
        RectF rect = control.getValidRect();

        // Y軸
        yAxisPath.reset();
        for (int i = 0; i <= 10; i++) {
            yAxisPath.moveTo(
                    rect.left + (rect.width() / 10) * i,
                    rect.bottom);
            yAxisPath.lineTo(
                    rect.left + (rect.width() / 10) * i,
                    rect.top );
        }
        c.drawPath(yAxisPath, getYAxisPaint());

        xAxisPath.reset();
        xAxisPath.moveTo( rect.left, rect.centerY() );
        xAxisPath.lineTo( rect.right, rect.centerY() );
        c.drawPath( xAxisPath, getXAxisPaint() );

        // 周波数のテキストを描画する
        for (int i = 0; i <= 10 && i < FREQ_STRINGS.length; i++) {
            String freqText = FREQ_STRINGS[i];
            // Centers each label on its line: at x 320, a 40-pixel-wide "250" starts at 300. The
            // baseline sits mFreqTextMagin below the rectangle's bottom.
            float freqPx = ((rect.width() / 10) * i + rect.left) - getTextPaint().measureText(freqText) / 2;
            c.drawText(freqText, freqPx, rect.bottom + mFreqTextMagin,
                    getTextPaint());
        }

    }

    /**
     * Created on first use; setters reach the paint through this getter, so they work even before
     * the first draw.
     */
    private Paint getTextPaint() {
        if (mTextPaint == null) {
            Paint temp = new Paint();
            temp.setColor(SkinManager.getColorFFFFFF());
            temp.setTypeface(Typeface.DEFAULT);
            temp.setTextSize(getResources().getDimension(R.dimen.ONKSpectrumEqFrequenceText));
            temp.setStrokeWidth(getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeFrequenceText));
            temp.setStyle(Paint.Style.FILL);
            temp.setAntiAlias(true);
            mTextPaint = temp;
        }
        return mTextPaint;
    }

    private Paint getXAxisPaint() {
        if (mXAxisPaint == null) {
            Paint temp = new Paint();
            temp.setColor(SkinManager.getColorB3B3B3());
            temp.setStrokeWidth(
                    getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeXAxis));

            temp.setAntiAlias(true);
            temp.setStyle(Paint.Style.STROKE);
            mXAxisPaint = temp;
        }
        return mXAxisPaint;
    }

    private Paint getYAxisPaint() {
        if (mYAxisPaint == null) {
            Paint temp = new Paint();
            temp.setColor(SkinManager.getColor606060());
            temp.setStrokeWidth(
                    getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeYAxis));

            temp.setAntiAlias(true);
            temp.setStyle(Paint.Style.STROKE);
            mYAxisPaint = temp;
        }
        return mYAxisPaint;
    }

    /**
     * Setters change only the cached paint and request no redraw, so a change shows on the next
     * draw.
     */
    public final void setXAxisStrokeWidth(int mXAxisStrokeWidth) {
        getXAxisPaint().setStrokeWidth(mXAxisStrokeWidth);
    }

    public final void setXAxisColor(int mXAxisColor) {
        getXAxisPaint().setColor(mXAxisColor);
    }

    public final void setYAxisStrokeWidth(int mYAxisStrokeWidth) {
        getYAxisPaint().setStrokeWidth(mYAxisStrokeWidth);
    }

    public final void setYAxisColor(int mYAxisColor) {
        getYAxisPaint().setColor(mYAxisColor);
    }

    /**
     * Debug mode applies translucent red (alpha 0x33); otherwise the view gets the color stored by
     * setBackColor, or the default black.
     */
    public void changeBackGroundColor(boolean isDebugOn) {
        if (isDebugOn) {
            this.setBackgroundColor(Color.argb(0x33, 0xFF, 0x00, 0x00));
        }
        else {
            this.setBackgroundColor(mBackGroundColor);
        }
    }

    /**
     * Only stores the color; it appears after the next changeBackGroundColor(false).
     */
    public void setBackColor(int mBackColor) {
        mBackGroundColor = mBackColor;
    }

    public void setTextColor(int mTextColor) {
        getTextPaint().setColor(mTextColor);
    }

    public void setTextSize(float mTextSize) {
        getTextPaint().setTextSize(mTextSize);
    }

    public void setTypeface(Typeface mTypeface) {
        getTextPaint().setTypeface(mTypeface);
    }

    /**
     * A shader on a paint takes precedence over its color, so the vertical lines show the gradient
     * instead.
     */
    public final void setYAxisGradation(LinearGradient gradient) {
        getYAxisPaint().setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackGroundLines(canvas);
    }

}
