/*
 * Draws a circular seek control and turns touches on it into a float progress value. The control
 * has a background arc, a progress arc whose length is progress/max of the sweep angle, and, once
 * a spectrum buffer is supplied, a fan of thin radial-gradient wedges along the progress span
 * whose outer reach and colour follow the buffer values. Touch positions become angles around the
 * view centre, then progress through valuePerDegree. updateProgress clamps the value, notifies the
 * listener and recomputes mProgressSweep and the thumb offsets. onMeasure must run before drawing
 * or building gradients, because every gradient is centred on mArcRect, and setSpectrumImageInfo
 * fills the list that onDraw indexes by degree.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mobeta.android.dslv.R;

import java.util.ArrayList;

import unnamed.nolog;

/**
 * This is a class that functions much like a SeekBar but
 * follows a circle path instead of a straight line.
 */
public class SeekArc extends View {
    private static final String TAG = SeekArc.class
            .getSimpleName();
    private static float EQ_GRADATION_WIDTH = 1;
    /**
     * Colours shared by every radial gradient: the inner stop is transparent and it fades to the
     * arc colour at the arc radius.
     */
    private static int GRADATION_START_COLOR = Color.TRANSPARENT;
    private static int GRADATION_ARC_COLOR = Color.argb(0xff, 0xbe, 0xbe, 0x1e);

    /**
     * Channel endpoints for spectrum colours: a value of 0 gives (190,190,30) and a value of 1
     * gives (255,255,0); 0.5 gives red and green 222, blue 15.
     */
    private static int GRADATION_START_RED = 190;
    private static int GRADATION_START_BLUE = 30;
    private static int GRADATION_END_RED = 255;

    private int mProgressWidth;
    private int mArcWidth;
    private int mArcRadius;
    private int mArcGradationRadius;
    private int mSpectrumGradationRadius;
    /**
     * Extra band beyond the arc radius that still accepts touches when touch-inside is disabled.
     */
    private int mTouchRadiusOutside;
    /**
     * Centre of the view; the origin for touch angles and touch radius.
     */
    private int mTranslateX;
    private int mTranslateY;
    /**
     * Thumb offsets from the arc centre, recomputed whenever the sweep, start or rotation changes.
     */
    private int mThumbXPos;
    private int mThumbYPos;
    /**
     * Touches closer than the first radius or farther than the second are rejected in ignoreTouch.
     */
    private float mTouchIgnoreRadius;
    private float mTouchIgnoreRadiusOutSide;
    /**
     * X at ACTION_DOWN; horizontal travel from here is compared with the touch slop before a drag
     * starts.
     */
    private float mTouchDownX;
    private double mTouchAngle;
    /**
     * Previous move position; 0 in either field means no previous point, and both are reset on up
     * and cancel.
     */
    private float mLastX;
    private float mLastY;
    private float mMax = 100;
    private OnSeekArcChangeListener mOnSeekArcChangeListener;
    private Drawable mThumb;
    private float mProgress = 0;
    private int mStartAngle = 0;
    private int mSweepAngle = 360;
    private int mRotation = 0;
    private boolean mRoundedEdges = false;
    private boolean mTouchInside = true;
    private boolean mClockwise = true;
    /**
     * Degrees of arc covered by the current progress; drives both the drawing and the thumb
     * position.
     */
    private float mProgressSweep = 0;
    private Paint mArcPaint;
    private Paint mProgressPaint;
    private Paint mIgnorePaint;
    private Paint mSpectrumPaintGradient;
    private Paint mSpectrumErasePaintGradient;

    private RectF mArcRect = new RectF();
    /**
     * Gradients drawn one per whole degree along the progress span; it holds the buffer values in
     * reverse order, then four extra entries, then the erase gradient last.
     */
    private ArrayList<RadialGradient> mRadialGradientSpectrum = new ArrayList<>();
    private RadialGradient mRadialGradientSpectrumErase;
    private RectF mGradationArcRect = new RectF();
    private RectF mIgnoreRect = new RectF();
    /**
     * The arc rectangle grown by mSpectrumGradationRadius on every side; wedges reach out to this
     * bound.
     */
    private RectF mEQSpectrumRectFull = new RectF();
    private Path mSpectrumErasePath;
    private GestureDetector gestureDetector;

    /**
     * Sweep of each wedge in degrees; wedges are laid one per degree, so this leaves thin spokes
     * with gaps between them.
     */
    private static float GRADIENT_ANGLE = 0.1f;
    /**
     * Sentinel returned for angles outside the arc; updateProgress drops it without notifying.
     */
    private static float INVALID_PROGRESS_VALUE = -1;

