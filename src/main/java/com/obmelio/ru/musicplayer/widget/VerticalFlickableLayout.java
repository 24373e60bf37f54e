/*
 * Makes FlickableLayout count only a fast, mostly vertical, downward drag as a flick, by
 * overriding its isFlick test.
 */
package com.obmelio.ru.musicplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * FlickableLayout that catches a downward flick instead of a flick to the right.
 */
public class VerticalFlickableLayout extends FlickableLayout {

    public VerticalFlickableLayout(Context context) {
        super(context);
    }

    public VerticalFlickableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isFlick(float distanceX, float distanceY, float velocityX, float velocityY) {
        // All three tests must pass; screen y grows downward, so an upward drag has a negative
        // distanceY and fails the first.
        return distanceY > getTouchSlop()
                && Math.abs(distanceY) > Math.abs(distanceX)
                && velocityY > getMinimumFlingVelocity();
    }
}
