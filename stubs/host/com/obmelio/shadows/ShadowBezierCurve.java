package com.obmelio.shadows;

import android.graphics.PointF;

import com.obmelio.BezierCurve;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native curve maths behind {@link BezierCurve}: the control points of a smooth
 * cubic Bezier spline through the equalizer's points (first and second derivatives continuous at
 * each point, no curvature at both ends), kept a function of x, and the curve's y at each x.
 */
@Implements(BezierCurve.class)
public class ShadowBezierCurve {

    @Implementation
    protected long jniNewContext() {
        return Handles.put(new Object());
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    /** Segment i runs from points[i] to points[i + 1] with first[i] and second[i]. */
    @Implementation
    protected static void jniCalcControlPoints(long context, PointF[] points, PointF[] first,
                                               PointF[] second, int point_num) {
        int n = point_num - 1;
        if (n < 1) return;
        if (n == 1) {
            first[0].set((2 * points[0].x + points[1].x) / 3, (2 * points[0].y + points[1].y) / 3);
            second[0].set(2 * first[0].x - points[0].x, 2 * first[0].y - points[0].y);
            return;
        }
        float[] xs = firstControlPoints(points, n, true);
        float[] ys = firstControlPoints(points, n, false);
        for (int i = 0; i < n; i++) {
            first[i].set(xs[i], ys[i]);
            if (i < n - 1) {
                second[i].set(2 * points[i + 1].x - xs[i + 1], 2 * points[i + 1].y - ys[i + 1]);
            } else {
                second[i].set((points[n].x + xs[n - 1]) / 2, (points[n].y + ys[n - 1]) / 2);
            }
        }
    }

    /** Solves the tridiagonal system of the first control points for one coordinate. */
    private static float[] firstControlPoints(PointF[] p, int n, boolean isX) {
        double[] rhs = new double[n];
        for (int i = 0; i < n; i++) {
            double a = isX ? p[i].x : p[i].y;
            double b = isX ? p[i + 1].x : p[i + 1].y;
            rhs[i] = i == 0 ? a + 2 * b : i == n - 1 ? (8 * a + b) / 2 : 4 * a + 2 * b;
        }
        double[] x = new double[n];
        double[] tmp = new double[n];
        double b = 2;
        x[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) {
            tmp[i] = 1 / b;
            b = (i < n - 1 ? 4 : 3.5) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        for (int i = 1; i < n; i++) {
            x[n - i - 1] -= tmp[n - i] * x[n - i];
        }
        float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = (float) x[i];
        return out;
    }

    /**
     * Keeps each segment's control points between its two points in x, in order, so that the
     * curve has one y for each x.
     */
    @Implementation
    protected static void jniAdjustControlPoints(long context, PointF[] points, PointF[] first,
                                                 PointF[] second, int point_num) {
        for (int i = 0; i < point_num - 1; i++) {
            float x0 = points[i].x;
            float x1 = points[i + 1].x;
            first[i].x = Math.max(x0, Math.min(x1, first[i].x));
            second[i].x = Math.max(first[i].x, Math.min(x1, second[i].x));
        }
    }

    /**
     * Writes the segment's y at x into y_data[offset] (an offset outside the array is skipped)
     * and returns the next output index.
     */
    @Implementation
    protected static float jniCalcYData(float x1, float y1, float x2, float y2, float cx1,
                                        float cy1, float cx2, float cy2, int x,
                                        int output_index, float[] y_data, int offset) {
        float y = y2;
        if (x2 > x1) {
            // x(t) only grows on [0, 1], so bisection finds the t of this x.
            double lo = 0;
            double hi = 1;
            for (int i = 0; i < 40; i++) {
                double t = (lo + hi) / 2;
                if (cubic(x1, cx1, cx2, x2, t) < x) lo = t; else hi = t;
            }
            y = (float) cubic(y1, cy1, cy2, y2, (lo + hi) / 2);
        }
        if (offset >= 0 && offset < y_data.length) y_data[offset] = y;
        return output_index + 1;
    }

    private static double cubic(double p0, double p1, double p2, double p3, double t) {
        double u = 1 - t;
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }
}
