/*
 * Shows three stacked image views, the current art in the middle and the previous and next art one
 * width to either side, all moved together by one shared offset. Touches pass through
 * onInterceptTouchEvent and onTouchEvent, which tell a tap from a sideways drag; on release
 * endDrag picks a target and slideTo animates the offset there. When a slide to a side ends, the
 * neighbour art is copied into the middle and the binder is asked to skip, with mSkippedDirection
 * recording it. The later setCurrentAlbumArt call for that direction then shows the new art
 * without sliding it in a second time.
 */
package com.obmelio.ru.musicplayer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

/**
 * Album art of the current track with the previous and next tracks' art on either side. Dragging
 * sideways moves the three; letting go past a third of the width, or with a flick, slides on to
 * the previous or next art and skips there through the binder. A tap calls the click listener.
 */
public class ScrollAlbumArtLayout extends FrameLayout {

    /**
     * Called when the art is tapped.
     */
    public interface onAlbumArtClickListener {
        void onAlbumArtClicked();
    }

    /** Direction values of setCurrentAlbumArt. */
    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_PREV = 1;
    private static final int DIRECTION_NEXT = 2;

    /**
     * Length in milliseconds of both the drag-release slide and the slide or fade that
     * setCurrentAlbumArt runs.
     */
    private static final long ANIMATION_DURATION = 250L;

    private final ImageView mPrevImageView;
    private final ImageView mCurrentImageView;
    private final ImageView mNextImageView;

    /**
     * While this is null a finished slide still shows the neighbour art, but no skip is asked for
     * and mSkippedDirection stays unchanged.
     */
    private IPlaylistPlayer mBinder = null;
    private onAlbumArtClickListener mOnAlbumArtClickListener = null;
    /**
     * Off by default: taps still reach the click listener, but no drag ever starts.
     */
    private boolean mIsScrollEnable = false;

    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    /**
     * Obtained on the down event and recycled in endTouch, so it exists only while a gesture is in
     * progress.
     */
    private VelocityTracker mVelocityTracker = null;
    private float mDownX;
    private float mDownY;
    private boolean mIsDragging = false;
    /**
     * Set by a move past the slop in any direction, so a vertical or disabled drag still stops the
     * release from counting as a tap.
     */
    private boolean mIsMoved = false;
    /** Current art's horizontal offset in pixels; the neighbours sit a width away on each side. */
    private float mOffset = 0f;
    /** Direction of a skip this layout asked for, whose slide is already shown. */
    private int mSkippedDirection = DIRECTION_NONE;
    /**
     * The latest slide, cancelled when another slide or a new drag starts so that two animators
     * never move the offset at once.
     */
    private ValueAnimator mSlideAnimator = null;

    public ScrollAlbumArtLayout(Context context) {
        this(context, null);
    }

