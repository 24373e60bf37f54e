/*
 * Draws an equalizer editor: a bar spectrum of the playing audio, a Bezier EQ curve through
 * draggable control points, and a cursor with a frequency and gain readout. Control points, the
 * valid drawing rect, the cursor and the edit and mode flags all live in the shared
 * EQTouchControl; presets are loaded and saved through the shared EQSettingManager. A
 * single-thread scheduler runs two fixed-rate jobs. Every 100 ms it reads a new spectrum snapshot,
 * publishes it through an AtomicReference and posts invalidate to the handler's thread. Every 200
 * ms it posts updateEQ, which pushes the curve to the equalizer only after the curve has changed.
 * onDraw paints the spectrum, then the curve, then the cursor; a layout change recomputes the
 * valid rect and rebuilds the gradient shaders.
 */
package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.widget.RelativeLayout;

import com.obmelio.MusicPlayer;
import com.obmelio.SpectrumReader;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SkinManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.nolog;

/**
 * Child views are the ControlPoint views that the touch-control listener adds and removes;
 * everything else is painted directly in onDraw.
 */
public class SpectrumEQControl extends RelativeLayout {
    private static final String TAG = "SpectrumEQControl";

    /**
     * Shared instance obtained per context. Every geometric value used here (valid rect, point
     * list, cursor centre) is read from it at draw time rather than cached.
     */
    private EQTouchControl _eqTouchControl;
    /**
     * Playback position in pixels, compared against each bar's right edge in drawSpectrum; any
     * negative value draws every bar with the normal spectrum paint.
     */
    private int mProgress = -1;

    private boolean mIsSpectrumEnabled = true;//flag for showing the spectrum

    private Paint mEqualizerCurvePaint;//for show bezier lines
    private int mEqualizerCurveEnableColor;//mEqualizerCurvePaint if equalize on
    private int mEqualizerCurveDisableColor;//mEqualizerCurvePaint if equalize off
    private Paint mEqualizerBgPaint;
    private Paint mEqualizerDisabledBgPaint;
    private Paint mSpectrumPaint;
    private Paint mSpectrumPaintByProgress;

    /**
     * When set, bars grow up from validRect.bottom, and the gradient factories start their
     * gradient this many pixels above the height they are given.
     */
    private int mSpectrumMaxHeight = -1;//max height of the spectrum, -1 for the full valid rect

    /**
     * The four factories are kept so onLayoutChanged can rebuild each shader at the new height. A
     * non-null curve background factory is also what switches on the filled area under the curve.
     */
    private ShapeDrawable.ShaderFactory mEqualizerCurveBgShaderFactory;
    private ShapeDrawable.ShaderFactory mEqualizerCurveDiabledBgShaderFactory;
    private ShapeDrawable.ShaderFactory mSpectrumLineShaderFactory;
    private ShapeDrawable.ShaderFactory mSpectrumLineMinimumShaderFactory;

    private MusicPlayer mPlayer = null;

    private onSpectrumEQControlListener m_listener = null;

    private float mStrokeDragCursor = 0;//thickness of stroke cursors
    private float mStrokeFrequency = 0;//thickness of stroke for cursor text
    private float mTextSizeFrequency = 0;//size text for show frequency
    private float mStrokeBezier = 0;//thickness of-> stroke Bezier lines
    private float mStrokeSpectrum = 0;//thickness of-> stroke Spectrum
    private float mSpectrumLineSpace = 0;//space between the spectrum lines
    private Paint m_paint_draw_line_vertical;//for vertical line in touch point
    private Paint m_paint_draw_line_horizontal;//for horizontal line in touch point
    private Paint m_paint_draw_text_hz;//for show frequency hz before vertical line in touch point
    private Paint m_paint_draw_text_db;//for show frequency db after vertical line in touch point

    private Path m_path_bezier;      // Path for Bezier
    private Path m_path_cursor;      // Path for cursor lines

    private SpectrumReader m_spectrum_reader;
    /**
     * Hand-off between the scheduler thread, which builds a new FftImage each tick and swaps it in
     * whole, and onDraw on the UI side, which only reads the latest reference.
     */
    private AtomicReference<FftImage> m_fft_image_ref = new AtomicReference<>();
    /**
     * Bound to the looper of the thread that constructs the view; both timer jobs use it to run
     * view work back on that thread.
     */
    private Handler m_handler = new Handler();
    /**
     * Starts false, so the listener is first called only when a snapshot reports clipping.
     */
    private boolean m_is_cliped = false;    //clipping state last reported to the listener

    /**
     * One worker thread, so the spectrum job and the curve job never run at the same time.
     */
    private ScheduledThreadPoolExecutor m_scheduler;
    private ScheduledFuture<?> m_get_spectrum_future;  //update spectrum
    private ScheduledFuture<?> m_update_eq_curve_future;  //update EQ curve

    /**
     * Id of the last curve applied by updateEQ. An unchanged id makes updateEQ return without
     * touching the equalizer.
     */
    private long m_last_curve_id = 0;


    /**
     * One spectrum snapshot. drawSpectrum maps each value so 1.0 is the top of the area and 0.0
     * the bottom. isClipped is whatever getSpectrum returned for this read.
     */
    private class FftImage {
        public float[] imgBuffer;

        public boolean isClipped;
    }

    /**
     * Called from onDraw, on the drawing thread, each time the clipping state of the newest
     * snapshot differs from the last one reported.
     */
    public interface onSpectrumEQControlListener {
        void onBackGroundColorChanged(boolean isClipped);

    }


