/*
 * Shows one face preview image in the selection pager and animates it as pages scroll. Page 0
 * shows the default face and page 1 the artwork face. The drawable's intrinsic height is captured
 * once so the image can be scaled to the view height through an image matrix. SelectPlayerFragment
 * calls the scale-down method for the page leaving and the scale-up method for the page arriving.
 * Each call also sizes a dark mask view to cover exactly the scaled image.
 */
package com.obmelio.ru.musicplayer.player.dap;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obmelio.ru.musicplayer.R;

public class PlayerSwitcherFragment extends Fragment
        implements SelectPlayerFragment.ChangeImageViewScale {
    private static final String PARAM_FRAGMENT_NUM = "PlayerSwitcherFragment.PARAM_FRAGMENT_NUM";

    private ImageView mPlayerImageView = null;
    private ImageView mMaskImageView = null;
    /**
     * Opaque black drawable used as the mask image; its alpha is changed on each scroll step and
     * sets how dark the preview looks.
     */
    private ColorDrawable mColorDrawable = new ColorDrawable(0xFF000000);
    /**
     * Stays -1 until the preview drawable has been measured; both scale methods divide the view
     * height by it.
     */
    private int mDrawableHeight = -1;

    /**
     * Reads the height from the drawable already set on mPlayerImageView, not from the given
     * resource ID.
     */
    private void getResourceSize(int resourceID) {
        if(mDrawableHeight != -1) {
            //最初の一回のみPlayerImageViewにセットされたイメージのサイズを取得
            return;
        }
        Drawable drawable = mPlayerImageView.getDrawable();
        if (drawable != null) {
            mDrawableHeight = drawable.getIntrinsicHeight();
        }
    }

    public static PlayerSwitcherFragment newInstance(int position) {
        PlayerSwitcherFragment fragmentFirst = new PlayerSwitcherFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_FRAGMENT_NUM, position);
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void changeImageViewScaleDown(float positionOffset) {

        float scaleStartFactor = 0.6799531f;
        float grayScaleStartFactor = 153.0f;  //255 * (60%)

        // Scale falls from 1.0 at offset 0 to scaleStartFactor at offset 1, and alpha rises as
        // round(153 * offset). For offset 0.5 this gives a scale of about 0.84 and alpha 77.
        float scaleRate = (1.0f - positionOffset) * (1.0f - scaleStartFactor) + scaleStartFactor;
        float remain = 1.0f - positionOffset;
        int alpha = Math.round(grayScaleStartFactor - remain * grayScaleStartFactor);
        mColorDrawable.setAlpha(alpha);

        mPlayerImageView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();

        float dw = mPlayerImageView.getWidth() * (scaleRate);
        float dh = mPlayerImageView.getHeight() * (scaleRate);
        // Places the dw-wide box against the right edge: with a 400 px wide view at scale 0.84, dw
        // is 336 and tx is 64.
        float tx = (mPlayerImageView.getWidth() - dw);
        float ty = (mPlayerImageView.getHeight() / 2.0f) - (dh / 2.0f);

        // Factor that fits the drawable's intrinsic height to the view height; it is applied
        // together with the scroll scale.
        float rate = mPlayerImageView.getHeight() / (float) mDrawableHeight;

        //scale and position the player image
        matrix.postScale(rate * scaleRate, rate * scaleRate);
        matrix.postTranslate(tx, ty);
        mPlayerImageView.setImageMatrix(matrix);
        mPlayerImageView.invalidate();

        //update mask view.
        int left = Math.round(tx);
        int top = Math.round(ty);
        int right = Math.round(tx + dw);
        int bottom = Math.round(ty + dh);
        Rect rect = new Rect();
        // The clip rectangle equals the scaled image area, so the dark mask covers the image and
        // nothing around it.
        rect.set(left, top, right, bottom);
        mMaskImageView.setImageDrawable(mColorDrawable);
        ViewCompat.setClipBounds(mMaskImageView, rect);
        mMaskImageView.invalidate();
    }

    @Override
    public void changeImageViewScaleUp(float positionOffset) {
        float scaleStartFactor = 0.6799531f;
        float grayScaleStartFactor = 153.0f;  //255 * (60%)

        // Mirror of scale-down: scale rises from scaleStartFactor at offset 0 to 1.0 at offset 1,
        // while alpha falls from 153 to 0. At offset 0.3 the scale is about 0.78 and alpha 107.
        float scaleRate = (positionOffset) * (1.0f - scaleStartFactor) + scaleStartFactor;
        int alpha = Math.round(grayScaleStartFactor - positionOffset * grayScaleStartFactor);
        mColorDrawable.setAlpha(alpha);

        mPlayerImageView.setScaleType(ImageView.ScaleType.MATRIX);
        Matrix matrix = new Matrix();

        float dw = mPlayerImageView.getWidth() * scaleRate;
        float dh = mPlayerImageView.getHeight() * scaleRate;
        // The growing image stays pinned to the left edge and is centred vertically.
        float tx = 0.0f;
        float ty = (mPlayerImageView.getHeight() / 2.0f) - (dh / 2.0f);

        float rate = mPlayerImageView.getHeight() / (float) mDrawableHeight;

        //scale and position the player image
        matrix.postScale(rate * scaleRate, rate * scaleRate);
        matrix.postTranslate(tx, ty);
        mPlayerImageView.setImageMatrix(matrix);
        mPlayerImageView.invalidate();

        //update mask view.
        int left = Math.round(tx);
        int top = Math.round(ty);
        int right = Math.round(tx + dw);
        int bottom = Math.round(ty + dh);
        Rect rect = new Rect();
        rect.set(left, top, right, bottom);
        mMaskImageView.setImageDrawable(mColorDrawable);
        ViewCompat.setClipBounds(mMaskImageView, rect);
        mMaskImageView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_player_switcher_dap, container, false);
        Bundle args = new Bundle(getArguments());
        int position = args.getInt(PARAM_FRAGMENT_NUM);
        mPlayerImageView = (ImageView) fragmentLayout.findViewById(R.id.image_view_player);
        mMaskImageView = (ImageView) fragmentLayout.findViewById(R.id.image_view_mask);
        // Positions other than 0 and 1 leave the image empty and mDrawableHeight at -1.
        switch (position) {
            case 0:
                mPlayerImageView.setImageDrawable(getResources().getDrawable(R.drawable.player_switcher_default_face_large));
                getResourceSize(R.drawable.player_switcher_default_face_large);
                break;
            case 1:
                mPlayerImageView.setImageDrawable(getResources().getDrawable(R.drawable.player_switcher_art_work_face_large));
                getResourceSize(R.drawable.player_switcher_art_work_face_large);
                break;
            default:
                break;
        }
        return fragmentLayout;
    }
}