    public ScrollAlbumArtLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPrevImageView = addImageView(context);
        mNextImageView = addImageView(context);
        // FrameLayout draws children in the order they are added, so adding the current art last
        // keeps it above both neighbours.
        mCurrentImageView = addImageView(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    private ImageView addImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    public void setBinder(IPlaylistPlayer binder) {
        mBinder = binder;
    }

    public void setScrollEnable(boolean isEnable) {
        mIsScrollEnable = isEnable;
    }

    public void setOnAlbumArtClickListener(onAlbumArtClickListener listener) {
        mOnAlbumArtClickListener = listener;
    }

    public void setPrevAndNextAlbumArt(Drawable prevAlbumArt, Drawable nextAlbumArt) {
        mPrevImageView.setImageDrawable(prevAlbumArt);
        mNextImageView.setImageDrawable(nextAlbumArt);
    }

    /**
     * Shows the current art. With isAnimate, a step to the next (direction 2) or previous (1) track
     * slides the art in from that side, unless this layout's own scroll already did; a changed
     * queue or any other step fades it in.
     */
    public void setCurrentAlbumArt(Drawable albumArt, boolean isQueueChanged, boolean isAnimate,
                                   int direction) {
        // Example: a drag to the next art sets mSkippedDirection to 2; the following call with
        // direction 2 and an unchanged queue gives isScrolled true, so the art that the slide
        // already showed is not animated again.
        final boolean isScrolled = (mSkippedDirection != DIRECTION_NONE)
                && (mSkippedDirection == direction) && !isQueueChanged;
        // Cleared at once, so only the first call after a skip can be treated as already scrolled.
        mSkippedDirection = DIRECTION_NONE;
        // Stops a running slide-in or fade so that its end values cannot overwrite the alpha and
        // offset set below.
        mCurrentImageView.animate().cancel();
        mCurrentImageView.setImageDrawable(albumArt);
        mCurrentImageView.setAlpha(1f);
        setOffset(0f);

        if (!isAnimate || isScrolled) {
            return;
        }
        // Width is 0 before the first layout, and a slide from 0 would not move, so the fade
        // branch is used instead.
        final int width = getWidth();
        if (!isQueueChanged && direction == DIRECTION_NEXT && width > 0) {
            // Example: with width 600 the art starts at 600, where the next art sat, and moves to
            // 0 over 250 ms.
            mCurrentImageView.setTranslationX(width);
            mCurrentImageView.animate().translationX(0f).setDuration(ANIMATION_DURATION);
        } else if (!isQueueChanged && direction == DIRECTION_PREV && width > 0) {
            mCurrentImageView.setTranslationX(-width);
            mCurrentImageView.animate().translationX(0f).setDuration(ANIMATION_DURATION);
        } else {
            mCurrentImageView.setAlpha(0f);
            mCurrentImageView.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        }
    }

    /**
     * Example: with width 600 and offset -200 the previous art sits at -800, the current at -200
     * and the next at 400.
     */
    private void setOffset(float offset) {
        mOffset = offset;
        final int width = getWidth();
        mPrevImageView.setTranslationX(offset - width);
        mCurrentImageView.setTranslationX(offset);
        mNextImageView.setTranslationX(offset + width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The neighbours' positions depend on the width, so they are placed again at the kept
        // offset whenever the size changes.
        setOffset(mOffset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Sees every down and move sent to the children; returning true once a drag starts makes
        // the children receive a cancel and sends the rest of the gesture to onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                break;
            default:
                break;
        }
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event; returning true asks for the rest of
                // the gesture, which a tap needs.
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackMove(ev);
                if (mIsDragging) {
                    // Measured from the down point, not the last move, so the offset always equals
                    // the finger's whole travel.
                    dragTo(ev.getX() - mDownX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The up event is added so the release velocity includes the last movement.
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                if (mIsDragging) {
                    endDrag(ev.getX() - mDownX);
                } else if (!mIsMoved) {
                    performClick();
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    // A cancelled drag slides back to the centre and never skips.
                    slideTo(0f, DIRECTION_NONE);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // Runs the normal click handling first; the result is true whenever a listener is set.
        boolean handled = super.performClick();
        if (mOnAlbumArtClickListener != null) {
            mOnAlbumArtClickListener.onAlbumArtClicked();
            return true;
        }
        return handled;
    }

    private void startTouch(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mIsDragging = false;
        mIsMoved = false;
        if (mVelocityTracker == null) {
            // Reuses the tracker when one is left, otherwise takes one from the pool.
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    /**
     * A sideways move past the touch slop starts a drag when scrolling is on; the parents then
     * leave the rest of the gesture to this layout.
     */
    private void trackMove(MotionEvent ev) {
        if (mVelocityTracker != null) {
            mVelocityTracker.addMovement(ev);
        }
        final float dx = ev.getX() - mDownX;
        final float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
            mIsMoved = true;
        }
        // Example: with a slop of 16, dx 30 and dy 10 start a drag; dx 30 and dy 40 only mark the
        // touch as moved.
        if (!mIsDragging && mIsScrollEnable && Math.abs(dx) > mTouchSlop
                && Math.abs(dx) > Math.abs(dy)) {
            mIsDragging = true;
            mCurrentImageView.animate().cancel();
            mCurrentImageView.setAlpha(1f);
            if (mSlideAnimator != null) {
                // A cancelled slide does not skip, so cutting one short by dragging again never
                // triggers a skip.
                mSlideAnimator.cancel();
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /**
     * The art follows the finger only towards a side that has art.
     */
    private void dragTo(float dx) {
        // Example: dragging right by 100 with no previous art leaves the offset at 0.
        if ((dx > 0 && mPrevImageView.getDrawable() == null)
                || (dx < 0 && mNextImageView.getDrawable() == null)) {
            dx = 0f;
        }
        setOffset(dx);
    }

    private void endDrag(float dx) {
        float velocityX = 0f;
        if (mVelocityTracker != null) {
            // Units of 1000 give the velocity in pixels per second, the same unit as
            // mMinimumFlingVelocity.
            mVelocityTracker.computeCurrentVelocity(1000);
            velocityX = mVelocityTracker.getXVelocity();
        }
        final int width = getWidth();
        final boolean isFling = Math.abs(velocityX) > mMinimumFlingVelocity;
        // Example: with width 900, dx 350 passes the 300 third; dx 200 still goes to the previous
        // art if the rightward speed passes the fling minimum.
        if (mPrevImageView.getDrawable() != null && dx > 0
                && (dx > width / 3f || (isFling && velocityX > 0))) {
            slideTo(width, DIRECTION_PREV);
        } else if (mNextImageView.getDrawable() != null && dx < 0
                && (-dx > width / 3f || (isFling && velocityX < 0))) {
            slideTo(-width, DIRECTION_NEXT);
        } else {
            // A short, slow drag, or one towards a side with no art, returns to the centre.
            slideTo(0f, DIRECTION_NONE);
        }
    }

    private void endTouch() {
        mIsDragging = false;
        if (mVelocityTracker != null) {
            // A recycled tracker must not be used again, hence the null.
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Slides the three arts to the given offset, then skips in the given direction. The neighbour
     * art then stands where the current art was, until setCurrentAlbumArt sets the new one.
     */
    private void slideTo(final float offset, final int direction) {
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        // Starts from the current offset, so the slide continues from where the finger let go.
        final float start = mOffset;
        ValueAnimator animator = ValueAnimator.ofFloat(start, offset);
        mSlideAnimator = animator;
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // A cancelled ValueAnimator also calls onAnimationEnd, so this flag keeps a cancelled
            // slide from skipping.
            private boolean mIsCanceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mIsCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mIsCanceled || direction == DIRECTION_NONE) {
                    return;
                }
                if (direction == DIRECTION_NEXT) {
                    // The neighbour art goes into the middle before the offset is reset, so the
                    // view does not jump back to the old art.
                    mCurrentImageView.setImageDrawable(mNextImageView.getDrawable());
                } else {
                    mCurrentImageView.setImageDrawable(mPrevImageView.getDrawable());
                }
                setOffset(0f);
                skip(direction);
            }
        });
        animator.start();
    }

    private void skip(int direction) {
        if (mBinder == null) {
            return;
        }
        // Recorded before the skip call, so the setCurrentAlbumArt call for this direction finds
        // it.
        mSkippedDirection = direction;
        if (direction == DIRECTION_NEXT) {
            mBinder.skipToNext();
        } else {
            // true: to the previous track even when the current one has played a while.
            mBinder.skipToPrevious(true);
        }
    }
}
