package com.obmelio.ru.musicplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout that watches the touches passing through it, without taking them from its children,
 * and calls the fling listener on a left-to-right flick. Flicks are caught until
 * setIsCatchFlick(false).
 */
public class FlickableLayout extends FrameLayout {

    /**
     * Called once for each flick caught.
     */
    public interface IOnFlingListener {
        void onFling();
    }

    private IOnFlingListener mOnFlingListener = null;
    private boolean mIsCatchFlick = true;
    private final GestureDetector mGestureDetector;
    /** Distance in pixels that a move must pass to count as a flick. */
    private final int mTouchSlop;
    /** Speed in pixels per second that a flick must pass. */
    private final int mMinimumFlingVelocity;

    public FlickableLayout(Context context) {
        this(context, null);
    }

    public FlickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || mOnFlingListener == null) {
                    return false;
                }
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                if (isFlick(distanceX, distanceY, velocityX, velocityY)) {
                    mOnFlingListener.onFling();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnFlingListener(IOnFlingListener listener) {
        mOnFlingListener = listener;
    }

    public void setIsCatchFlick(boolean isCatchFlick) {
        mIsCatchFlick = isCatchFlick;
    }

    /**
     * A flick to the right: the move is mostly horizontal and both its distance and its speed
     * pass the system's thresholds.
     */
    protected boolean isFlick(float distanceX, float distanceY, float velocityX, float velocityY) {
        return distanceX > mTouchSlop
                && Math.abs(distanceX) > Math.abs(distanceY)
                && velocityX > mMinimumFlingVelocity;
    }

    protected int getTouchSlop() {
        return mTouchSlop;
    }

    protected int getMinimumFlingVelocity() {
        return mMinimumFlingVelocity;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        if (mIsCatchFlick) {
            mGestureDetector.onTouchEvent(ev);
            // The rest of the gesture is asked for even when no child takes the down event.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                handled = true;
            }
        }
        return handled;
    }
}
