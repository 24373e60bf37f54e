package com.obmelio.ru.musicplayer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

import java.io.File;
import java.util.Hashtable;

/**
 *CustomFontFamilyTextView<br>
 * This class provides  custom font family.
 */
public class CustomFontFamilyTextView extends TextView {

	private final static String TAG = CustomFontFamilyTextView.class.getSimpleName();
	private final static boolean DEBUG = false;

	private	static	String	FONT_FILE_PATH_LIGHT		 = "/system/fonts/NotoSansCJKjp-Light.otf";
	private	static	String	FONT_FILE_PATH_THIN			 = "/system/fonts/NotoSansCJKjp-Thin.otf";
	private	static	String	FONT_FILE_PATH_REGULAR		 = "/system/fonts/NotoSansCJKjp-Regular.otf";
	private	static	String	FONT_FILE_PATH_BOLD			 = "/system/fonts/NotoSansCJKjp-Bold.otf";
	private	static	String	FONT_FILE_PATH_MEDIUM		 = "/system/fonts/NotoSansCJKjp-Medium.otf";

	private static String TYPEFACE_NOTO_SANS_LIGHT = "noto-sans-light";
	private static String TYPEFACE_NOTO_SANS_THIN = "noto-sans-thin";
	private static String TYPEFACE_NOTO_SANS_REGULAR = "noto-sans-regular";
	private static String TYPEFACE_NOTO_SANS_BOLD = "noto-sans-bold";
	private static String TYPEFACE_NOTO_SANS_MEDIUM = "noto-sans-medium";
	/**
	 * A Typeface is cached in this Hash table and reused.
	 */
	private static final Hashtable<String, Typeface> sTypefaceCache = new Hashtable<String, Typeface>();

	public CustomFontFamilyTextView(Context context) {
		super(context);
	}

	public CustomFontFamilyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCustomTypeface(context, attrs);
	}

	public CustomFontFamilyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setCustomTypeface(context, attrs);
	}

	public CustomFontFamilyTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setCustomTypeface(context, attrs);
	}
	
	/**
	 * Maps one of the five attribute names to a system font path. Any other name gives no path,
	 * and getTypeface returns null for it. A null name throws on equals().
	 */
	private static String getFontFilePath(final String fontName) {
		String fontFilePath = "";
		if (fontName.equals(TYPEFACE_NOTO_SANS_LIGHT)) {
			fontFilePath = FONT_FILE_PATH_LIGHT;
		} else if (fontName.equals(TYPEFACE_NOTO_SANS_THIN)) {
			fontFilePath = FONT_FILE_PATH_THIN;
		} else if (fontName.equals(TYPEFACE_NOTO_SANS_REGULAR)) {
			fontFilePath = FONT_FILE_PATH_REGULAR;
		} else if (fontName.equals(TYPEFACE_NOTO_SANS_BOLD)) {
			fontFilePath = FONT_FILE_PATH_BOLD;
		} else if (fontName.equals(TYPEFACE_NOTO_SANS_MEDIUM)) {
			fontFilePath = FONT_FILE_PATH_MEDIUM;
		}

		return fontFilePath;
	}

	/**
	 * Get Typeface for the given font name
	 * @param fontName font name
	 * @return Typeface
	 */
	public static Typeface getTypeface(final String fontName) {
		final String fontFilePath = getFontFilePath(fontName);
		if (fontFilePath.equals("")) {
			return null;
		}

		// The check and the create run under one lock. Otherwise two threads could both miss the
		// cache and both create the same Typeface.
		synchronized (sTypefaceCache) {
			// The cache is keyed by file path, not by font name.
			if (!sTypefaceCache.containsKey(fontFilePath)) {
				// A missing file falls back to Light. The missing path itself is never cached, so
				// this file check repeats on every call for it.
				if (!(new File(fontFilePath).exists())) {
					// If the font file does not exist, fall back to the font file for Light.
					if (sTypefaceCache.containsKey(FONT_FILE_PATH_LIGHT))  {
						return sTypefaceCache.get(FONT_FILE_PATH_LIGHT);
					} else {
						// If the Light font file exists, create its Typeface and register it in the cache.
						if (new File(FONT_FILE_PATH_LIGHT).exists()) {
							Typeface tf = Typeface.createFromFile(FONT_FILE_PATH_LIGHT);
							sTypefaceCache.put(FONT_FILE_PATH_LIGHT, tf);
							return tf;
						} else {
							// Neither file exists. Callers get null and keep their current
							// typeface.
							return null;
						}
					}
				}

				// Create the Typeface from the font file and save it in the cache.
				final Typeface tf = Typeface.createFromFile(fontFilePath);
				sTypefaceCache.put(fontFilePath, tf);
			}
			return sTypefaceCache.get(fontFilePath);
		}
	}

	/**
	 * Set Typeface for received AttributeSet
	 * @param context context
	 * @param attrs AttributeSet
	 */
	private void setCustomTypeface(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontFamilyTextView);
		if (typedArray == null) {
			return;
		}

		// Index 0 is the first attribute of the CustomFontFamilyTextView styleable.
		final String fontName = typedArray.getString(0);
		if (fontName != null) {
			Typeface typeface = getTypeface(fontName);
			if (typeface != null) {
				setTypeface(typeface);
			}
		}

		// The TypedArray is recycled only on this path; the early returns above never obtained one
		// or got null.
		typedArray.recycle();
	}
}
