/*
 * Draws one line of text and, when it is wider than the view, scrolls it left by a fractional
 * offset, with a second copy following so the text loops. startThread runs a timer every 16 ms on
 * a background thread; while the status is SCROLLING it lowers mCurrentX by mTextMoveSpeed until
 * the end position from getLastX, then sets WAIT, notifies the listener and always posts a redraw.
 * startMarquee picks WAIT or NONE, only restartMarquee turns WAIT into SCROLLING, and stopThread
 * ends the timer. mCurrentX and mScrollStatus are read and written by both the timer thread and
 * the UI thread.
 */
package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 *
 * MarqueeViewクラス
 * 自前のマーキービュー
 *
 */
public class MarqueeView extends TextView {

    /**
     * マーキー動作のリスナ
     */
    public interface onMarqueeViewListener {
        /**
         * スクロールの状態が変化したときにコールされる
         */
        void onScrollStatusChanged();
    }

    /**
     * startMarquee sets WAIT or NONE, restartMarquee moves WAIT to SCROLLING, the timer moves
     * SCROLLING back to WAIT at the end position, and initMarqueeView returns to UNDEF.
     */
    public enum SCROLL_STATUS {
        UNDEF,  //未設定
        NONE,   //スクロールしない
        WAIT,   //待ち状態
        SCROLLING,  //スクロール中
    }

    //スクロールしているテキスト幅に加える空白の間隔
    private int mTitleScrollSpacing = 0;

    /** マーキーの現在の移動位置 */
    private float mCurrentX;

    //テキストスクロールの状態
    private SCROLL_STATUS mScrollStatus = SCROLL_STATUS.UNDEF;

    //スレッド管理
    private Runnable mTimeRunnable = null;
    /**
     * Each startTimer call builds a new executor and replaces this reference; stopThread removes
     * the task and shuts it down.
     */
    private ScheduledThreadPoolExecutor mScheduler = null;

    /**
     * テキストスクロールのアクションリスナ
     */
    private onMarqueeViewListener mListener = null;

    /** テキストのアセント値 */
    private int mAscent;

    //テキストの移動スピード
    private float mTextMoveSpeed;

    TextPaint paint;

    //-----------------------------------------------------------------------
    //private methods

    /**
     * テキストを中央に表示するため、左のパディングを調整する
     * @param text テキスト
     */
    private void adjustPaddingLeft(@Nullable String text) {
        // Null leaves the padding untouched.
        if (text == null) {
            return;
        }

        final int textWidth = (int)getPaint().measureText(text);
        final int width = getMeasuredWidth();

        //サイズ算出前の場合は、計測後にセンタリングする
        if (textWidth > 0 && width == 0) {
            // Before the first measure the width is 0, so onMeasure repeats the centring once a
            // width exists; meanwhile padding is set to 0 below.
            mCenteringFlg = true;
        }

        int paddingLeft = 0;

        if (width > 0 && textWidth <= width) {
            // Example: view 300 px, text 120 px gives a left padding of (300 - 120) / 2 = 90; text
            // wider than the view keeps 0 so it starts at the left edge.
            paddingLeft = (width - textWidth) / 2;
        }
        setPadding(paddingLeft,getPaddingTop(),getPaddingRight(),getPaddingBottom());
    }

    private void applyCustomTypeface(Context context, AttributeSet attrs) {
        //カスタムフォントが設定されているか否かの確認
        CustomFontFamilyTextView customTypeface = new CustomFontFamilyTextView(context, attrs);
        // FontManagerから渡された内容でフォントを設定
        setTypeface(customTypeface.getTypeface());
    }

