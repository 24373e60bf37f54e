package com.obmelio.ru.musicplayer;

/**
 * Build settings of this product (the obmelio flavour, release build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "obmelio";
    /** Main activity of the flavour; null lets the code fall back to AppConfiguration. */
    public static final Class<?> MAIN_ACTIVITY_CLASS = null;
}
