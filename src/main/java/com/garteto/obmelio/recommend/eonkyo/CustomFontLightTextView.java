/*
 * Text view that applies the same Japanese-locale light font and padding as
 * CustomFontLightCheckedTextView, for plain text rather than checkable rows. Each constructor
 * calls init after the superclass has applied the view's attributes, so padding set in init
 * replaces any padding given in XML.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;

import java.io.File;
import java.util.Locale;

/**
 * <p>
 * NotoSansCJKjp-Light.otf Font of Japanese is set at creation time.
 * </p>
 */
public class CustomFontLightTextView extends AppCompatTextView {
    /**
     * <p>
     * Cache of Typeface.
     * (The font file is loaded only once.)
     * </p>
     **/
    private static Typeface LIGHT_FONT;

    public CustomFontLightTextView(Context context) {
        super( context );
        init();
    }

    public CustomFontLightTextView(Context context, AttributeSet attrs) {
        super( context, attrs );
        init();
    }

    public CustomFontLightTextView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        init();
    }

    private void init() {
        Locale locale = Locale.getDefault();
        // Matches only the ja_JP locale; plain ja, or Japanese with another country, keeps the
        // default font.
        if ( Locale.JAPAN.equals( locale ) ) {
            try {
                if ( LIGHT_FONT == null ) {
                    LOG.e( "Load " + "Font " + "NotoSansCJKjp-Light.otf" );
                    LIGHT_FONT = Typeface.createFromFile( new File( "/system/fonts/", "NotoSansCJKjp-Light.otf" ) );
                }
                setTypeface( LIGHT_FONT );
                setIncludeFontPadding( false );
                // Left and right padding become 0 and top and bottom come from dimensions, making
                // up for the font padding switched off above.
                setPadding( 0,
                        getResources().getDimensionPixelSize( R.dimen.font_padding_top ),
                        0,
                        getResources().getDimensionPixelSize( R.dimen.font_padding_bottom ) );

            } catch (Exception e) {
                // The exception is not rethrown, so the view is still created with its default
                // typeface and padding.
                LOG.e( "Font " + "Error : " + e.toString() );
            }
        }
    }
}