    /**
     * Null until setSpectrumImageInfo runs; selects which drawing branch onDraw takes.
     */
    private float[] mImgBuffer;
    /**
     * Set once a drag wraps across the top and snaps to 0 or max; later updates in the same
     * gesture are ignored until up or cancel.
     */
    private boolean mIsOverEventFlg = false;
    /**
     * True during onDraw and again after each gradient rebuild, so setSpectrumImageInfo rebuilds
     * at most once per completed draw.
     */
    private boolean mIsOnDraw = false;
    /**
     * Set after a gradient rebuild so that setProgress can request a redraw.
     */
    private boolean mIsNeedInvalidate = false;
    private GestureDetector.SimpleOnGestureListener mListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent event) {
            // Marks the touch as down so the next draw uses the selected arc colour.
            mIsTouchDown = true;
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling that ends to the right of where it began reports toRight as false; a
            // leftward one reports true.
            if (e1.getX() < e2.getX()) {
                onFlingInside(false);
            } else {
                onFlingInside(true);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onSingleTapInside();
            return super.onSingleTapUp(event);
        }
    };

    private static int TOUCH_ENABLE_AREA = 15;
    /**
     * Used in onMeasure to centre the arc horizontally on the screen, not on the view.
     */
    private int mScreenWidth;
    private boolean mIsTouchDown;
    private boolean mIsDragging = false;
    private int mScaledTouchSlop;
    private int mArcTop;

    private int mArcDefaultColor;
    private int mArcSelectColor;
    private int mProgressDefaultColor;

    /**
     * Pixel scales for the four extra gradients built by getFirstFiveGradient.
     */
    private int mFirstFiveSpectrum2;
    private int mFirstFiveSpectrum3;
    private int mFirstFiveSpectrum4;
    private int mFirstFiveSpectrum5;

    private final int mAngleOffset = -90;

    /**
     * Given a max value and an anglular weight, calculates and returns the
     * value per degree.
     *
     * @return float
     */
    private float valuePerDegree() {
        // For example, max 100 over a 270 degree sweep gives about 0.37 per degree.
        return mMax / mSweepAngle;
    }

    public SeekArc(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public SeekArc(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The two-argument form supplies the library's style attribute as the default style.
        init(context, attrs, R.attr.seekArcStyle);
    }

    public SeekArc(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Builds one wedge gradient from array[index], scaled by a pixel extent, and uses that extent
     * over mSpectrumGradationRadius to choose the colour. With a value of 0.5, spectrum 40 and
     * gradation radius 80, the extent is 20 px, clipPosition is 0.25, blue is 22 and red is 206.
     * The gradient stays transparent up to gradation1, fades to the arc colour at gradation2 and
     * reaches the computed colour where arc radius plus extent meets the outer radius. It then
     * cuts hard to transparent, because the two magnitude stops share one position.
     */
    private RadialGradient getFirstFiveGradient(float[] array, int index, int spectrum, float viewSize, float gradation1, float gradation2) {
        float spectrumAlpha = array[index] * spectrum;
        float clipPosition = spectrumAlpha / mSpectrumGradationRadius;
        int blueValue = (int) (GRADATION_START_BLUE - (GRADATION_START_BLUE * clipPosition));
        int red = (int) ((GRADATION_END_RED - GRADATION_START_RED) * clipPosition + GRADATION_START_RED);
        int min = Color.argb(0xff, red, red, blueValue);
        float magnitude = (mArcRadius + spectrumAlpha) / viewSize;

        return new RadialGradient(mArcRect.centerX(), mArcRect.centerY(),
                viewSize, new int[] {
                Color.TRANSPARENT, Color.TRANSPARENT, GRADATION_START_COLOR, GRADATION_ARC_COLOR, min, Color.TRANSPARENT, Color.TRANSPARENT
        },
                new float[] { 0f, gradation1, gradation1, gradation2, magnitude, magnitude,1 }, Shader.TileMode.CLAMP);
    }

    /**
     * Convert touch event to angle
     *
     * @param xPos
     *            the x touch coordinates
     * @param yPos
     *            the y touch coordinates
     * @return the touch angle
     */
    private double getTouchDegrees(final float xPos, final float yPos) {
        // Offsets by the view centre. atan2 measures from the +x axis, and adding PI/2 makes
        // straight up read 0, right 90 and left 270. Rotation is subtracted and negatives are
        // wrapped once. The start angle is then subtracted, which can make the result negative
        // again; getProgressForAngle rejects such values.
        final float x = xPos - mTranslateX;
        final float y = yPos - mTranslateY;
        // invert the x-coord if we are rotating anti-clockwise
        final float calculatedXPos = mClockwise ? x : (-x);
        // convert to arc Angle
        double angle = Math
                .toDegrees(Math.atan2(y, calculatedXPos) + (Math.PI / 2)
                        - Math.toRadians(mRotation));
        if (angle < 0) {
            angle += 360;
        }

        angle -= mStartAngle;
        return angle;
    }

    /**
     * Measures the distance from the view centre. Only a touch inside the inner radius also
     * reports onTouchDownInside; one beyond the outer radius is rejected silently.
     */
    private boolean ignoreTouch(float touchX, float touchY, boolean isZero) {
        boolean ignore = false;
        float x = touchX - mTranslateX;
        float y = touchY - mTranslateY;

        float touchRadius = (float) Math.sqrt(((x * x) + (y * y)));

        if(touchRadius < mTouchIgnoreRadius || touchRadius > mTouchIgnoreRadiusOutSide) {
            ignore = true;
            if(touchRadius < mTouchIgnoreRadius && mOnSeekArcChangeListener != null){
                mOnSeekArcChangeListener.onTouchDownInside();
            }
        }

        return ignore;
    }

    /**
     * Loads defaults from resources first, then lets XML attributes override them, then clamps and
     * builds the paints.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        nolog.isLoggingEnabled();

        this.gestureDetector = new GestureDetector(context, mListener);

        final Resources res = getResources();
        final float density = context.getResources().getDisplayMetrics().density;

        int arcColor = res.getColor(R.color.progress_gray);
        mScreenWidth = context.getResources().getDisplayMetrics().widthPixels;

        mProgressWidth = res.getDimensionPixelSize(R.dimen.ONKSeekArcProgressWidth);
        mArcWidth = res.getDimensionPixelSize(R.dimen.ONKSeekArcArcWidth);

        mArcRadius = res.getDimensionPixelSize(R.dimen.ONKSeekArcArcRadius);
        mArcGradationRadius = res.getDimensionPixelSize(R.dimen.ONKSeekArcArcGradationRadius);
        mSpectrumGradationRadius = res.getDimensionPixelSize(R.dimen.ONKSeekArcSpectrumGradationRadius);
        mTouchRadiusOutside = res.getDimensionPixelSize(R.dimen.ONKSeekArcSpectrumGradationTouchRadius);

        mFirstFiveSpectrum2 = res.getDimensionPixelSize(R.dimen.ONKSeekArcFirstFiveMax2);
        mFirstFiveSpectrum3 = res.getDimensionPixelSize(R.dimen.ONKSeekArcFirstFiveMax3);
        mFirstFiveSpectrum4 = res.getDimensionPixelSize(R.dimen.ONKSeekArcFirstFiveMax4);
        mFirstFiveSpectrum5 = res.getDimensionPixelSize(R.dimen.ONKSeekArcFirstFiveMax5);

        mArcTop = res.getDimensionPixelSize(R.dimen.ONKSeekArcTop);

        mArcDefaultColor = res.getColor(R.color.ONKSeekArcDefaultColor);
        mArcSelectColor = res.getColor(R.color.ONKSeekArcSelectColor);
        mProgressDefaultColor = res.getColor(R.color.ONKSeekArcProgressDefaultColor);

        mThumb = res.getDrawable(R.drawable.seek_arc_control_selector);

        if (attrs != null) {
            // Attribute initialization
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.SeekArc, defStyle, 0);

            final Drawable thumb = a.getDrawable(R.styleable.SeekArc_thumb);
            if (thumb != null) {
                mThumb = thumb;
            }
            final int thumbHalfHeight = mThumb.getIntrinsicHeight() / 2;
            final int thumbHalfWidth = mThumb.getIntrinsicWidth() / 2;
            // Centres the thumb bounds on the origin and pads them by 40 px on each side; these
            // bounds are set only when attributes are present.
            mThumb.setBounds(-thumbHalfWidth -40, -thumbHalfHeight -40, thumbHalfWidth +40,
                    thumbHalfHeight +40);

            mMax = a.getFloat(R.styleable.SeekArc_max, mMax);
            mProgress = a.getFloat(R.styleable.SeekArc_progress, mProgress);

            mStartAngle = a.getInt(R.styleable.SeekArc_startAngle, mStartAngle);
            mSweepAngle = a.getInt(R.styleable.SeekArc_sweepAngle, mSweepAngle);
            mRotation = a.getInt(R.styleable.SeekArc_rotation, mRotation);
            mRoundedEdges = a.getBoolean(R.styleable.SeekArc_roundEdges,
                    mRoundedEdges);
            mTouchInside = a
                    .getBoolean(R.styleable.SeekArc_touchInside, mTouchInside);
            mClockwise = a.getBoolean(R.styleable.SeekArc_clockwise,
                    mClockwise);

            arcColor = a.getColor(R.styleable.SeekArc_arcColor, arcColor);

            // The TypedArray must be recycled after its last read.
            a.recycle();
        }


        // Progress is clamped to 0..max.
        mProgress = (mProgress > mMax) ? mMax : mProgress;
        mProgress = (mProgress < 0) ? 0 : mProgress;


        mSweepAngle = (mSweepAngle > 360) ? 360 : mSweepAngle;
        mSweepAngle = (mSweepAngle < 0) ? 0 : mSweepAngle;

        // An out-of-range start angle is reset to 0, not wrapped; 400 becomes 0.
        mStartAngle = (mStartAngle > 360) ? 0 : mStartAngle;
        mStartAngle = (mStartAngle < 0) ? 0 : mStartAngle;

        mArcPaint = new Paint();
        mArcPaint.setColor(arcColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);

        mProgressPaint = new Paint();
        mProgressPaint.setColor(mProgressDefaultColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressWidth);

        mIgnorePaint = new Paint();

        mIgnorePaint.setColor(Color.GRAY);
        mIgnorePaint.setAntiAlias(true);
        mIgnorePaint.setStyle(Paint.Style.FILL);
        mIgnorePaint.setStrokeWidth(12);

        mSpectrumPaintGradient = new Paint();
        mSpectrumPaintGradient.setAntiAlias(true);
        mSpectrumPaintGradient.setStyle(Paint.Style.FILL);
        mSpectrumPaintGradient.setStrokeWidth(EQ_GRADATION_WIDTH);

        mSpectrumErasePaintGradient = new Paint();
        mSpectrumErasePaintGradient.setAntiAlias(true);
        mSpectrumErasePaintGradient.setStyle(Paint.Style.FILL);

        mSpectrumErasePath = new Path();

        mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Round caps are set here on the erase paint too, but setRoundedEdges later changes only
        // the arc and progress paints.
        if (mRoundedEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
            mSpectrumErasePaintGradient.setStrokeCap(Paint.Cap.ROUND);
        }

    }

    /**
     * Normalises radii to the outer radius so the stops fall in 0..1. With arc radius 300,
     * gradation 40 and spectrum 100, the outer radius is 400, the inner stop is 260/400 = 0.65 and
     * the arc stop is 0.75. It is transparent below 0.65, fades to the arc colour at 0.75, then
     * cuts to transparent, so it shows no spectrum band beyond the arc.
     */
    private void initRadialGradient() {
        float eqRadiusSize = mArcRadius + mSpectrumGradationRadius;
        float gradationSize = (mArcRadius - mArcGradationRadius) / eqRadiusSize;
        float arcRadius = mArcRadius / eqRadiusSize;

        mRadialGradientSpectrumErase = new RadialGradient(mArcRect.centerX(), mArcRect.centerY(), eqRadiusSize,
                new int[] {
                        Color.TRANSPARENT, Color.TRANSPARENT, GRADATION_START_COLOR, GRADATION_ARC_COLOR, Color.TRANSPARENT, Color.TRANSPARENT
                }, new float[] {
                 0f, gradationSize, gradationSize, arcRadius, arcRadius,1
        }, Shader.TileMode.CLAMP);
        mSpectrumErasePaintGradient.setShader(mRadialGradientSpectrumErase);
    }

    private void onStartTrackingTouch() {
        // mIsDragging blocks gradient rebuilds in setSpectrumImageInfo and routes ACTION_MOVE
        // straight to updateOnTouch.
        mIsDragging = true;
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onStartTrackingTouch(this);
        }
    }

    private void onStopTrackingTouch() {
        mIsDragging = false;

        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onStopTrackingTouch(this);
        }
    }

    private void onSingleTapInside() {
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onSingleTapInside();
        }
    }

    private void onFlingInside(boolean toRight) {
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onFling(toRight);
        }
    }

    private void onProgressRefresh(final float progress,
                                   final boolean fromUser) {

        updateProgress(progress, fromUser);

    }

    /**
     * Converts the angle to progress. With max 100 and sweep 270, 135 degrees gives 50, while 300
     * degrees gives about 111, above max, and returns the sentinel, as does any negative angle.
     */
    private float getProgressForAngle(final double angle) {
        float touchProgress = (float) (valuePerDegree() * angle);

        if (touchProgress < 0) {
           return INVALID_PROGRESS_VALUE;
        }

        if (touchProgress > mMax) {
            return INVALID_PROGRESS_VALUE;
        }

        return touchProgress;
    }


    /**
     * Get the arcs rotation in degrees
     *
     * @return the rotation in degrees
     */
    public int getArcRotation() {
        return mRotation;
    }

    /**
     * Interface for listening to the progress being changed via touch events or
     * gestures on this SeekArc
     */
    public interface OnSeekArcChangeListener {

        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those that
         * occurred programmatically.
         *
         * @param seekArc  The SeekArc whose progress has changed
         * @param progress The current progress level. This will be in the range
         *                 0..max where max was set by
         *                 {@link SeekArc#setMax(float)}. (The default value for
         *                 max is 100.)
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(SeekArc seekArc, float progress,
                               boolean fromUser);

        /**
         * Notification that the user has started a touch gesture. Clients may want
         * to use this to disable advancing the seekbar.
         *
         * @param seekArc The SeekArc in which the touch gesture began
         */
        void onStartTrackingTouch(SeekArc seekArc);

        /**
         * Notification that the user has finished a touch gesture. Clients may want
         * to use this to re-enable advancing the seekarc.
         *
         * @param seekArc The SeekArc in which the touch gesture began
         */
        void onStopTrackingTouch(SeekArc seekArc);

        /**
         * Reported through onSingleTapInside when the gesture listener sees a single tap.
         */
        void onSingleTapInside();
        void onFling(boolean toRight);
        /**
         * Called from ignoreTouch when a down touch lands inside the inner ignore radius.
         */
        void onTouchDownInside();
    }

    /**
     * Get the arc's degree offset
     *
     * @return the angle in degrees
     */
    public int getStartAngle() {
        return mStartAngle;
    }

    /**
     * Set the arc's degree offset
     *
     * @param angle the angle in degrees
     */
    public void setStartAngle(final int angle) {
        // Unlike init, this neither clamps nor redraws; only the thumb offsets are updated.
        mStartAngle = angle;
        updateThumbPosition();
    }

    /**
     * Get the arc radius including the spectrum gradation
     *
     * @return the outer radius
     */
    public int getArcRadius() {
        // The outer radius, including the spectrum band, not just the arc.
        return mArcRadius + mSpectrumGradationRadius;
    }

    /**
     * Get the full arc's angle
     *
     * @return the angle in degrees
     */
    public int getSweepAngle() {
        return mSweepAngle;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Passes the pressed and other states on to the thumb drawable so a selector thumb can
        // change.
        if (mThumb != null && mThumb.isStateful()) {
            final int[] drawableState = getDrawableState();
            mThumb.setState(drawableState);
        }

        invalidate();
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // Blocks gradient rebuilds while drawing; cleared at the end of the method.
        mIsOnDraw = true;

        // Raises a sweep whose fractional part is below 0.5 to the next whole degree and stores it
        // back: 12.3 becomes 13, while 12.7 and 12.5 stay.
        float va = mProgressSweep;
        int left = Math.round(va);

        if(left < mProgressSweep) {
            va = left + 1f;
            mProgressSweep = va;
        }

        // Anticlockwise mode mirrors everything horizontally about the arc centre.
        if (!mClockwise) {
            canvas.scale(-1, 1, mArcRect.centerX(), mArcRect.centerY());
        }
        // Draw the arcs
        final float eqStartAngle = mStartAngle -90 + mRotation;
        final float eqSweepAngle = mSweepAngle;

        if (mIsTouchDown){
            mArcPaint.setColor(mArcSelectColor);
        }else{
            mArcPaint.setColor(mArcDefaultColor);
        }

        canvas.drawArc(mArcRect, eqStartAngle, eqSweepAngle, false, mArcPaint);
        // Without a spectrum buffer, only the erase gradient is drawn along the progress, as
        // separate spokes.
        if (mImgBuffer == null) {
            initRadialGradient();
            mSpectrumErasePath.reset();
            mSpectrumErasePath.setFillType(Path.FillType.EVEN_ODD);
            mSpectrumErasePath.moveTo(mArcRect.centerX(), mArcRect.centerY());
            // One spoke per whole degree, each 0.1 degree wide. arcTo draws a line from the centre
            // to the arc start, and the following moveTo starts a new subpath. A 45 degree sweep
            // gives 45 spokes.
            for (float angle = eqStartAngle; angle < (eqStartAngle + mProgressSweep); angle++) {
                mSpectrumErasePath.arcTo(mEQSpectrumRectFull, angle, GRADIENT_ANGLE);
                mSpectrumErasePath.moveTo(mArcRect.centerX(), mArcRect.centerY());
            }
            canvas.drawPath(mSpectrumErasePath, mSpectrumErasePaintGradient);
            mSpectrumErasePath.close();

            // The progress arc is drawn over the spokes, rounded to whole degrees.
            canvas.drawArc(mArcRect, eqStartAngle, (Math.round(mProgressSweep)), false, mProgressPaint);
        } else {
            int gradientIdx;
            boolean bIsCover = false;
            int idxBuffer = 0;

            float angle;
            // If the sweep fits in the list, drawing begins at the start angle and uses only the
            // last entries; otherwise the whole list is laid over the final N degrees.
            if(mProgressSweep <= mRadialGradientSpectrum.size()) {
                bIsCover = false;
                gradientIdx = 0;
                idxBuffer = Math.round(eqStartAngle);
            } else {
                bIsCover = true;
                gradientIdx = 0;
                angle = eqStartAngle + mProgressSweep - mRadialGradientSpectrum.size();
                idxBuffer = Math.round(angle);
            }

            int mRadialGradientSpectrumSize = mRadialGradientSpectrum.size();
            // Worked case, list of 105 entries, start -90. A sweep of 30 gives end -60 and
            // endPointer 30, so gradientIdx is 75 and entries 75..104 cover -90..-61, ending with
            // the erase gradient. A sweep of 200 takes the cover branch with idxBuffer 5, so
            // entries 0..104 cover 5..109.
            int endBufferCnt = Math.round(eqStartAngle + mProgressSweep);
            int endPointer;
            if(!bIsCover){
                endPointer = (endBufferCnt - idxBuffer);
                gradientIdx = mRadialGradientSpectrumSize - endPointer;
            }
            // Stops at the end of the list or at the end of the progress, whichever comes first;
            // each wedge is a pie slice because useCenter is true.
            for (int i = 0,j = gradientIdx; (j < mRadialGradientSpectrumSize) && (i + idxBuffer < endBufferCnt); j++, i++) {
                mSpectrumPaintGradient.setShader(mRadialGradientSpectrum.get(j));
                canvas.drawArc(mEQSpectrumRectFull, i + idxBuffer, GRADIENT_ANGLE, true, mSpectrumPaintGradient);
            }
            canvas.drawArc(mArcRect, eqStartAngle, (Math.round(mProgressSweep)), false, mProgressPaint);

            // In the cover case, the degrees between the start and the first wedge are filled with
            // erase spokes; for the 200 degree example, diff is 95 and spokes run from -90 to 4.
            int diff = idxBuffer - (int) eqStartAngle;
            if(diff > 0){
                mSpectrumErasePath.reset();
                mSpectrumErasePath.setFillType(Path.FillType.EVEN_ODD);
                mSpectrumErasePath.moveTo(mArcRect.centerX(), mArcRect.centerY());
                for (angle = eqStartAngle; angle < idxBuffer; angle++) {
                    mSpectrumErasePath.arcTo(mEQSpectrumRectFull, angle, GRADIENT_ANGLE);
                    mSpectrumErasePath.moveTo(mArcRect.centerX(), mArcRect.centerY());
                }
                canvas.drawPath(mSpectrumErasePath, mSpectrumErasePaintGradient);
                mSpectrumErasePath.close();
            }
        }

        canvas.translate(mTranslateX - mThumbXPos, mTranslateY - mThumbYPos);

        mIsOnDraw = false;

    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int min = Math.min(width, height);

        // The arc rectangle is placed at mArcTop and centred on the screen width, whatever the
        // view's own width.
        float top = mArcTop;
        float left = (mScreenWidth / 2) - mArcRadius;

        int arcSize = mArcRadius*2;

        mTranslateX = (int) (width * 0.5f);
        mTranslateY = (int) (height * 0.5f);


        mArcRect.set(left, top, left + arcSize, top + arcSize);
        mGradationArcRect.set(left - mProgressWidth, top - mProgressWidth, left + arcSize + mProgressWidth, top + arcSize + mProgressWidth);
        // Sets the wedge bounds, with the arc rectangle grown on every side by the spectrum
        // radius.
        mEQSpectrumRectFull.set(left - mSpectrumGradationRadius, top - mSpectrumGradationRadius, left + arcSize + mSpectrumGradationRadius, top + arcSize + mSpectrumGradationRadius);

        // Recomputes the thumb offsets as updateThumbPosition does.
        int arcStart = (int) mProgressSweep + mStartAngle + mRotation + 90;
        mThumbXPos = (int) (mArcRadius * Math.cos(Math.toRadians(arcStart)));
        mThumbYPos = (int) (mArcRadius * Math.sin(Math.toRadians(arcStart)));

        // Recomputes the ignore radii, which depend on the arc radius loaded in init.
        setTouchInSide(mTouchInside);

        //ignore area
        float gradationWidth = mArcGradationRadius;
        mIgnoreRect.set(left + gradationWidth, top + gradationWidth, left + arcSize - gradationWidth, top + arcSize - gradationWidth);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean bRet = true;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on ACTION_DOWN means the rest of this gesture is not delivered
                // to this view.
                if(ignoreTouch(event.getX(), event.getY(), true)) return false;

                this.mTouchDownX = event.getX();
                if(getParent() != null){
                    // Stops a scrolling parent from intercepting the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mIsTouchDown = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Scroll to follow the motion event
                if (mIsDragging) {
                    setPressed(true);
                    bRet = updateOnTouch(event);
                } else {
                    // A drag begins only after horizontal travel exceeds the touch slop; vertical
                    // travel alone never starts one.
                    if (Math.abs(event.getX() - mTouchDownX) > mScaledTouchSlop) {
                        if(mThumb != null) {
                            invalidate(mThumb.getBounds());
                        }
                        setPressed(true);

                        onStartTrackingTouch();
                        bRet = updateOnTouch(event);
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                break;
            // Cancel ends any drag, clears the pressed and down state and the wrap lock, and
            // releases the parent.
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    onStopTrackingTouch();
                }
                setPressed(false);
                mIsTouchDown = false;
                invalidate();
                mLastX = 0f;
                mLastY = 0f;
                mIsOverEventFlg = false;
                if(getParent() != null){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    bRet = updateOnTouch(event);
                    onStopTrackingTouch();
                } else {
                    // A tap without a drag is still wrapped in start and stop calls, so the
                    // listener sees a complete track around the single update.
                    onStartTrackingTouch();
                    bRet = updateOnTouch(event);
                    onStopTrackingTouch();
                }
                setPressed(false);
                mLastX = 0f;
                mLastY = 0f;
                mIsOverEventFlg = false;

                if(getParent() != null){
                    getParent().requestDisallowInterceptTouchEvent(false);
                }

                mIsTouchDown = false;
                break;
        }
        return bRet;
    }

    private boolean updateOnTouch(MotionEvent event) {
        // After a wrap snap, the rest of the gesture is ignored.
        if(mIsOverEventFlg) return true;

        setPressed(true);
        mTouchAngle = getTouchDegrees(event.getX(), event.getY());

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The previous point is left of and at or above the centre, and the motion moves right
            // past the centre; this crossing at the top snaps to max instead of jumping to 0. The
            // mirrored case below snaps to 0.
            if(mLastX != 0f && mLastY != 0f && mLastX < event.getX() && event.getX() > mArcRect.centerX() && mLastY <= mArcRect.centerY() && mLastX < mArcRect.centerX()){
                onProgressRefresh(mMax, true);
                mIsOverEventFlg = true;
                return true;
            }else if(mLastX != 0f && mLastY != 0f && mLastX > event.getX() && event.getX() < mArcRect.centerX() && mLastY <= mArcRect.centerY() && mLastX > mArcRect.centerX()){
                onProgressRefresh(0f, true);
                mIsOverEventFlg = true;
                return true;
            }
            // Only move events record the last point; up events use the angle directly.
            mLastX = event.getX();
            mLastY = event.getY();
        }

        // Angles off the arc yield the -1 sentinel, which updateProgress drops.
        onProgressRefresh(getProgressForAngle(mTouchAngle), true);
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Rebuilds the erase gradient once the window has focus, centred on the current arc
        // rectangle.
        initRadialGradient();
    }

    /**
     * Sets the progress of the seek arc.
     *
     * @param progress Sets the progress as a float value.
     */
    public void setProgress(final float progress) {

        // While pressed, outside progress is ignored so it cannot overwrite the user's drag, and
        // any pending redraw is dropped.
        if (isPressed()) {
            mIsNeedInvalidate = false;
        } else {
            // With fromUser false, updateProgress returns false only for the -1 sentinel; any
            // other value already redraws inside it.
            if (!updateProgress(progress, false) && mIsNeedInvalidate){
                invalidate();
                mIsNeedInvalidate = false;
            }
        }

    }

    /**
     * Sets the progress of the seek arc.
     *
     * @param progress    the progress
     * @param fromUser    is the update from a user action
     * @return true if the sweep was updated and a redraw requested
     */
    private boolean updateProgress(final float progress, final boolean fromUser) {
        boolean bRet = false;
        // The sentinel is dropped before the listener is told.
        if(progress == INVALID_PROGRESS_VALUE) return bRet;

        // The listener receives the raw value before clamping; 120 with max 100 is reported as 120
        // and stored as 100.
        if (mOnSeekArcChangeListener != null) {
            mOnSeekArcChangeListener.onProgressChanged(this, progress,
                    fromUser);
        }
        float temp =progress > mMax ? mMax : progress;
        temp = temp < 0 ? 0 : temp;

        mProgress = temp;

        // For example, progress 25 of 100 over a 270 degree sweep gives 67.5 degrees.
        float progressSweep = mProgress / mMax * mSweepAngle;
        // Small changes from touch are skipped to avoid redrawing on every move
        if (Math.abs(mProgressSweep - progressSweep) <= 2f && fromUser) {
            return bRet;
        }
        // For user changes of 2 degrees or less, mProgress is still updated while the sweep and
        // thumb keep their old values.
        mProgressSweep = progressSweep;

        updateThumbPosition();
        invalidate();
        bRet = true;
        return bRet;
    }


    /**
     * Sets the radii inside and outside of which touches are ignored
     *
     * @param isEnabled whether only a small inner area is ignored
     */
    public void setTouchInSide(boolean isEnabled) {
        // With touch-inside on and radius 300, only touches nearer than 75 px are rejected. With
        // it off, and gradation 40 and outside band 60, only the ring from 260 to 360 px is
        // accepted.
        mTouchInside = isEnabled;
        if (mTouchInside) {
            mTouchIgnoreRadius = mArcRadius/4f;
            mTouchIgnoreRadiusOutSide = Float.MAX_VALUE;
        } else {
            mTouchIgnoreRadius = mArcRadius - mArcGradationRadius;
            mTouchIgnoreRadiusOutSide = mArcRadius + mTouchRadiusOutside;
        }
    }

    private void updateThumbPosition() {
        // Truncates the angle to whole degrees before the trigonometry, so the offsets step in
        // whole degrees.
        int thumbAngle = (int) (mStartAngle + mProgressSweep + mRotation + 90);
        mThumbXPos = (int) (mArcRadius * Math.cos(Math.toRadians(thumbAngle)));
        mThumbYPos = (int) (mArcRadius * Math.sin(Math.toRadians(thumbAngle)));
    }


    public void setRoundedEdges(boolean isEnabled) {
        // Only the arc and progress paints change; neither the erase paint nor the drawing is
        // refreshed here.
        mRoundedEdges = isEnabled;
        if (mRoundedEdges) {
            mArcPaint.setStrokeCap(Paint.Cap.ROUND);
            mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        } else {
            mArcPaint.setStrokeCap(Paint.Cap.SQUARE);
            mProgressPaint.setStrokeCap(Paint.Cap.SQUARE);
        }
    }
    public void setArcRotation(int rotation) {
        mRotation = rotation;
        updateThumbPosition();
    }
    public void setClockwise(boolean isClockwise) {
        mClockwise = isClockwise;
    }

    public void setMax(float max) {
        // Neither progress nor sweep is recomputed until the next progress update.
        mMax = max;
    }

    public void setSweepAngle(int angle) {
        // Not clamped as it is in init; mProgressSweep keeps its old value until the next progress
        // update.
        mSweepAngle = angle;
        updateThumbPosition();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        mOnSeekArcChangeListener = l;
    }

    public void setSpectrumImageInfo(float[] imgBuffer) {

        // Builds one gradient per spectrum value (in reverse order), then the
        // first-five gradients and finally the erase gradient.

        mImgBuffer = imgBuffer;

        // The buffer is stored before this check, so onDraw takes the spectrum branch even when
        // the rebuild is skipped.
        if (mIsDragging || mIsOnDraw) return;

        float eqRadiusSize = mArcRadius + mSpectrumGradationRadius;
        float gradationSize = (mArcRadius - mArcGradationRadius) / eqRadiusSize;
        float arcRadius = mArcRadius / eqRadiusSize;

        // Created lazily, so the erase gradient exists even if initRadialGradient has not run.
        if(mRadialGradientSpectrumErase == null) {
            mRadialGradientSpectrumErase = new RadialGradient(mArcRect.centerX(), mArcRect.centerY(), eqRadiusSize,
                    new int[] {
                            Color.TRANSPARENT, Color.TRANSPARENT, GRADATION_START_COLOR, GRADATION_ARC_COLOR, Color.TRANSPARENT, Color.TRANSPARENT
                    }, new float[] {
                    0f, gradationSize, gradationSize, arcRadius, arcRadius,1
            }, Shader.TileMode.CLAMP);
            mSpectrumErasePaintGradient.setShader(mRadialGradientSpectrumErase);
        }

        int length = imgBuffer.length;
        mRadialGradientSpectrum.clear();
        // Iterates in reverse, so imgBuffer[0] lands last among the per-value entries, nearest the
        // progress tip. Values of 0..1 map to colour, and a value of 1 reaches the full spectrum
        // radius, a stop of 1.0.
        for (int i = 1; i <= length; i++) {

            float spectrumAlpha = imgBuffer[length - i];
            float spectrumPadding = (mSpectrumGradationRadius * spectrumAlpha);
            int blueValue = (int) (GRADATION_START_BLUE - (GRADATION_START_BLUE * spectrumAlpha));
            int red = (int) ((GRADATION_END_RED - GRADATION_START_RED) * spectrumAlpha + GRADATION_START_RED);
            int min = Color.argb(0xff, red, red, blueValue);
            float magnitude = (mArcRadius + spectrumPadding) / eqRadiusSize;
            RadialGradient radialGradientSpectrum = new RadialGradient(mArcRect.centerX(), mArcRect.centerY(), eqRadiusSize,
                    new int[] {
                            Color.TRANSPARENT,Color.TRANSPARENT, GRADATION_START_COLOR, GRADATION_ARC_COLOR, min, Color.TRANSPARENT,Color.TRANSPARENT
                    },
                    new float[] { 0f, gradationSize, gradationSize, arcRadius, magnitude, magnitude,1 }, Shader.TileMode.CLAMP);


            mRadialGradientSpectrum.add(radialGradientSpectrum);

        }
        // Integer division happens before Math.round; a buffer of 100 gives indexes 30, 20, 10 and
        // 0. An empty buffer fails at index 0.
        mRadialGradientSpectrum.add(getFirstFiveGradient(imgBuffer, Math.round(imgBuffer.length * 3 / 10), mFirstFiveSpectrum5, eqRadiusSize, gradationSize, arcRadius));
        mRadialGradientSpectrum.add(getFirstFiveGradient(imgBuffer, Math.round(imgBuffer.length * 2 / 10), mFirstFiveSpectrum4, eqRadiusSize, gradationSize, arcRadius));
        mRadialGradientSpectrum.add(getFirstFiveGradient(imgBuffer, Math.round(imgBuffer.length * 1 / 10), mFirstFiveSpectrum3, eqRadiusSize, gradationSize, arcRadius));
        mRadialGradientSpectrum.add(getFirstFiveGradient(imgBuffer, 0, mFirstFiveSpectrum2, eqRadiusSize, gradationSize, arcRadius));

        // The erase gradient goes last, so it is always the wedge at the progress tip.
        mRadialGradientSpectrum.add(mRadialGradientSpectrumErase);
        // Blocks further rebuilds until a draw completes, and asks setProgress for a redraw.
        mIsOnDraw = true;
        mIsNeedInvalidate = true;
    }
}
