/*
 * Computes cubic Bezier control points for a list of points in native code and samples the curve
 * at integer x positions into a float array. generateBezieCurve fills the two control-point
 * arrays, which getBezierCurveYdata then reads segment by segment together with the points. The
 * native context is created in the constructor and released only in finalize.
 */
package com.obmelio;

import android.graphics.PointF;

public class BezierCurve {

    public BezierCurve() {
        mNativeContext = jniNewContext();
    }

    /**
     * Both control arrays need at least points.length slots; each gets a fresh PointF, which the
     * native calculation fills and the adjustment pass then modifies. A null points array leaves
     * the control arrays untouched.
     */
    public void generateBezieCurve(PointF[] points, PointF[] first_control_points,
                                   PointF[] second_control_points){
        if(points == null) return;
        int point_num = points.length;
        for(int i = 0; i < point_num; ++i){
            first_control_points[i] = new PointF();
            second_control_points[i] = new PointF();
        }
        jniCalcControlPoints(mNativeContext, points, first_control_points, second_control_points,
                point_num);
        jniAdjustControlPoints(mNativeContext, points, first_control_points, second_control_points,
                point_num);
    }

    /**
     * Segment i uses points i and i+1 with control points i, so the control arrays need
     * points.length - 1 entries. Each integer x from first_x to last_x is computed once and
     * written at offset x - first_x. Example: points at x 0, 10 and 20 with first_x 0 and last_x
     * 15: the first segment covers x 0..10 and the second x 11..15, giving offsets 0..15.
     */
    public void getBezierCurveYdata(PointF[] points, PointF[] first_control_points,
                                    PointF[] second_control_points, int first_x, int last_x,
                                    int num_data, float[] y_data){
        int point_num = points.length;
        if(num_data > y_data.length){
            num_data = y_data.length;
        }
        int x = first_x;
        int output_index = 0;
        for(int i = 0; i < point_num - 1; i++){
            PointF point1 = points[i];
            PointF point2 = points[i + 1];
            PointF control_point1 = first_control_points[i];
            PointF control_point2 = second_control_points[i];
            // x carries over from the previous segment
            for(; x <= point2.x && x <= last_x; x++){
                // The native call returns the next output index, which is fed back on the
                // following step.
                output_index = (int) jniCalcYData(point1.x, point1.y, point2.x, point2.y,
                        control_point1.x, control_point1.y, control_point2.x, control_point2.y, x,
                        output_index, y_data, x - first_x);
            }
        }
    }

    private static native void jniAdjustControlPoints(long context, PointF[] points,
                                                      PointF[] first_control_points,
                                                      PointF[] second_control_points, int point_num);
    private static native float jniBisectionSearch(float x1, float y1, float x2, float y2,
                                                   int offset, int x);
    private static native void jniCalcControlPoints(long context, PointF[] points,
                                                    PointF[] first_control_points,
                                                    PointF[] second_control_points, int point_num);
    private static native float jniCalcYData(float x1, float y1, float x2, float y2, float cx1,
                                             float cy1, float cx2, float cy2, int x,
                                             int output_index, float[] y_data, int offset);
    private native void jniDispose(long context);
    private native long jniNewContext();

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
        try {
            jniDispose(mNativeContext);
        } finally {
            super.finalize();
        }
    }

    private long mNativeContext = 0L;
}
