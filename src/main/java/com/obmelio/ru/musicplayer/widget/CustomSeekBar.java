/*
 * Extends SeekBar; the one-argument constructor is private, so other code creates it with context
 * plus layout attributes, as inflation does.
 */
package com.obmelio.ru.musicplayer.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    private CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressDrawables(Drawable secondaryDrawable, Drawable primaryDrawable) {

    }
    public void setThumbDrawable(Drawable thumb){

    }

}