    /**
     * Example: screen 1080, view 600, text 800, padding 0, spacing 40: the text is narrower than
     * the screen but not than the view, so lastX = -840, which puts the second copy drawn by
     * onDraw exactly where the first began, giving a seamless loop.
     */
    private int getLastX() {
        Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        // テキスト幅
        final int textWidth = (int)getPaint().measureText(getText().toString());
        // ビュー幅
        final int viewWidth = getMeasuredWidth();

        int lastX;
        if ( textWidth >= point.x ) {   //画面サイズ以上の場合
            lastX = -(getPaddingLeft() + textWidth + mTitleScrollSpacing);
        } else {
            if ( viewWidth > textWidth ) {    //Viewサイズ>テキストの幅の場合
                lastX = -viewWidth;
            } else {    //Viewサイズ<=テキストの幅の場合
                lastX = -(getPaddingLeft() + textWidth + mTitleScrollSpacing);
            }
        }

        return lastX;
    }

    /**
     * インスタンスの初期化
     */
    private final void initialize() {
        mCenteringFlg = false;

        // Default step is 1 px per 16 ms tick, about 62.5 px per second.
        mTextMoveSpeed = 1.0f;

        //初期化
        setText("");
        // Zeroes any padding the layout attributes set in the super constructor.
        setPadding(0,0,0,0);
        setBackgroundColor(Color.TRANSPARENT);

        //タイトルに空白を付加する
        mTitleScrollSpacing = (int)getResources().getDimension(R.dimen.ONKActionBarTitleScrollSpacing);
    }