    /**
     * Constructor
     */
    public SpectrumEQControl(Context activityContext) {
        // Stroke and text sizes come from dimension resources; the cursor paints below are built
        // from them and can be replaced later by the setCursur* methods.
        super(activityContext);

        mStrokeDragCursor = getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeCursor);
        mStrokeFrequency = getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeFrequenceText);
        mTextSizeFrequency = getResources().getDimension(R.dimen.ONKSpectrumEqText);
        mStrokeBezier = getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeBezier);
        mStrokeSpectrum = getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeSpectrum);
        mSpectrumLineSpace = getResources().getDimension(R.dimen.ONKSpectrumEqLineStrokeSpectrum);


        // A background drawable, even a fully transparent one, makes the layout call onDraw, which
        // is where all of this view's content is painted.
        setBackgroundColor(Color.argb(0, 0, 0, 0));

        _eqTouchControl = EQTouchControl.getSharedControl(activityContext);
        // An initial rect so sizes can be computed before layout; the first layout with a change
        // passes the real rect through setup.
        _eqTouchControl.setValidRect(new RectF(0, 0, 300, 300));

        m_paint_draw_line_vertical = new Paint();
        m_paint_draw_line_vertical.setStrokeWidth(mStrokeDragCursor);
        m_paint_draw_line_vertical.setTypeface(Typeface.DEFAULT);
        m_paint_draw_line_vertical.setColor(SkinManager.getColorFFFFFF());
        m_paint_draw_line_vertical.setStyle(Paint.Style.STROKE);

        m_paint_draw_line_horizontal = new Paint();
        m_paint_draw_line_horizontal.setStrokeWidth(mStrokeDragCursor);
        m_paint_draw_line_horizontal.setTypeface(Typeface.DEFAULT);
        m_paint_draw_line_horizontal.setColor(SkinManager.getColorFFFFFF());
        m_paint_draw_line_horizontal.setStyle(Paint.Style.STROKE);

        m_paint_draw_text_hz = new Paint();
        m_paint_draw_text_hz.setStrokeWidth(mStrokeFrequency);
        m_paint_draw_text_hz.setTypeface(Typeface.DEFAULT);
        m_paint_draw_text_hz.setTextSize(mTextSizeFrequency);
        m_paint_draw_text_hz.setColor(SkinManager.getColorFFFFFF());
        m_paint_draw_text_hz.setStyle(Paint.Style.FILL);

        m_paint_draw_text_db = new Paint();
        m_paint_draw_text_db.setStrokeWidth(mStrokeFrequency);
        m_paint_draw_text_db.setTypeface(Typeface.DEFAULT);
        m_paint_draw_text_db.setTextSize(mTextSizeFrequency);
        m_paint_draw_text_db.setColor(SkinManager.getColorFFFFFF());
        m_paint_draw_text_db.setStyle(Paint.Style.FILL);


        m_path_bezier = new Path();
        m_path_cursor = new Path();

        // The first image has a null buffer, so onDraw sees a non-null image but drawSpectrum
        // paints no bars until the first timer tick.
        m_fft_image_ref.set(new FftImage());

        m_last_curve_id = 0;

        // Touches on this layout are routed to the shared touch control, which moves points and
        // the cursor and then asks for a redraw through notifyInvalidate.
        setOnTouchListener(_eqTouchControl.makeTouchListener());
        setMotionEventSplittingEnabled(false); // prohibit multi-touch

        MusicPlayer player = MusicPlayer.getSharedPlayer();
        // Reads the shared player until setMusicPlayer supplies another one.
        m_spectrum_reader = new SpectrumReader(player);

        // Keeps the child views in step with the touch control's point list and forwards its
        // redraw requests.
        _eqTouchControl.setOnEQTouchControlPointChangeListener(makeEQTouchControlPointChangeListener());

        // Priority 3 is below Thread.NORM_PRIORITY (5), so spectrum polling runs behind
        // normal-priority threads such as the UI thread.
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thr = new Thread(r);
                thr.setPriority(3);

                return thr;
            }
        };
        m_scheduler = new ScheduledThreadPoolExecutor(1, threadFactory);

        // Lets child control-point views and the cursor text draw past the layout's bounds and
        // padding.
        this.setClipChildren(false);
        this.setClipToPadding(false);
    }

    /**
     * Attach listener for onSpectrumEQControlListener
     *
     * @param listener
     */
    public void setOnSpectrumEQControlListener(onSpectrumEQControlListener listener) {
        m_listener = listener;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Every preset operation in this class goes through this singleton, so state such as the
     * current index is shared with other users of the manager.
     */
    private EQSettingManager getEqSettingManager() {
        return EQSettingManager.getSharedManager();
    }

    /**
     * get current EQSetting from the current settings EQTouchControl
     *
     * @return
     */
    @Nullable
    private EQSetting getCurrentEQSettingFromEQTouchControl() {
        // Refills the manager's current setting from the live touch points and valid rect. Returns
        // null when the manager has no current setting.
        EQSetting eqSetting = getEqSettingManager().getCurrentEqSetting();

        if (eqSetting != null) {
            return eqSetting.initWithControlPoints(
                    _eqTouchControl.getTouchPointList(),
                    _eqTouchControl.getValidRect());
        }

        return eqSetting;
    }

    public void setSpectrumLineSpace(float strokeSpace) {
        // Rounded to whole pixels with a floor of 1, so the bar pitch is never zero. For example,
        // 0.3 rounds to 0 and becomes 1, while 2.4 becomes 2.
        mSpectrumLineSpace = Math.max(Math.round(strokeSpace), 1);
    }

    public void setSpectrumLineWidth(float strokeWidth) {
        // Same rounding and floor as the spacing. The width is read when the spectrum paint is
        // first created and at each timer tick for the bar count.
        mStrokeSpectrum = Math.max(Math.round(strokeWidth), 1);
    }

    /**
     * set spectrum max height
     *
     * @param height
     */
    public void setSpectrumMaxHeight(int height) {
        mSpectrumMaxHeight = height;
    }


    public final void setControlPointImageDrwable(int drawableResourceId) {
        _eqTouchControl.setControlPointImageDrwable(drawableResourceId);
    }


    public final void setControlPointBackgroundDrwable(int drawableResourceId) {
        _eqTouchControl.setControlPointBackgroundDrawable(drawableResourceId);
    }


    /**
     * Created lazily with the stroke width current at first use. Anti-aliasing is off so the
     * rectangle bars keep hard pixel edges. Default FILL style fills the bar rectangles.
     */
    private Paint getSpectrumPaint() {
        if (mSpectrumPaint == null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(mStrokeSpectrum);
            paint.setColor(SkinManager.getColorFFFFFF());
            paint.setAntiAlias(false);
            mSpectrumPaint = paint;
        }

        return mSpectrumPaint;
    }

    /**
     * Paint for the bars whose right edge lies at or left of mProgress; set up like the normal
     * spectrum paint.
     */
    private Paint getSpectrumPaintForMinimum() {
        if (mSpectrumPaintByProgress == null) {
            Paint paint = new Paint();
            paint.setStrokeWidth(mStrokeSpectrum);
            paint.setColor(SkinManager.getColorFFFFFF());
            paint.setAntiAlias(false);
            mSpectrumPaintByProgress = paint;
        }

        return mSpectrumPaintByProgress;
    }

    private Paint getEqualizerCurveBgPaint() {
        if (mEqualizerBgPaint == null) {
            mEqualizerBgPaint = new Paint();
        }

        return mEqualizerBgPaint;
    }

    private Paint getEqualizerCurveDisabledBgPaint() {
        if (mEqualizerDisabledBgPaint == null) {
            mEqualizerDisabledBgPaint = new Paint();
        }

        return mEqualizerDisabledBgPaint;
    }

    /**
     * Runs on the scheduler thread. The bar count is floor(width / (barWidth + space)); for
     * example, a width of 300 with a bar width of 2 and a space of 1 gives 100 bars. The reader
     * fills the array in its decibel output mode and returns the clipping flag. A new image is
     * built each tick, so the one onDraw holds is never written to again.
     */
    private void procGetSpectrumTimer() {

        float[] fft_data;
        FftImage image = new FftImage();

        fft_data = new float[(int) Math.floor(
                _eqTouchControl.getValidRect().width() / (mStrokeSpectrum + mSpectrumLineSpace))];

        image.isClipped = m_spectrum_reader.getSpectrum(SpectrumReader.kOutputTypeDecibel, fft_data);

        image.imgBuffer = fft_data;

        m_fft_image_ref.set(image);

    }

    /**
     * Runs on the handler's thread. It uses the player set by setMusicPlayer, or else the shared
     * one. It does nothing while equalizer mode is off; m_last_curve_id is not updated then, so a
     * curve edited while off is applied on the first tick after the mode is turned on.
     */
    private void updateEQ() {
        MusicPlayer player = mPlayer;

        if (player == null) {
            player = MusicPlayer.getSharedPlayer();
        }

        if (!player.getEqualizerMode()) {
            return;
        }

        long curve_id = _eqTouchControl.getEQCurve();

        // Applies the curve only when its id differs from the last one applied. Without this check
        // the equalizer would be reapplied every 200 ms even when nothing moved.
        if (m_last_curve_id != curve_id) {
            m_last_curve_id = curve_id;
        } else {
            return;
        }

        EQSettingManager eqManager = getEqSettingManager();
        EQSetting current_eq = eqManager.getCurrentEqSetting();
        if (current_eq == null) {
            return;
        }
        // A missing offset gain or EQ type falls back to 0 before the curve is handed to the
        // manager.
        Float offset_gain = current_eq.getOffsetGain();
        if (offset_gain == null) {
            offset_gain = 0f;
        }

        Integer eq_type = current_eq.getEqType();
        if (eq_type == null) {
            eq_type = 0;
        }

        eqManager.applyEqFromCurveData(_eqTouchControl.getCurrentEqCurve(), eq_type, offset_gain);
    }

    /**
     * Each segment runs from a point to the next one, using the first point's cp1 and cp2 as its
     * two Bezier handles. With fewer than two points both paths stay empty.
     */
    private void drawBezierLine(Canvas canvas) {
        PointF from_loc;
        PointF to_loc;
        PointF from_cp1;
        PointF from_cp2;
        Paint bezier_paint;

        m_path_bezier.reset();

        bezier_paint = getEqualizerCurvePaint();

        // The curve color follows equalizer mode, not edit mode. Both colors default to skin
        // colors when the paint is first created.
        boolean is_enabled = getEqualizerMode();
        if (is_enabled) {
            bezier_paint.setColor(mEqualizerCurveEnableColor);
        } else {
            bezier_paint.setColor(mEqualizerCurveDisableColor);
        }

        List<ControlPoint> touch_point_list = _eqTouchControl.getTouchPointList();

        int count = touch_point_list.size();

        for (int i = 0; i < count - 1; i++) {
            ControlPoint fromPoint = touch_point_list.get(i);
            ControlPoint toPoint = touch_point_list.get(i + 1);

            from_loc = fromPoint.getLocation();
            to_loc = toPoint.getLocation();
            from_cp1 = fromPoint.getCp1();
            from_cp2 = fromPoint.getCp2();

            m_path_bezier.moveTo(from_loc.x, from_loc.y);
            m_path_bezier.cubicTo(from_cp1.x, from_cp1.y, from_cp2.x, from_cp2.y, to_loc.x, to_loc.y);
        }

        canvas.drawPath(m_path_bezier, bezier_paint);

        // The filled area is drawn only after setEqualizerCurveBackground has been called. Each
        // segment becomes its own region, closed straight down to the bottom of the valid rect.
        // The default FILL style of the background paints closes each region implicitly.
        if (isEqualizerCurveBgEnabled()) {
            // The bottom edge is top + height with both parts truncated to int; for example, 20.6
            // + 200.7 gives 20 + 200 = 220.
            int bottom = (int) _eqTouchControl.getValidRect().top + (int) _eqTouchControl
                    .getValidRect().height();
            Path bgPath = new Path();
            for (int i = 0; i < count - 1; i++) {
                ControlPoint fromPoint = touch_point_list.get(i);
                ControlPoint toPoint = touch_point_list.get(i + 1);

                from_loc = fromPoint.getLocation();
                to_loc = toPoint.getLocation();
                from_cp1 = fromPoint.getCp1();
                from_cp2 = fromPoint.getCp2();

                bgPath.moveTo(from_loc.x, from_loc.y);
                bgPath.cubicTo(from_cp1.x, from_cp1.y, from_cp2.x, from_cp2.y, to_loc.x, to_loc.y);
                bgPath.lineTo(to_loc.x, bottom);
                bgPath.lineTo(from_loc.x, bottom);
            }

            if (is_enabled) {
                canvas.drawPath(bgPath, getEqualizerCurveBgPaint());
            } else {
                canvas.drawPath(bgPath, getEqualizerCurveDisabledBgPaint());
            }
        }
    }

    /**
     * Bars start at validRect.left with a pitch of bar width plus space. With a max height set,
     * top moves down to bottom - max and height becomes max, so top + height is always
     * validRect.bottom.
     */
    private void drawSpectrum(Canvas canvas) {
        int i;
        int length;
        float[] fft_image;
        float x;
        float d, d1;
        float height;
        float top;

        RectF validRect = _eqTouchControl.getValidRect();

        int left = (int) validRect.left;
        FftImage image = m_fft_image_ref.get();
        if (image == null) {
            return;
        }

        fft_image = image.imgBuffer;

        height = mSpectrumMaxHeight == -1
                ? validRect.height()
                : mSpectrumMaxHeight;

        top = mSpectrumMaxHeight == -1
                ? validRect.top
                : validRect.bottom - mSpectrumMaxHeight;

        if (fft_image != null) {
            length = fft_image.length;

            Path pathRg1 = new Path();   //progressed spectrum
            Path pathRg2 = new Path();   //not progressed spectrum

            d1 = mStrokeSpectrum + mSpectrumLineSpace;
            for (i = 0; i < length; i++) {
                d = fft_image[i];
                x = left + i * d1;

                //1.0 maps to top, 0.0 maps to top + height
                float yTo = top + (1.0f - d) * height;

                if (mProgress < 0) {
                    // Each bar is a full-height rectangle (clockwise) plus the empty part above
                    // yTo (counter-clockwise). Under the path's default winding fill the opposite
                    // directions cancel, leaving only yTo down to the bottom filled.
                    pathRg2.addRect(x, top, x + mStrokeSpectrum, validRect.bottom, Path.Direction.CW);
                    pathRg2.addRect(x, top, x + mStrokeSpectrum, yTo, Path.Direction.CCW);
                } else {
                    // A bar counts as played only when its whole width is left of the progress.
                    // For example, with left 10, pitch 3, bar width 2 and progress 20: bar 2 spans
                    // 16 to 18 and is played, while bar 3 spans 19 to 21 and is not.
                    if (mProgress >= x + mStrokeSpectrum) {
                        pathRg1.addRect(x, top, x + mStrokeSpectrum, validRect.bottom, Path.Direction.CW);
                        pathRg1.addRect(x, top, x + mStrokeSpectrum, yTo, Path.Direction.CCW);
                    } else {
                        pathRg2.addRect(x, top, x + mStrokeSpectrum, validRect.bottom, Path.Direction.CW);
                        pathRg2.addRect(x, top, x + mStrokeSpectrum, yTo, Path.Direction.CCW);
                    }
                }
            }

            // Both paths are drawn even when one is empty; played bars use the minimum paint, the
            // rest the normal paint.
            canvas.drawPath(pathRg1, getSpectrumPaintForMinimum());
            canvas.drawPath(pathRg2, getSpectrumPaint());
        }
    }

    /**
     * Drawn only while curve editing is enabled. The horizontal line always spans the full width
     * at the cursor's y. The vertical line is skipped when the cursor reports being at an edge; in
     * that case the reset path is empty and drawing it paints nothing.
     */
    private void drawCursor(Canvas canvas) {
        if (!getEQCurveEnable()) {
            return;
        }

        float yFrom, yTo, xFrom, xTo;

        RectF valid_rect = _eqTouchControl.getValidRect();

        // draw horizontal line.
        m_path_cursor.reset();
        xFrom = valid_rect.left;
        yFrom = _eqTouchControl.getCursorImage().getCenter().y;

        xTo = valid_rect.right;
        yTo = _eqTouchControl.getCursorImage().getCenter().y;

        m_path_cursor.moveTo(xFrom, yFrom);
        m_path_cursor.lineTo(xTo, yTo);
        canvas.drawPath(m_path_cursor, m_paint_draw_line_horizontal);

        m_path_cursor.reset();

        if (!_eqTouchControl.getCursorImage().getIsEdge()) {

            xFrom = _eqTouchControl.getCursorImage().getCenter().x;
            yFrom = valid_rect.top;

            xTo = _eqTouchControl.getCursorImage().getCenter().x;
            yTo = valid_rect.bottom;

            m_path_cursor.moveTo(xFrom, yFrom);
            m_path_cursor.lineTo(xTo, yTo);

        }

        // draw vertical line.

        canvas.drawPath(m_path_cursor, m_paint_draw_line_vertical);

        // draw frequency and gain text.
        float center_x = valid_rect.width() / 2f;
        float x = _eqTouchControl.getCursorImage().getCenter().x - valid_rect.left;
        float y = _eqTouchControl.getCursorImage().getCenter().y;
        // half the width spans five octaves around 1 kHz
        float flooradFreq = x - center_x;
        float scale_width = center_x;
        // The offset from the centre is scaled to ±5 octaves around 1 kHz. For example, with a
        // width of 400 and the cursor 300 px from the left: (300 - 200) / 200 × 5 = 2.5 octaves,
        // 1000 × 2^2.5 ≈ 5656.9 Hz, printed as floor(5656.9 + 0.9) = 5657 Hz.
        flooradFreq = (flooradFreq / scale_width) * 10.0f / 2.0f;
        float freq = 1000.0f * (float) Math.pow(2.0f, flooradFreq);

        // gain range is +-12 dB
        float db = ((valid_rect.top + valid_rect.height() / 2f) - y) / valid_rect.height();
        db *= 12 * 2.0f;

        // Both labels use the top of the valid rect as their text baseline.
        y = valid_rect.top;

        String freqText = String.format(Locale.getDefault(), "%6dHz", (int) Math.floor(freq + 0.9f));
        String dbText = String.format(Locale.getDefault(), "%+6.1fdB", db);

        // The Hz label ends at x and the dB label starts there; fw is the Hz text width plus 10
        // px. Near the left edge x is pushed right so the Hz label starts at the rect's left. Near
        // the right edge x is pulled left to right - fw.
        float fw = m_paint_draw_text_hz.measureText(freqText) + 10;
        if (_eqTouchControl.getCursorImage().getCenter().x - fw <= valid_rect.left) {
            x = valid_rect.left + fw;
        } else if (_eqTouchControl.getCursorImage().getCenter().x + fw >= valid_rect.left + valid_rect.width()) {
            x = valid_rect.left + valid_rect.width() - fw;
        } else {
            x = _eqTouchControl.getCursorImage().getCenter().x;
        }

        canvas.drawText(freqText, x - fw, y, m_paint_draw_text_hz);
        canvas.drawText(dbText, x, y, m_paint_draw_text_db);
    }

    /**
     * Once shut down, the executor rejects new tasks, so startTimer must not be called afterwards.
     * Under its default policy the periodic jobs stop. The point listener is detached so the touch
     * control no longer adds or removes views on this layout.
     */
    public void schedulerShutdown() {
        m_scheduler.shutdown();
        _eqTouchControl.setOnEQTouchControlPointChangeListener(null);
    }

    /**
     * Safe to call repeatedly: each timer is scheduled only while its future field is null.
     */
    public void startTimer() {
        startGetSpectrumTimer();
        startUpdateEqCurveTimer();
    }

    public void stopTimer() {
        stopGetSpectrumTimer();
        stopUpdateEqCurveTimer();
    }

    private void startGetSpectrumTimer() {
        if (this.m_get_spectrum_future == null) {
            // First run comes 100 ms after start, then every 100 ms. The spectrum read happens on
            // the worker thread; invalidate is posted through m_handler so it runs on the
            // handler's thread.
            this.m_get_spectrum_future = this.m_scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    procGetSpectrumTimer();
                    SpectrumEQControl.this.m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                        }
                    });

                }
            }, 100, 100, TimeUnit.MILLISECONDS);
        }
    }

    private void startUpdateEqCurveTimer() {
        if (this.m_update_eq_curve_future == null) {
            // The worker only posts. updateEQ itself, which reads the touch control and applies
            // the curve, runs on the handler's thread every 200 ms.
            this.m_update_eq_curve_future = this.m_scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    //updateEQ
                    SpectrumEQControl.this.m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateEQ();
                        }
                    });

                }
            }, 200, 200, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The field is cleared before cancelling so a later startTimer schedules anew. cancel(false)
     * lets a tick already running finish, so one more image and invalidate may still arrive.
     */
    private void stopGetSpectrumTimer() {
        ScheduledFuture<?> future;

        future = null;

        if (this.m_get_spectrum_future != null) {
            future = this.m_get_spectrum_future;
            this.m_get_spectrum_future = null;

            future.cancel(false);

        }
    }

    private void stopUpdateEqCurveTimer() {
        ScheduledFuture<?> future;

        future = null;

        if (this.m_update_eq_curve_future != null) {
            future = this.m_update_eq_curve_future;
            this.m_update_eq_curve_future = null;

            future.cancel(false);

        }
    }

    /**
     * whether EQ curve editing is enabled
     *
     * @return
     */
    public final boolean getEQCurveEnable() {
        // Edit mode comes from the touch control; it gates cursor drawing here.
        return _eqTouchControl.isEqualizerEditing();
    }

    /**
     * get equalizer mode
     * Boolean
     *
     * @return
     */
    public final boolean getEqualizerMode() {
        // Mode is stored in the touch control; it picks the curve and background paints and gates
        // updateEQ.
        return _eqTouchControl.getEqualizerMode();
    }

    /*
    * Getter method to check whether current EQ setting is in featured list
    *
    * @return BOOL
    */
    public boolean getIsCurrentFeaturedEQ() {
        return getEqSettingManager().getIsCurrentFeaturedEQ();
    }

    /* show EQ setting
    *
    * @param displayIndex index of the EQ setting to show
    */
    public void loadEQSettingAtIndex(int displayIndex) {
        // The index must be set before reading the current setting, because getCurrentEqSetting
        // returns whatever the index selects.
        EQSettingManager shared_manager = getEqSettingManager();
        shared_manager.setCurrentEqIndex(displayIndex);
        EQSetting eq_setting = shared_manager.getCurrentEqSetting();
        setEQSetting(eq_setting);
    }

    /* show the unsaved EQ setting (index -1)
     */
    public void loadUnsavedEQSetting() {
        EQSettingManager shared_manager = getEqSettingManager();
        // Index -1 selects the unsaved setting in the manager.
        shared_manager.setCurrentEqIndex(-1);
        EQSetting eq_setting = shared_manager.getCurrentEqSetting();
        setEQSetting(eq_setting);
    }

    /**
     * store the current EQ curve as the last setting
     */
    public void backupAsLastSetting() {
        // Copies the live curve from the touch control into the manager's current setting, then
        // writes that setting under the name ".eq". A failed write does not stop the caller.
        EQSetting eqSetting;

        EQSettingManager eqSettingManager = getEqSettingManager();
        eqSettingManager.updateCurrentEqCurve(_eqTouchControl);
        eqSetting = eqSettingManager.getCurrentEqSetting();
        if (eqSetting == null) {
            return;
        }

        if (!eqSetting.saveToFile(".eq")) {
            nolog.isLoggingEnabled();
        }
    }

    /**
     * set playback progress position
     * a negative value draws the whole spectrum with the normal paint
     *
     * @param progress playback progress
     */
    public final void setProgress(int progress) {
        // No redraw is requested here; the value takes effect on the next draw, at the latest on
        // the next 100 ms spectrum tick while the timers run.
        mProgress = progress;
    }

    /**
     * set Spectrum enabled flag
     *
     * @param isEnabled Flag for whether to display the spectrum
     */
    public final void setSpectrumEnabled(boolean isEnabled) {
        // Checked in onDraw; turning it off hides the bars but spectrum reading continues while
        // the timers run.
        mIsSpectrumEnabled = isEnabled;
    }

    /**
     * set the EQ setting to show
     *
     * @param setting EQ setting
     */
    public void setEQSetting(EQSetting setting) {
        this._eqTouchControl.setEQSetting(setting);
    }

    /**
     * setting EQ curve stroke width
     *
     * @param strokeWidth
     */
    public void setEqualizerCurveStrokeWidth(int strokeWidth) {
        // getEqualizerCurvePaint creates the paint if needed, so the null check never fails. The
        // width set here replaces the dimension-based default.
        Paint paint = getEqualizerCurvePaint();
        if (paint != null) {
            paint.setStrokeWidth(strokeWidth);
        }
    }

    /**
     * change EQ curve enable/disable color
     * specified by color ARGB, (ex. 0xFFCCFF00)
     *
     * @param enableColor  State when color is set to enabled
     * @param disableColor State when color is set to disabled
     */
    public final void setEqualizerCurveColor(int enableColor, int disableColor) {
        // The paint getter runs first so its lazy creation, which sets both colors to skin
        // defaults, cannot later overwrite the colors stored here.
        Paint paint = getEqualizerCurvePaint();
        mEqualizerCurveEnableColor = enableColor;
        mEqualizerCurveDisableColor = disableColor;
    }

    /**
     * change spectrum line color
     * specified by color ARGB, (ex. 0xFFCCFF00)
     *
     * @param color Color of the spectrum lines
     */
    public void setSpectrumLineColor(int color) {
        nolog.isLoggingEnabled();
        // Sets the color on the same paint a gradient shader may be attached to.
        Paint paint = getSpectrumPaint();
        paint.setColor(color);
    }

    /**
     * change spectrum line color for the played part
     * specified by color ARGB, (ex. 0xFFCCFF00)
     *
     * @param color Color of the spectrum lines before the playback position
     */
    public void setSpectrumLineColorForMinimum(int color) {
        nolog.isLoggingEnabled();
        Paint paint = getSpectrumPaintForMinimum();
        paint.setColor(color);
    }


    /**
     * The factory is kept so onLayoutChanged can rebuild the shader at a new height. With width 0
     * the gradient is vertical, from y = top to y = height. For example, with a height of 200 and
     * a max height of 80, it runs from y = 120 to y = 200.
     */
    public void setSpectrumLineGradationForMinimum(final int[] colors, final float[] positions, final Shader.TileMode tile) {
        nolog.isLoggingEnabled();

        mSpectrumLineMinimumShaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int top = mSpectrumMaxHeight == -1 ? 0 : height - mSpectrumMaxHeight;
                return new LinearGradient(0, top, width, height, colors,
                        positions, tile);
            }
        };

        Paint paint = getSpectrumPaintForMinimum();
        paint.setShader(mSpectrumLineMinimumShaderFactory.resize(0, (int) _eqTouchControl.getValidRect().height()));
    }

    /**
     * change spectrum line color by gradation
     *
     * @param colors    The set of colors to be distributed between
     * @param positions May be nil.
     *                  the relative position of each corresponding color in the colors array, beginning
     *                  with 0 and ending with 1.0. If this is not specified (nil) then the colors
     *                  are spread evenly across the total distance.
     * @param tile      The Shader tiling mode
     */
    public void setSpectrumLineColor(final int[] colors, final float[] positions, final Shader.TileMode tile) {
        nolog.isLoggingEnabled();
        // Same construction as the played-part gradient, but applied to the paint for unplayed
        // bars.
        mSpectrumLineShaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                int top = mSpectrumMaxHeight == -1 ? 0 : height - mSpectrumMaxHeight;
                return new LinearGradient(0, top, width, height, colors,
                        positions, tile);

            }
        };

        Paint paint = getSpectrumPaint();
        paint.setShader(mSpectrumLineShaderFactory.resize(0, (int) _eqTouchControl.getValidRect().height()));
    }

    /**
     * change equalizer curve enabled background by gradation
     * specified by color ARGB, (ex. 0xFFCCFF00)
     *
     * @param colors    The set of colors to be distributed between
     * @param positions May be nil.
     *                  the relative position of each corresponding color in the colors array, beginning
     *                  with 0 and ending with 1.0. If this is not specified (nil) then the colors
     *                  are spread evenly across the total distance.
     * @param tile      The Shader tiling mode
     */
    public final void setEqualizerCurveBackground(final int[] colors, final float[] positions, final Shader.TileMode tile) {
        // Installing this factory also turns on the filled area under the curve, since
        // isEqualizerCurveBgEnabled checks it. The gradient runs vertically from y = 0 to y =
        // height.
        mEqualizerCurveBgShaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height, colors,
                        positions, tile);

            }
        };

        Paint paint = getEqualizerCurveBgPaint();
        paint.setShader(mEqualizerCurveBgShaderFactory.resize(0, (int) _eqTouchControl.getValidRect().height()));
    }

    /**
     * change equalizer curve disabled color by gradation
     * specified by color ARGB, (ex. 0xFFCCFF00)
     *
     * @param colors    The set of colors to be distributed between
     * @param positions May be nil.
     *                  the relative position of each corresponding color in the colors array, beginning
     *                  with 0 and ending with 1.0. If this is not specified (nil) then the colors
     *                  are spread evenly across the total distance.
     * @param tile      The Shader tiling mode
     */
    public final void setEqualizerCurveDisabledBackground(final int[] colors, final float[] positions, final Shader.TileMode tile) {
        // Used for the filled area while equalizer mode is off; the area is still drawn only when
        // the enabled-background factory exists.
        mEqualizerCurveDiabledBgShaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height, colors,
                        positions, tile);

            }
        };

        Paint paint = getEqualizerCurveDisabledBgPaint();
        paint.setShader(mEqualizerCurveDiabledBgShaderFactory.resize(0, (int) _eqTouchControl.getValidRect().height()));
    }

    /**
     * Set EQ curve editing enabled
     *
     * @param isEnabled Flag for whether the EQ curve can be edited
     */
    public final void setEQCurveEnable(boolean isEnabled) {
        _eqTouchControl.setEqualizerEditing(isEnabled);
    }

    /**
     * set equalizer mode
     * mode == on, equalizer curve is drawn with the enabled color
     * mode == off, equalizer curve is drawn with the disabled color
     *
     * @param isEnable equalizer mode
     */
    public final void setEqualizerMode(boolean isEnable) {
        _eqTouchControl.setEqualizerMode(isEnable);
    }

    /**
     * Replaces the constructor's defaults for the vertical cursor line; the values are used on the
     * next drawCursor.
     */
    public void setCursurVerticalLinePaint(float strokeWidth, int idColor) {
        m_paint_draw_line_vertical.setColor(idColor);
        m_paint_draw_line_vertical.setStrokeWidth(strokeWidth);
    }

    /**
     * set cursor horizontal line Paint
     *
     * @param strokeWidth
     * @param idColor
     */
    public void setCursurHorizontalLinePaint(float strokeWidth, int idColor) {
        m_paint_draw_line_horizontal.setColor(idColor);
        m_paint_draw_line_horizontal.setStrokeWidth(strokeWidth);
    }

    /**
     * set cursor Text paint for hz position
     *
     * @param textSize
     * @param idColor
     * @param typeface
     */
    public void setCursurTextPaintHz(float textSize, int idColor, Typeface typeface) {
        m_paint_draw_text_hz.setTextSize(textSize);
        m_paint_draw_text_hz.setColor(idColor);
        m_paint_draw_text_hz.setTypeface(typeface);
    }

    /**
     * set cursor text paint for db position
     *
     * @param textSize
     * @param idColor
     * @param typeface
     */
    public void setCursurTextPaintDb(float textSize, int idColor, Typeface typeface) {
        m_paint_draw_text_db.setTextSize(textSize);
        m_paint_draw_text_db.setColor(idColor);
        m_paint_draw_text_db.setTypeface(typeface);
    }

    /* set Music Player used for the spectrum and equalizer mode
     * a null player is ignored
     *
     *  @param musicPlayer
     */
    public void setMusicPlayer(MusicPlayer musicPlayer) {

        // A null player is ignored, so the previous player and reader stay in use. A new reader is
        // created so the spectrum follows the new player on the next tick.
        if (musicPlayer == null) {
            return;
        }

        mPlayer = musicPlayer;
        m_spectrum_reader = new SpectrumReader(musicPlayer);
    }

    /**
     * store current EQSetting
     * should pass the name of storing Preset EQ
     *
     * @param presetName EQ Preset name
     * @return return value is file storing is succeeded or failed
     */
    public boolean storeCurrentEQSetting(String presetName) {
        // The name is recorded as the last preset before it is checked, and a null or empty name
        // then returns false.
        EQSettingManager eqSettingManager = getEqSettingManager();
        eqSettingManager.setLastEqPresetName(presetName);

        if (presetName == null || presetName.length() == 0) {
            return false;
        }

        EQSetting eqSetting = getCurrentEQSettingFromEQTouchControl();
        if (eqSetting == null) {
            String tag = getClass().getSimpleName();
            nolog.isLoggingEnabled();
            return false;
        }

        // The saved setting is always stored with EQ type 0 and the given name.
        eqSetting.setEqType(0);
        eqSetting.setPresetName(presetName);

        String oldFileName = "";

        // Looks for a user preset with the same name. If one is found, its file name is reused and
        // its entry removed, so the save replaces it instead of adding a second preset with that
        // name.
        List<EQSetting> eqSettingList = getEqSettingManager().getUserEQSettingList();
        if (eqSettingList == null) {
            return false;
        }

        int count = eqSettingList.size();
        for (int i = 0; i < count; i++) {
            EQSetting anEQSetting = eqSettingList.get(i);
            if (anEQSetting != null) {
                String aPresetName = anEQSetting.getPresetName();
                if (aPresetName != null && aPresetName.equals(presetName)) {
                    File f = new File(anEQSetting.getFilePath());
                    oldFileName = f.getName();

                    getEqSettingManager().removeObject(anEQSetting);

                    eqSetting.setPresetName(presetName);

                    eqSettingManager.setLastEqPresetName(presetName);

                    break;
                }
            }
        }

        // A new file name comes from the manager only when no existing preset matched.
        String fileName = (oldFileName.equals("")) ? eqSettingManager.getNewPresetFileName() : oldFileName;
        boolean result = eqSettingManager.saveToFile(eqSetting, fileName);
        if (result) {
            String tag = getClass().getSimpleName();
            nolog.isLoggingEnabled();
        } else {
            String tag = getClass().getSimpleName();
            nolog.isLoggingEnabled();
        }

        // Runs whether the save succeeded or not, so the last-setting file always reflects the
        // current curve.
        backupAsLastSetting();

        return result;
    }

    /**
     * select the featured EQ with the given name and show its curve
     *
     * @param eqName Featured EQ name
     */
    public void setCurrentFeaturedEq(String eqName) {
        EQSettingManager eqSettingManager = getEqSettingManager();
        // The manager selects the featured EQ first, then its current setting is shown on the
        // touch control.
        eqSettingManager.setCurrentFeaturedEq(eqName);
        setEQSetting(eqSettingManager.getCurrentEqSetting());
    }

    /**
     * Set the current preset EQ
     *
     * @param name preset name
     */
    public void setCurrentPresetEq(String name) {
        EQSettingManager eqManager = getEqSettingManager();
        // Same order as the featured case: select in the manager, then show the selection.
        eqManager.setCurrentPresetEq(name);
        setEQSetting(eqManager.getCurrentEqSetting());
    }

    // Check whether the given name is a featured EQ setting
    public boolean isFeaturedEQSetting(String name) {
        EQSettingManager eqManager = getEqSettingManager();
        return eqManager.isFeaturedEQSetting(name);
    }

    /**
     * True once setEqualizerCurveBackground has been called; the disabled background alone does
     * not enable the fill.
     */
    private boolean isEqualizerCurveBgEnabled() {
        return mEqualizerCurveBgShaderFactory != null;
    }

    /**
     * Created once with the bezier stroke from resources, anti-aliased and stroked. Both curve
     * colors are reset to skin defaults only at that moment.
     */
    private Paint getEqualizerCurvePaint() {
        if (mEqualizerCurvePaint == null) {
            Paint paint = new Paint();
            mEqualizerCurveEnableColor = SkinManager.getColor00FFFF();
            mEqualizerCurveDisableColor = SkinManager.getColor808080();
            paint.setStrokeWidth(mStrokeBezier);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            mEqualizerCurvePaint = paint;
        }

        return mEqualizerCurvePaint;
    }

    private EQTouchControl.onEQTouchControlPointChangeListener makeEQTouchControlPointChangeListener() {
        return new EQTouchControl.onEQTouchControlPointChangeListener() {
            @Override
            public void onAddControlPoint(int index) {
                // Adds each new point as a child view so it draws and positions as part of this
                // layout.
                ControlPoint controlPoint = _eqTouchControl.getControlPoint(index);
                SpectrumEQControl.this.addView(controlPoint);
            }

            @Override
            public void onRemoveControlPoint(int index) {
                ControlPoint controlPoint = _eqTouchControl.getControlPoint(index);
                SpectrumEQControl.this.removeView(controlPoint);
            }

            @Override
            public void onRemoveAllControlPoint() {
                // Removes the views of every point still in the touch control's list when the
                // callback runs.
                List<ControlPoint> touchPointList = _eqTouchControl.getTouchPointList();
                int count = touchPointList.size();

                for (int i = 0; i < count; i++) {
                    ControlPoint controlPoint = touchPointList.get(i);
                    SpectrumEQControl.this.removeView(controlPoint);
                }
            }

            @Override
            public void notifyInvalidate() {
                // Lets the touch control request a redraw after moving points or the cursor.
                invalidate();
            }
        };
    }

    /**
     * Runs after setup in onLayout, so the valid rect already has its new height. Each installed
     * gradient is rebuilt at that height, keeping its vertical span matched to the drawing area.
     */
    private void onLayoutChanged(final int l, final int t, final int r, final int b) {

        int height = (int) _eqTouchControl.getValidRect().height();

        String message = "onLayoutChanged(height = " + height + ")";
        nolog.isLoggingEnabled();

        if (mSpectrumLineShaderFactory != null) {
            Paint paint = getSpectrumPaint();
            paint.setShader(mSpectrumLineShaderFactory.resize(0, height));
        }

        if (mSpectrumLineMinimumShaderFactory != null) {
            Paint paint = getSpectrumPaintForMinimum();
            paint.setShader(mSpectrumLineMinimumShaderFactory.resize(0, height));
        }

        if (mEqualizerCurveBgShaderFactory != null) {
            Paint paint = getEqualizerCurveBgPaint();
            paint.setShader(mEqualizerCurveBgShaderFactory.resize(0, height));
        }

        if (mEqualizerCurveDiabledBgShaderFactory != null) {
            Paint paint = getEqualizerCurveDisabledBgPaint();
            paint.setShader(mEqualizerCurveDiabledBgShaderFactory.resize(0, height));
        }
    }

    public void setIsCurrentFeaturedEQ(boolean isCurrentFeaturedEQ) {
        EQSettingManager eqSettingManager = getEqSettingManager();
        eqSettingManager.setIsCurrentFeaturedEQ(isCurrentFeaturedEQ);
    }

    /**
     * The valid rect is the view's size minus the four margin dimensions. For example, a width of
     * 1080 with left and right margins of 40 gives a rect from x = 40 to x = 1040. If the touch
     * control has no rect yet it is set up fresh; otherwise the existing points are scaled into
     * the new rect.
     */
    public void setup() {
        RectF rcPrev = _eqTouchControl.getValidRect();

        final float marginLeft = getResources().getDimension(R.dimen.ONKSpectrumEqMarginLeft);
        final float marginRight = getResources().getDimension(R.dimen.ONKSpectrumEqMarginRight);
        final float marginTop = getResources().getDimension(R.dimen.ONKSpectrumEqMarginTop);
        final float marginBottom = getResources().getDimension(R.dimen.ONKSpectrumEqMarginBottom);

        final float right = getWidth() - marginRight;
        final float bottom = getHeight() - marginBottom;

        RectF validRect = new RectF(marginLeft, marginTop, right, bottom);

        if (rcPrev == null) {
            _eqTouchControl.setup(validRect);
        } else {
            relocateControlPoints(validRect);
        }
    }


    /**
     * The previous rect is captured before the frame changes and used as the origin of the
     * scaling. For example, with a previous left of 0 and width 300, and a new left of 40 and
     * width 1000, rateW is 3.333, so x = 150 maps to 40 + 150 × 3.333 = 540. Handles are scaled
     * with their points, so the curve keeps its shape.
     */
    private void relocateControlPoints(RectF validRect) {
        RectF prevValidRect = _eqTouchControl.getValidRect();
        _eqTouchControl.changeFrameSize(validRect);

        float rateW = validRect.width() / prevValidRect.width();
        float rateH = validRect.height() / prevValidRect.height();

        List<ControlPoint> touchPointList = _eqTouchControl.getTouchPointList();

        int count = touchPointList.size();

        PointF from_loc;
        PointF from_cp1;
        PointF from_cp2;

        for (int i = 0; i < count; i++) {
            ControlPoint controlPoint = touchPointList.get(i);
            from_loc = controlPoint.getLocation();
            from_cp1 = controlPoint.getCp1();
            from_cp2 = controlPoint.getCp2();

            from_loc.x = validRect.left + (from_loc.x - prevValidRect.left) * rateW;

            from_cp1.x = validRect.left + (from_cp1.x - prevValidRect.left) * rateW;
            from_cp2.x = validRect.left + (from_cp2.x - prevValidRect.left) * rateW;

            from_loc.y = validRect.top + (from_loc.y - prevValidRect.top) * rateH;
            from_cp1.y = validRect.top + (from_cp1.y - prevValidRect.top) * rateH;
            from_cp2.y = validRect.top + (from_cp2.y - prevValidRect.top) * rateH;

            // The scaled PointF objects are set back so the ControlPoint applies the new
            // positions.
            controlPoint.setLocation(from_loc);
            controlPoint.setCp1(from_cp1);
            controlPoint.setCp2(from_cp2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The reference is read once, so the clipping check and the spectrum drawing use the same
        // snapshot.
        FftImage image = m_fft_image_ref.get();


        if (image != null) {
            // Fires only when the clipping state flips. The stored flag toggles even with no
            // listener attached, so the same state is not reported again on later frames.
            if (image.isClipped != m_is_cliped) {
                if (m_listener == null) {
                    nolog.isLoggingEnabled();
                } else {
                    m_listener.onBackGroundColorChanged(image.isClipped);
                }
                m_is_cliped = !m_is_cliped;
            }
        }

        // Draw order sets the layering: spectrum bars at the back, then the curve and its fill,
        // then the cursor lines and text on top.
        if (image != null && mIsSpectrumEnabled) {
            //draw spectrum
            drawSpectrum(canvas);
        }

        if (_eqTouchControl.getTouchPointList() != null) {
            //draw BEZIER lines
            drawBezierLine(canvas);
        }

        // The cursor is drawn only when it is not hidden; drawCursor still returns early unless
        // editing is enabled.
        if (!_eqTouchControl.getCursorImage().getHidden()) {
            //draw cursor lines
            drawCursor(canvas);
        }

    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are positioned first. The valid rect and shaders are recomputed only when the
        // bounds actually changed.
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            setup();
            onLayoutChanged(l, t, r, b);
        }
    }

}

// end of file
