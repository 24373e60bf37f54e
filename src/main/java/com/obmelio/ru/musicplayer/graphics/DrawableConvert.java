package com.obmelio.ru.musicplayer.graphics;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;

import com.obmelio.configuration.Configuration;
import com.obmelio.ru.musicplayer.app.AlbumArtManager;

/**
 * Create graphics converters object for every particular hardware.
 */
public class DrawableConvert {

    /**
     * return new graphics converted object for current hardware, or null if none is needed
     */
    public static AlbumArtManager.IDrawableConvert getInstance() {
        // A converter is returned only for brand 1 with a product type other than 0. Every other
        // combination returns null, so callers must handle null.
        int brand = Configuration.getProductBrand();
        if (brand == 1) {
            int type = Configuration.getProductType();
            if (type == 0) {
                return null;
            }
            return new ObmelioAlbumArtConvert();
        } else {
            return null;
        }
    }

    /**
     * Object class implementation of grey album art.
     * Works with AlbumArtManager IDrawableConvert;
     */
    private static class ObmelioAlbumArtConvert implements AlbumArtManager.IDrawableConvert {

        /**
         * Converting drawable to grey drawable in case state equal 3.
         * for other states the drawable is just returned
         * @param drawable of current album art or logo
         */
        @Override
        public Drawable onConvert(Drawable drawable, int state){
            // Saturation 0 turns every pixel grey. For any other state the drawable is returned
            // unchanged.
            if (state == 3) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                // The filter is set on the passed drawable itself, so the caller's instance is
                // altered and that same object is returned.
                drawable.setColorFilter(colorFilter);
            }
            return drawable;
        }
    }
}
