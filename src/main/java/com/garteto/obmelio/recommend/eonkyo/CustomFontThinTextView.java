/*
 * A text view that switches to a thin CJK font when the default locale is Locale.JAPAN, loading it
 * from the system font directory, and replaces the font's built-in padding with top and bottom
 * padding from dimension resources. All three constructors call init(). The loaded Typeface is
 * kept in a static field, so one successful load is reused by every later instance. In other
 * locales the view keeps its default styling.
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

public class CustomFontThinTextView extends AppCompatTextView{

    private static Typeface LIGHT_FONT;

    public CustomFontThinTextView(Context context) {
        super(context);
        init();
    }

    public CustomFontThinTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomFontThinTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        Locale locale = Locale.getDefault();

        // Locale.equals compares the whole locale, so a Japanese locale without the JP country
        // does not take this branch.
        if (Locale.JAPAN.equals(locale)) {
            try {
                if (LIGHT_FONT == null) {
                    LOG.e("Load Font NotoSansCJKjp-Thin.otf");
                    LIGHT_FONT = Typeface.createFromFile(new File("/system/fonts/", "NotoSansCJKjp-Thin.otf"));
                }
                setTypeface(LIGHT_FONT);
                setIncludeFontPadding(false); //余計なパディングを解除する
                setPadding(0, getResources().getDimensionPixelSize(R.dimen.font_padding_top), 0,
                        getResources().getDimensionPixelSize(R.dimen.font_padding_bottom));
            } catch (Exception e) {
                // On failure LIGHT_FONT stays null, so the next instance tries to load the file
                // again. This instance keeps whatever was applied before the call that threw.
                LOG.e("Font Error : " + e);
            }
        }
    }
}
