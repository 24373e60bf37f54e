/*
 * Wraps a SeekBar found among its inflated children and draws a gradient that ends at the thumb
 * position. It also widens the bar's touch area after each layout change. Progress and touch
 * events from the bar are forwarded to one OnSeekLayoutChangeListener, together with this layout.
 * setMax and setProgress change the inner bar and redraw, so the gradient follows the value.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.SeekBarTouchDelegate;

public class SeekLayout extends RelativeLayout {

    public interface OnSeekLayoutChangeListener {
        public void onProgressChanged(SeekLayout seekLayout, int progress, int max, boolean fromUser);
        public void onStartTrackingTouch(SeekLayout seekLayout);
        public void onStopTrackingTouch(SeekLayout seekLayout);
    }

    private OnSeekLayoutChangeListener mOnSeekLayoutChangeListener;
    private SeekBar mSeekBar = null;
    private Drawable mSeekDrawable = null;
    /**
     * Static but assigned by every constructor from the same dimension resource, so all instances
     * share the value last read.
     */
    private static int SEEK_LAYOUT_GRADIENT_WIDTH;

    public SeekLayout(Context context) {
        super(context);

        SEEK_LAYOUT_GRADIENT_WIDTH = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_seek_gradation_width);
    }

    public SeekLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        SEEK_LAYOUT_GRADIENT_WIDTH = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_seek_gradation_width);
    }

    public SeekLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        SEEK_LAYOUT_GRADIENT_WIDTH = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_seek_gradation_width);
    }

    /**
     * onFinishInflate calls this, once the children exist. A layout without a child with the
     * seekBar id throws IllegalArgumentException. The maximum defaults to 100 until setMax changes
     * it.
     */
    private void initialize() throws IllegalArgumentException {
        mSeekBar = (SeekBar)findViewById(R.id.seekBar);
        if (mSeekBar == null) {
            throw new IllegalArgumentException();
        }

        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mSeekDrawable = getContext().getResources().getDrawable(R.drawable.shape_seek_layout_gradient);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The touch area is rebuilt only when the bounds changed, since the hit rect depends on
        // them.
        if (changed) {
            // シークバーの操作エリアを拡張
            changeSeekBarTouchArea();
        }
    }

    private void changeSeekBarTouchArea() {
        // シークバーのタッチエリアを拡張
        RelativeLayout root = (RelativeLayout)this.findViewById(R.id.layout_seek);
        // Posting defers the work until after the current layout pass, when the seek bar's hit
        // rect holds its final position.
        root.post(new Runnable() {
            @Override
            public void run() {
                Rect hitRect = new Rect();

                // シークバーが親ビュー内のどこに位置しているかがRectに格納されます
                mSeekBar.getHitRect(hitRect);

                // 上下に少しふくらませる
                hitRect.top -= 40;
                hitRect.bottom += 20;

                // シークバーに拡張したエリアを追加
                SeekBarTouchDelegate mTouchDelegate = new SeekBarTouchDelegate(hitRect, mSeekBar);

                // The touch delegate must be set on the seek bar's parent, because hit rect
                // coordinates are relative to that parent.
                if (View.class.isInstance(mSeekBar.getParent())) {
                    ((View) mSeekBar.getParent()).setTouchDelegate(mTouchDelegate);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reports the current value with fromUser false each time window focus changes, so the
        // listener can refresh its display.
        if (mOnSeekLayoutChangeListener != null) {
            mOnSeekLayoutChangeListener.onProgressChanged(SeekLayout.this,
                    mSeekBar.getProgress(), mSeekBar.getMax(), false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // At progress 0 nothing is drawn. Example: bar width 220 with 10 padding on each side
        // gives seekWidth 200, and progress 25 of 100 gives pos 10 + 0.25 × 200 = 60. The gradient
        // then spans from 60 minus the gradient width to 60, and vertically from the top to the
        // middle of the bar.
        if (mSeekBar.getProgress() > 0) {
            int seekWidth = mSeekBar.getWidth() - (mSeekBar.getPaddingLeft() + mSeekBar.getPaddingRight());
            int pos = (int)(mSeekBar.getPaddingLeft() + ((float)mSeekBar.getProgress() / mSeekBar.getMax() * seekWidth));
            mSeekDrawable.setBounds(pos - SEEK_LAYOUT_GRADIENT_WIDTH, 0, pos, mSeekBar.getTop() + mSeekBar.getHeight() / 2);
            mSeekDrawable.draw(canvas);
        }
    }

    public final void setOnSeekLayoutChangeListener(OnSeekLayoutChangeListener onSeekLayoutChangeListener) {
        mOnSeekLayoutChangeListener = onSeekLayoutChangeListener;
    }

    public void setMax(int maxProgress) {
        mSeekBar.setMax(maxProgress);
        // Redraws so the gradient matches the new ratio of progress to maximum.
        invalidate();
    }

    public int getSeekBarPaddingLeft() {
        return mSeekBar.getPaddingLeft();
    }

    /**
     * The track width excluding padding, the same width that onDraw uses to place the gradient.
     */
    public int getSeekBarWidth() {
        return mSeekBar.getWidth() - (mSeekBar.getPaddingLeft() + mSeekBar.getPaddingRight());
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
        invalidate();
    }

    /**
     * Invalidates on every change, so the gradient follows the thumb. It then forwards each event
     * to the listener if one is set.
     */
    SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            invalidate();
            if (mOnSeekLayoutChangeListener != null) {
                mOnSeekLayoutChangeListener.onProgressChanged(SeekLayout.this, progress,
                        seekBar.getMax(), fromUser);
            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            if (mOnSeekLayoutChangeListener != null) {
                mOnSeekLayoutChangeListener.onStartTrackingTouch(SeekLayout.this);
            }
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mOnSeekLayoutChangeListener != null) {
                mOnSeekLayoutChangeListener.onStopTrackingTouch(SeekLayout.this);
            }
        }
    };
}
