package com.obmelio.ru.musicplayer.player;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * <p><code>SeekBarTouchDelegate</code> delegates touches made on SeekBar with
 * infinite size to the actual SeekBar for handle with touchEvent even if
 * the SeekBar stand outside the parent view.
 *
 */
public class SeekBarTouchDelegate extends TouchDelegate {
    private final Rect mBounds;

    /**
     * The child view that should receive motion events
     */
    private final View mDelegateView;

    /**
     * Whether or not the child delegate was targeted. This will be true
     * only when the touch began within the source bounds
     */
    private boolean mDelegateTargeted;

    /**
     * Constructor.
     * 
     * @param bounds Bounds in local coordinates of the containing view around
     *  which touch events will be interpreted as being applicable to the
     *  delegate view. You can handle events outside parent view.
     * @param delegateView A child view which will receive the synthesized
     *  {@link MotionEvent}s.
     */
    public SeekBarTouchDelegate(Rect bounds, View delegateView) {
        super(bounds, delegateView);

        mBounds = bounds;
        mDelegateView = delegateView;
    }

    /**
     * Events are dispatched unchanged; coordinates are not shifted into the delegate view's frame,
     * so the delegate sees the container's local coordinates.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        boolean sendToDelegate = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Only a touch that starts inside the bounds is delegated.
            if (mBounds.contains(x, y)) {
                mDelegateTargeted = true;
                sendToDelegate = true;
            }
            break;

        // CANCEL is forwarded only if the gesture was delegated, and clears the flag so the next
        // gesture must start inside the bounds again.
        case MotionEvent.ACTION_CANCEL:
            sendToDelegate = mDelegateTargeted;
            mDelegateTargeted = false;
            break;

        // MOVE and UP follow the decision made at DOWN, even after the finger leaves the bounds.
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            sendToDelegate = mDelegateTargeted;
            break;
        }

        // Undelegated events return false so the container handles them itself.
        if (sendToDelegate) {
            return this.mDelegateView.dispatchTouchEvent(event);
        } else {
            return false;
        }
    }
}
