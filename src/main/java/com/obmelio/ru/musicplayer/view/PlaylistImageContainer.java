package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Frame of a playlist row's image: one image view filling it, which shows the playlist image or
 * the loading placeholder that PlaylistDrawable sets.
 */
public class PlaylistImageContainer extends FrameLayout {

    private final ImageView mImageView;

    public PlaylistImageContainer(Context context) {
        this(context, null);
    }

    public PlaylistImageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Drawable getImageDrawable() {
        return mImageView.getDrawable();
    }

    public void setImageDrawable(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }
}
