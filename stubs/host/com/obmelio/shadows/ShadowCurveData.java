package com.obmelio.shadows;

import com.obmelio.CurveData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native curve record behind {@link CurveData}: the equalizer curve as drawn
 * (one y per pixel from the left margin) and the area it was drawn in, which the player reads
 * as gains in dB (the top of the area is +max boost, its middle 0 dB, its bottom -max boost).
 */
@Implements(CurveData.class)
public class ShadowCurveData {

    /** One curve, kept by handle. */
    public static final class Curve {
        int mLeft;
        int mRight;
        int mTop;
        int mHeight;
        int mMaxBoostDb = 12;
        int mNumData;
        float[] mY = new float[0];

        Curve copy() {
            Curve c = new Curve();
            c.mLeft = mLeft;
            c.mRight = mRight;
            c.mTop = mTop;
            c.mHeight = mHeight;
            c.mMaxBoostDb = mMaxBoostDb;
            c.mNumData = mNumData;
            c.mY = mY.clone();
            return c;
        }

        /**
         * The gain at a frequency: the curve's x axis spans the ten octaves below 32 kHz, as the
         * equalizer screen draws it.
         */
        public float gainDbAt(float hz) {
            int n = Math.min(mNumData, mY.length);
            if (n == 0 || mHeight <= 0) return 0f;
            double x = 1.0 + Math.log(hz / 32000.0) / Math.log(2) / 10.0;
            int i = (int) Math.round(Math.max(0, Math.min(1, x)) * n);
            float y = mY[Math.min(n - 1, i)];
            return (1f - 2f * (y - mTop) / mHeight) * mMaxBoostDb;
        }
    }

    static Curve curve(long context) {
        Curve c = Handles.get(context);
        return c != null ? c : new Curve();
    }

    @Implementation
    protected long jniNewContext() {
        return Handles.put(new Curve());
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected int jniGetMarginLeftPx(long context) {
        return curve(context).mLeft;
    }

    @Implementation
    protected int jniGetNumData(long context) {
        return curve(context).mNumData;
    }

    @Implementation
    protected float[] jniGetYData(long context) {
        return curve(context).mY.clone();
    }

    @Implementation
    protected void jniSetMarginLeftPx(long context, int left) {
        curve(context).mLeft = left;
    }

    @Implementation
    protected void jniSetMarginRightPx(long context, int right) {
        curve(context).mRight = right;
    }

    @Implementation
    protected void jniSetMarginTopPx(long context, int top) {
        curve(context).mTop = top;
    }

    @Implementation
    protected void jniSetMaxBoostdB(long context, int max) {
        curve(context).mMaxBoostDb = max;
    }

    @Implementation
    protected void jniSetNumData(long context, int num) {
        curve(context).mNumData = num;
    }

    @Implementation
    protected void jniSetRectHeightPx(long context, int height) {
        curve(context).mHeight = height;
    }

    @Implementation
    protected void jniSetYData(long context, float[] y_data) {
        curve(context).mY = y_data == null ? new float[0] : y_data.clone();
    }
}