    /**
     * マーキーが有効か否か
     * @return true：有効
     */
    private boolean isMarqueeEnable() {
        //テキストの幅
        String text = getText().toString();
        final int textWidth = (int)getPaint().measureText(text);

        //ビューの幅
        final int width = getMeasuredWidth();

        // Returning false before measuring makes startMarquee choose NONE.
        if ( width == 0 ) { //まだ、サイズが算出された前の場合
            return false;
        }

        boolean ret;
        // Strictly greater: text exactly as wide as the view does not scroll.
        if (textWidth > width ) {
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * for customView
     */
    private int measureHeight(int heightMeasureSpec) {
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = 0;
        // Paint ascent is negative, so -mAscent + descent is the line height; onDraw reuses
        // mAscent for the baseline.
        mAscent = (int)getPaint().ascent();
        // EXACTLY takes the given size, AT_MOST caps the text height, UNSPECIFIED uses it as is.
        if (modeHeight != View.MeasureSpec.EXACTLY){
            float descent =getPaint().descent();
            height = (int)(-mAscent + descent);
            height += getPaddingTop() + getPaddingBottom();

            if (modeHeight == MeasureSpec.AT_MOST)
                height = Math.min(height, heightSize);
        } else {
            height = heightSize;
        }
        return height;
    }

    /**
     * for customView
     */
    private int measureWidth(int widthMeasureSpec) {
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = 0;
        if (modeWidth != View.MeasureSpec.EXACTLY){
            // Width is the unwrapped text width plus padding; under AT_MOST it is capped, which is
            // what makes long text wider than the view and enables the marquee.
            width = (int)getPaint().measureText(getText().toString());
            width += getPaddingLeft() + getPaddingRight();
            if (modeWidth == MeasureSpec.AT_MOST)
                width = Math.min(width, widthSize);
        } else {
            width = widthSize;
        }
        return width;
    }

    /**
     * 一定間隔でOS処理系にメッセージを送出するスレッドの開始
     */
    private void startTimer() {
        //スレッドの生成
        mScheduler = new ScheduledThreadPoolExecutor(1,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        // Lowered priority keeps the 16 ms ticks below normal UI work.
                        Thread thread = new Thread(r);
                        //優先度を下げる
                        thread.setPriority(Thread.NORM_PRIORITY - 2);
                        return thread;
                    }
                });

        /** 処理タイミング毎の処理 */
        mTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // In any other status the tick only requests a redraw.
                if (mScrollStatus == SCROLL_STATUS.SCROLLING) {
                    //最終スクロール位置の算出
                    int lastX = getLastX();

                    // Checked before the decrement, so the tick that first reaches lastX leaves
                    // the text there and the following tick switches to WAIT; with speed 1 and
                    // lastX -840 that is the 841st tick.
                    if (mCurrentX <= lastX) {
                        //スクロールの状態を待ちにする
                        mScrollStatus = SCROLL_STATUS.WAIT;

                        // The listener runs on the scheduler thread, not the UI thread.
                        if ( mListener != null ) {
                            //スクロールの終了のメッセージ送出
                            mListener.onScrollStatusChanged();
                        }
                    }

                    //マーキー位置の算出
                    mCurrentX -= mTextMoveSpeed;

                    // Clamp so the text stops exactly at the end position.
                    if (mCurrentX <= lastX) {
                        mCurrentX = lastX;
                    }
                }

                //画面の再描画指示
                postInvalidate();
            }
        };

        //定期的にスレッドを起動させる(16ms)
        mScheduler.scheduleAtFixedRate(mTimeRunnable, 16, 16, TimeUnit.MILLISECONDS);
    }

    //-----------------------------------------------------------------------
    //public methods

    /**
     * センタリング制御用
     *
     * mCenteringFlg:センタリングの有無
     * true:センタリングを有効化
     * false:センタリングを無効化
     */
    private boolean mCenteringFlg;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public MarqueeView(Context context) {
        super(context);
        initialize();
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs 属性情報
     */
    public MarqueeView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Defaults are set first so the styled attributes below override them.
        initialize();

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.MarqueeView);
        String text = arr.getString(R.styleable.MarqueeView_marqueeText);
        // Missing text keeps the empty string set by initialize.
        if (text != null)
        setText(text);
        // Zero or absent size keeps the inherited text size.
        int textSize = arr.getDimensionPixelOffset(R.styleable.MarqueeView_marqueeTextSize,0);
        if (textSize > 0)
            setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
        // A colour value of 0 is treated as unset, so fully transparent black cannot be chosen
        // here.
        int textColor = arr.getColor(R.styleable.MarqueeView_marqueeTextColor,0);
        if (textColor != 0)
            setTextColor(textColor);

        // Zero or absent speed keeps the 1 px per tick default.
        int textMoveSpeed = arr.getInteger(R.styleable.MarqueeView_marqueeTextMoveSpeed,0);
        if ( textMoveSpeed > 0 ) {
            setTextMoveSpeed(textMoveSpeed);
        }
        arr.recycle();
        // A CustomFontFamilyTextView is built from the same attributes only to read its typeface;
        // the setTypeface override ignores null.
        applyCustomTypeface(context, attrs);
    }

    /**
     * スクロールの現在の状態
     * @return スクロールの状態
     */
    public SCROLL_STATUS getScrollStatus() {
        return mScrollStatus;
    }

    /**
     * テキストスクロールを状態を初期化する
     */
    public void initMarqueeView() {
        //初期化
        mCurrentX = 0.0F;
        mScrollStatus = SCROLL_STATUS.UNDEF;
    }

    /**
     * 描画
     *
     * @param canvas キャンパス
     */
    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint 	tp = getPaint();
        // Only the default colour of the colour list is used, so state-specific colours are not
        // applied.
        tp.setColor(getTextColors().getDefaultColor());
        // mCurrentX is 0 or negative, moving the text left of its padding.
        int x = (getPaddingLeft() + (int)mCurrentX);
        // Subtracting the negative ascent puts the baseline one ascent below the top padding.
        int y = (getPaddingTop() - mAscent);

        String text = getText().toString();

        canvas.drawText(text,x,y,tp);

        // The trailing copy starts one text width plus the spacing after the first, filling the
        // gap as the first copy leaves.
        if ( isMarqueeEnable() ) {
            //テキストスクロール用の描画
            int spacingWidth = (int)tp.measureText(text);

            //テキストのスクロール処理
            canvas.drawText(text,(x+spacingWidth+mTitleScrollSpacing),y,tp);
        }
    }

    /**
     * ビューのサイズ計測
     *
     * @param widthMeasureSpec 幅指定
     * @param heightMeasureSpec 高さ指定
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));

        // Centring deferred by adjustPaddingLeft runs once; the flag is cleared even when the text
        // turns out to need scrolling.
        if ( mCenteringFlg ) {
            if ( !isMarqueeEnable() ) {
                //センタリングの位置合わせ
                adjustPaddingLeft(getText().toString());
            }
            mCenteringFlg = false;
        }
    }

    /**
     * テキストスクロールの再開
     */
    public void restartMarquee() {
        //初期化
        mCurrentX = 0.0F;

        // The offset is reset in every status, but only WAIT resumes scrolling; NONE and UNDEF
        // stay still.
        if (mScrollStatus == SCROLL_STATUS.WAIT ) {
            //スクロールの状態をスクロール中にする
            mScrollStatus = SCROLL_STATUS.SCROLLING;
        }
    }

    /**
     * onMarqueeViewListenerを登録します
     * @param l onMarqueeViewListener
     */
    public void setOnMarqueeViewListener(onMarqueeViewListener l) {
        mListener = l;
    }

    /**
     * Overloads rather than overrides setText, so only calls with a String argument arrive here;
     * null is ignored, and offset and status are not reset.
     */
    public void setText(@Nullable String str) {
        if ( str == null) {
            return;
        }

        super.setText(str);
        requestLayout();

        invalidate();
    }

    /**
     * テキストを設定し、センタリングする
     *
     * @param str ストリング
     */
    public void setTextCenter(@Nullable String str) {
        if ( str == null) {
            return;
        }

        // Centring uses the current measured width; before measuring it is deferred to onMeasure.
        super.setText(str);
        //センタリング
        adjustPaddingLeft(str);

        requestLayout();

        invalidate();
    }

    /**
     * テキストカラーの設定
     * @param color テキストの色
     */
    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        invalidate();
    }

    /**
     * テキストの移動速度を秒単位で設定する
     * @param speed 移動速度 (秒)
     */
    public void setTextMoveSpeed(int speed) {
        // Zero or negative speed keeps the previous step.
        if ( speed > 0 ) {
            // Turns a per-second amount into a per-tick step: a scaled value of 100 gives 100 * 16
            // / 1000 = 1.6 px each 16 ms tick.
            mTextMoveSpeed = (Commons.getScaledSize(speed) * (float) 16) / 1000.0f;
        }
    }

    @Override
    public void setTextSize(int unit, float size){
        super.setTextSize(unit,size);
        // Measuring depends on text size, so a new layout pass is requested.
        requestLayout();
        invalidate();
    }

    /**
     * フォントタイプの登録
     * @param tf フォントタイプ
     */
    @Override
    public void setTypeface(@Nullable Typeface tf) {
        // Null is ignored so the current typeface stays.
        if ( tf == null) {
            return;
        }
        super.setTypeface(tf);
        invalidate();
    }

    /**
     *テキストスクロールを開始する
      */
    public void startMarquee() {
        //スクロールカウンタを初期化
        mCurrentX = 0.0F;

        // Scrolling needs a measured width; a scrollable text only reaches WAIT here and moves
        // after restartMarquee. The listener runs on the caller's thread in both branches.
        if (isMarqueeEnable()) {
            //スクロールの状態を待ちにする
            mScrollStatus = SCROLL_STATUS.WAIT;

            if (mListener != null) {
                //マーキースクロール状態の変化
                mListener.onScrollStatusChanged();
            }
        } else {
            //スクロールしない状態にする
            mScrollStatus = SCROLL_STATUS.NONE;

            if (mListener != null) {
                //マーキースクロール状態の変化
                mListener.onScrollStatusChanged();
            }
        }
    }

    public void startThread() {
        // Each call creates a new executor and timer task.
        startTimer();
    }

    public void stopThread() {
        // The task is removed before shutdown; ScheduledThreadPoolExecutor by default drops
        // periodic tasks on shutdown, so no further ticks run after the current one.
        if (mTimeRunnable != null) {
            mScheduler.remove(mTimeRunnable);
            mTimeRunnable = null;
        }
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
    }
}
