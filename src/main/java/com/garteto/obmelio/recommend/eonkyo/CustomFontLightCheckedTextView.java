/*
 * Checked text view that, only when the default locale equals Locale.JAPAN, switches to a light
 * Japanese font loaded from the system font directory and replaces the font padding with
 * dimension-based top and bottom padding. All three constructors run init, and the typeface is
 * cached in a static field shared by every instance.
 */
package com.garteto.obmelio.recommend.eonkyo;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import com.garteto.obmelio.recommend.LOG;
import com.garteto.obmelio.recommend.R;

import java.io.File;
import java.util.Locale;

public class CustomFontLightCheckedTextView extends AppCompatCheckedTextView {
	private static Typeface LIGHT_FONT;

	public CustomFontLightCheckedTextView(Context context) {
		super(context);
		init();
	}

	public CustomFontLightCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CustomFontLightCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Locale locale = Locale.getDefault();
		// Any failure, such as a missing font file, is only logged; the view keeps its default
		// look and LIGHT_FONT stays null, so the next instance tries the load again.
		if ( Locale.JAPAN.equals( locale )) {
			try {
				if ( LIGHT_FONT == null ) {
					LOG.e("Load " + "Font " + "NotoSansCJKjp-Light.otf");
					LIGHT_FONT = Typeface.createFromFile(new File("/system/fonts/", "NotoSansCJKjp-Light.otf"));
				}
				setTypeface(LIGHT_FONT);
				setIncludeFontPadding(false);
				setPadding(
						0,
						getResources().getDimensionPixelSize( R.dimen.font_padding_top),
						0,
						getResources().getDimensionPixelSize( R.dimen.font_padding_bottom));

			} catch ( Exception e ) {
				LOG.e("Font "+  "Error : " + e.toString());
			}
		}
	}
}
