/*
 * Holds equalizer-curve drawing parameters (margins, rectangle height, maximum boost and the y
 * values) in a native object created by the constructor; each getter and setter forwards
 * mNativeContext to a native call. Builder collects a y array and a drawing rectangle and copies
 * them into a new CurveData. destroy releases the native object and zeroes the handle, and
 * finalize calls destroy.
 */
package com.obmelio;

import android.graphics.RectF;
import android.support.annotation.NonNull;

public class CurveData {

    public CurveData() {
        mNativeContext = jniNewContext();
    }

    public void destroy() {
        jniDispose(mNativeContext);
        mNativeContext = 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        try {
            destroy();
        } finally {
            super.finalize();
        }
    }

    public int getMarginLeftPx() {
        return jniGetMarginLeftPx(mNativeContext);
    }

    public int getMarginRightPx() {
        return jniGetMarginRightPx(mNativeContext);
    }

    public int getMarginTopPx() {
        return jniGetMarginTopPx(mNativeContext);
    }

    public int getMaxBoostdB() {
        return jniGetMaxBoostdB(mNativeContext);
    }

    public int getNumData() {
        return jniGetNumData(mNativeContext);
    }

    /**
     * Returned as a float although the setter takes an int.
     */
    public float getRectHeightPx() {
        return jniGetRectHeightPx(mNativeContext);
    }

    public float[] getYData() {
        return jniGetYData(mNativeContext);
    }

    public void setMarginLeftPx(int left) {
        jniSetMarginLeftPx(mNativeContext, left);
    }

    public void setMarginRightPx(int right) {
        jniSetMarginRightPx(mNativeContext, right);
    }

    public void setMarginTopPx(int top) {
        jniSetMarginTopPx(mNativeContext, top);
    }

    public void setMaxBoostdB(int max) {
        jniSetMaxBoostdB(mNativeContext, max);
    }

    public void setNumData(int num) {
        jniSetNumData(mNativeContext, num);
    }

    public void setRectHeightPx(int height) {
        jniSetRectHeightPx(mNativeContext, height);
    }

    public void setYData(float[] y_data) {
        jniSetYData(mNativeContext, y_data);
    }

    private native void jniDispose(long context);
    private native int jniGetMarginLeftPx(long context);
    private native int jniGetMarginRightPx(long context);
    private native int jniGetMarginTopPx(long context);
    private native int jniGetMaxBoostdB(long context);
    private native int jniGetNumData(long context);
    private native float jniGetRectHeightPx(long context);
    private native float[] jniGetYData(long context);
    private native long jniNewContext();
    private native void jniSetMarginLeftPx(long context, int left);
    private native void jniSetMarginRightPx(long context, int right);
    private native void jniSetMarginTopPx(long context, int top);
    private native void jniSetMaxBoostdB(long context, int max);
    private native void jniSetNumData(long context, int num);
    private native void jniSetRectHeightPx(long context, int height);
    private native void jniSetYData(long context, float[] y_data);
    protected long mNativeContext = 0L;

    /**
     * Stores references to the array and RectF it receives rather than copies, so changing them
     * before build changes what reaches native code.
     */
    public static class Builder {
        @NonNull
        public CurveData build() throws UnsupportedOperationException {
            if(mYData == null) throw new UnsupportedOperationException("YData is null");
            if(mArea == null) throw new UnsupportedOperationException("EqualizerArea is null");
            RectF area = mArea;
            final CurveData data = new CurveData();
            data.setMaxBoostdB(mMaxBoostDb);
            data.setYData(mYData);
            // The data count always equals the y array length.
            data.setNumData(mYData.length);
            data.setMarginLeftPx((int)area.left);
            // Receives the rectangle's right coordinate as it is, not a distance from a right
            // edge.
            data.setMarginRightPx((int)area.right);
            data.setMarginTopPx((int)area.top);
            data.setRectHeightPx((int)area.height());
            return data;
        }
        @NonNull
        public Builder setEqualizerArea(RectF area) {
            mArea = area;
            return this;
        }
        @NonNull
        public Builder setMaxBoostdB(int max) {
            mMaxBoostDb = max;
            return this;
        }

        @NonNull
        public Builder setYData(float[] y_data) {
            mYData = y_data;
            return this;
        }
        /**
         * Maximum boost used when setMaxBoostdB is never called.
         */
        private int mMaxBoostDb = 12;
        private float[] mYData = null;
        private RectF mArea = null;
    }
}
