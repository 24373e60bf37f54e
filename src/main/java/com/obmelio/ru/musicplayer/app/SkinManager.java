/*
 * Supplies the app's skin-dependent look from static state: fixed colors, styled preference text,
 * list state drawables and color lists, album-art sizes, and PNG images decoded from assets and
 * scaled to the display width. Two static fields are shared by every caller: m_skin_mode, which
 * picks the asset subfolder and prefixes cache keys, and m_cache, an LruCache of decoded bitmaps.
 * Image lookups go through getImageDrawable(Context, String, CACHE_MODE), which checks the cache,
 * decodes and scales on a miss, and then stores the result. Every color getter switches on
 * m_skin_mode but has only a MODE_NORMAL/default branch, so it returns the same value in every
 * mode. Calling setSkinMode before a lookup changes that lookup's folder and key.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.nolog;

public class SkinManager {

    /**
     * Chooses whether getImageDrawable uses m_cache; with DISABLE every call decodes and scales a
     * fresh bitmap, and that bitmap is not kept.
     */
    public static enum CACHE_MODE {
        ENABLE,
        DISABLE
    }

    /**
     * Selects the asset subfolder ("default/" or "skin1/") and forms the first part of each cache
     * key.
     */
    public static enum SKIN_MODE {
        MODE_NORMAL,
        MODE_SKIN_1,
    }

    /**
     * Shared by all threads and callers; there is no synchronization around reads and writes.
     */
    private static SKIN_MODE m_skin_mode = SKIN_MODE.MODE_NORMAL;

    /**
     * Created once, in the static initializer below, so it is in place before any static method
     * runs.
     */
    private static LruCache<String,Bitmap> m_cache = null;

    static {

        /* LruCache */
        // cache size in KB: 1/16 of the max memory
        int cacheSize = ((int)(Runtime.getRuntime().maxMemory() / 1024)) / 16;
        String message = "cacheSize=" + cacheSize;
        nolog.out();
        // The budget is counted in KB to match sizeOf; for example, a maxMemory of 256 MB gives
        // 262144 KB / 16 = 16384 KB of bitmaps before least-recently-used entries are evicted.
        m_cache =
            new LruCache<String,Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Returns KB so it matches the KB budget; a 1080x1080 ARGB_8888 bitmap is
                    // 4,665,600 bytes, which gives 4556 KB here. Integer division counts a bitmap
                    // under 1 KB as 0.
                    return value.getByteCount() / 1024;
                }
            };
    }

    /**
     * Affects only lookups made after the call. Bitmaps already cached stay keyed by their skin mode.
     */
    public static void setSkinMode(SKIN_MODE mode) {
        // Also changes which asset folder getImageDrawable and getPathForAssert look in.
        m_skin_mode = mode;
    }

    /**
     * Both spans cover the whole text with flags 0: the text is drawn 1.5 times the normal size
     * and in yellow.
     */
    public static SpannableString getSettingPrefCategoryTitle(String title) {
        SpannableString string = new SpannableString(title);
        string.setSpan(new RelativeSizeSpan(1.5f), 0, string.length(), 0);
        string.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, string.length(), 0);
        return string;
    }

    /**
     * Shrinks the whole title to 0.8 of the normal size and leaves its color unchanged.
     */
    public static SpannableString getSettingPrefTitle(String title) {
        SpannableString string = new SpannableString(title);
        string.setSpan(new RelativeSizeSpan(0.8f), 0, string.length(), 0);
        return string;
    }

    /**
     * Adds no spans, so the summary keeps the default preference style.
     */
    public static SpannableString getSettingPrefSummary(String summary) {
        SpannableString string = new SpannableString(summary);
        return string;
    }

    public static int getAlbumArtSizeSmall(Context context) {
        // getDimension already returns pixels scaled for the screen density; intValue truncates,
        // so 72.75 px becomes 72.
        return Float.valueOf(context.getResources().getDimension(R.dimen.ONKAlbumArtSizeSmall)).intValue();
    }

    public static int getAlbumArtSizeMedium(Context context) {
        return Float.valueOf(context.getResources().getDimension(R.dimen.ONKAlbumArtSizeMedium)).intValue();
    }

    /**
     * Takes no context and returns the same display width that getImageDrawable uses to choose its
     * scale bucket.
     */
    public static int getAlbumArtSizeLarge() {
        return Commons.getDisplayWidth();
    }

    /**
     * Each getColor method follows this pattern; to give a skin its own value, add a case for that
     * mode to the method's switch.
     */
    public static int getColor000000() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#000000");
                break;
        }
        return color;
    }

    /**
     * Goes through colorFromARGB because this value carries an alpha byte; an alpha of 00 makes it
     * fully transparent.
     */
    public static int getColor00000000() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromARGB("#00000000");
                break;
        }
        return color;
    }

    public static int getColor008896() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#008896");
                break;
        }
        return color;
    }

    public static int getColor00AFDB() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#00AFDB");
                break;
        }
        return color;
    }

    public static int getColor00CBDE() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#00CBDE");
                break;
        }
        return color;
    }

    public static int getColor00FFFF() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#00FFFF");
                break;
        }
        return color;
    }

    public static int getColor2E2E2E() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#2E2E2E");
                break;
        }
        return color;
    }

    public static int getColor333333() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#333333");
                break;
        }
        return color;
    }

    public static int getColor404040() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#404040");
                break;
        }
        return color;
    }

    /**
     * Alpha 0x50 is 80 of 255, so this is black at about 31% opacity.
     */
    public static int getColor50000000() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromARGB("#50000000");
                break;
        }
        return color;
    }

    public static int getColor525252() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#525252");
                break;
        }
        return color;
    }

    public static int getColor606060() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#606060");
                break;
        }
        return color;
    }

    public static int getColor666666() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#666666");
                break;
        }
        return color;
    }

    public static int getColor7B5831() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#7B5831");
                break;
        }
        return color;
    }

    /**
     * Alpha 0x80 is 128 of 255, so this is black at about 50% opacity.
     */
    public static int getColor80000000() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromARGB("#80000000");
                break;
        }
        return color;
    }

    public static int getColor808080() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#808080");
                break;
        }
        return color;
    }

    public static int getColor999999() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#999999");
                break;
        }
        return color;
    }

    public static int getColorB2B2B2() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#B2B2B2");
                break;
        }
        return color;
    }

    public static int getColorB3B3B3() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#B3B3B3");
                break;
        }
        return color;
    }

    /**
     * Alpha 0xC0 is 192 of 255, so this is black at about 75% opacity.
     */
    public static int getColorC0000000() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromARGB("#C0000000");
                break;
        }
        return color;
    }

    public static int getColorCCCCCC() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#CCCCCC");
                break;
        }
        return color;
    }

    public static int getColorE58A00() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#E58A00");
                break;
        }
        return color;
    }

    public static int getColorE6E6E6() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#E6E6E6");
                break;
        }
        return color;
    }

    public static int getColorEDEDED() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#EDEDED");
                break;
        }
        return color;
    }

    public static int getColorF7F7F7() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#F7F7F7");
                break;
        }
        return color;
    }

    public static int getColorFECC32() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#FECC32");
                break;
        }
        return color;
    }

    public static int getColorFF9900() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#FF9900");
                break;
        }
        return color;
    }

    public static int getColorFFCC33() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#FFCC33");
                break;
        }
        return color;
    }

    public static int getColorFFD24D() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#FFD24D");
                break;
        }
        return color;
    }

    public static int getColorFFFFFF() {
        int color;

        switch (m_skin_mode) {
            case MODE_NORMAL:
            default:
                color = colorFromRGB("#FFFFFF");
                break;
        }
        return color;
    }

    /**
     * StateListDrawable uses the first state spec that matches, in the order added: a selected or
     * pressed row shows EDEDED, and any other unpressed row shows black.
     */
    public static StateListDrawable getLibraryListViewBackGroundDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_selected},
                          new ColorDrawable(getColorEDEDED()));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                          new ColorDrawable(getColorEDEDED()));
        drawable.addState(new int[] {-android.R.attr.state_pressed},
                          new ColorDrawable(getColor000000()));
        return drawable;
    }

    /**
     * Same state order as the library list, but the resting background is 333333 instead of black.
     */
    public static StateListDrawable getSlideMenuListViewBackGroundDrawable() {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_selected},
                new ColorDrawable(getColorEDEDED()));
        drawable.addState(new int[] {android.R.attr.state_pressed},
                new ColorDrawable(getColorEDEDED()));
        drawable.addState(new int[] {-android.R.attr.state_pressed},
                new ColorDrawable(getColor333333()));
        return drawable;
    }

    /**
     * ColorStateList also uses the first matching spec: selected or pressed rows get dark 333333
     * text to suit the light EDEDED background, and all other rows get white text.
     */
    public static ColorStateList getLibraryListTextColorList() {
        return new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {-android.R.attr.state_selected}
                },
                new int[] {
                        getColor333333(),
                        getColor333333(),
                        getColorFFFFFF()
                });
    }

    /**
     * All three states map to 999999, so detail text keeps the same color whatever the row state.
     */
    public static ColorStateList getLibraryListDetailTextColorList() {
        return new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {-android.R.attr.state_selected}
                },
                new int[] {
                        getColor999999(),
                        getColor999999(),
                        getColor999999()
                });
    }

    /**
     * Uses the same states and colors as getLibraryListTextColorList.
     */
    public static ColorStateList getSlideMenuListTextColorList() {
        return new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {-android.R.attr.state_selected}
                },
                new int[] {
                        getColor333333(),
                        getColor333333(),
                        getColorFFFFFF()
                });
    }

    /**
     * Copies the bitmap onto a new ARGB_8888 bitmap through a Paint with alpha 126 (about 49%
     * opacity). A null input, an out-of-memory error or any other Throwable is caught and gives
     * null.
     */
    @Nullable
    private static Drawable getDisabledDrawable(Context context, BitmapDrawable in) {
        BitmapDrawable out = null;

        try {
            Bitmap bitmap = in.getBitmap();
            Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(alphaBitmap);
            Paint paint = new Paint();
            paint.setAlpha(126);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            out = new BitmapDrawable(context.getResources(), alphaBitmap);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return out;
    }

    /**
     * Passing DISABLE keeps the faded copy's source bitmap out of m_cache. When getImageDrawable
     * returns null, the cast still succeeds, and the private overload then catches the resulting
     * exception and returns null.
     */
    @Nullable
    public static Drawable getDisabledDrawable(Context context, String name) {
        /* decode without caching */
        return getDisabledDrawable(context, (BitmapDrawable) getImageDrawable(context, name, CACHE_MODE.DISABLE));
    }

    /**
     * Uses the application context and turns caching on.
     */
    @Nullable
    public static Drawable getImageDrawable(Activity activity, String name) {
        return getImageDrawable(activity.getApplicationContext(), name, CACHE_MODE.ENABLE);
    }

    @Nullable
    public static Drawable getImageDrawable(Activity activity, String name, CACHE_MODE enable) {
        return getImageDrawable(activity.getApplicationContext(), name, enable);
    }

    /**
     * Flow: a null context gives null; a cache hit wraps the cached bitmap; otherwise the code
     * decodes img/fullhd/<skin>/<name>.png, scales it, stores it and returns it. A failure returns
     * null and is not cached, so the next call tries again.
     */
    @Nullable
    public static Drawable getImageDrawable(Context context, String name, CACHE_MODE enable) {

        //null safe
        if (context == null) {
            return null;
        }
        context = context.getApplicationContext();
        // The enum's name forms the prefix, so name "play" in normal mode gives the key
        // "MODE_NORMAL/play".
        String cacheKey = m_skin_mode + "/" + name;

        /* caching */
        if(enable == CACHE_MODE.ENABLE) {
            // The cache key combines the skin mode and the name. CACHE_MODE.DISABLE neither
            // reads nor writes the cache.
            Bitmap cache = m_cache.get(cacheKey);
            // A bitmap recycled elsewhere is skipped and decoded again; the put further down then
            // replaces the stale entry.
            if (cache != null && !cache.isRecycled()) {
                // Each hit gets a new BitmapDrawable, so callers do not share bounds or state, but
                // they all share the cached pixels.
                return new BitmapDrawable(context.getResources(), cache);
            }
        }

        /* decode */
        Resources resources = context.getResources();
        InputStream is = null;
        Drawable drawable = null;
        String dir = "img/fullhd/";
        String skin = "";
        // There is no fallback here: if a skin1 asset is missing, open throws IOException and the
        // method returns null.
        switch(m_skin_mode) {
            case MODE_NORMAL:
                skin = "default/";
                break;
            case MODE_SKIN_1:
                skin = "skin1/";
                break;
            default:
                skin = "default/";
                break;
        }
        String location = dir + skin;

        try {
            AssetManager am = resources.getAssets();
            is = new BufferedInputStream(am.open(location + name + ".png"));
            // Decodes the PNG from the buffered stream using the resources' display metrics.
            BitmapDrawable original = new BitmapDrawable(resources, is);
            Bitmap bm = original.getBitmap();
            debugBitmapInfo(name, original);
            /* resize: assets are made for a width of 1080 */
            int displayWidth = Commons.getDisplayWidth();
            int width;
            if(displayWidth < 600) {
                //small
                width = 480;
            } else if(displayWidth < 900) {
                //normal
                width = 720;
            } else {
                //xlarge
                width = 1080;
            }
            // Scaling happens only below 1080. For example, a display 720 wide uses ratio 0.6667
            // and turns a 300x150 asset into 200x100, and a display 540 wide falls in the 480
            // bucket with ratio 0.4444.
            if (width < 1080) {
                float ratio = width / 1080.0f;
                // The int casts truncate. A result of 0 in either dimension makes
                // createScaledBitmap throw IllegalArgumentException, which the generic catch below
                // turns into a null result.
                bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth() * ratio), (int)(bm.getHeight() * ratio), true);
            }
            drawable = new BitmapDrawable(context.getResources(), bm);
            debugBitmapInfo(name, (BitmapDrawable)drawable);
        }catch(OutOfMemoryError error){
            context.getClass().getSimpleName();
            String message = "getDrawable: OutOfMemoryError: " + name;
            nolog.out();
        }catch(IOException e){
            context.getClass().getSimpleName();
            String message = "getDrawable: IOException: " + name;
            nolog.out();
        }catch(Exception e){
            context.getClass().getSimpleName();
            String message = "getDrawable: Exception: " + e.getMessage();
            nolog.out();
        }finally{
            // Closes the stream on success and on failure alike; an exception from close is
            // ignored.
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        /* caching */
        if(drawable == null) {
            return null;
        }
        if(enable == CACHE_MODE.ENABLE) {
            // May evict least-recently-used entries. The drawable returned below wraps the same
            // bitmap that is now cached.
            m_cache.put(cacheKey, ((BitmapDrawable) drawable).getBitmap());
        }

        return drawable;
    }

    @Nullable
    public static Drawable getImageDrawable(Fragment fragment, String name) {
        // The fragment must be attached; getActivity() returns null otherwise, and this line then
        // throws NullPointerException.
        return getImageDrawable(fragment.getActivity().getApplicationContext(), name, CACHE_MODE.ENABLE);
    }

    @Nullable
    public static Drawable getImageDrawable(Fragment fragment, String name, CACHE_MODE enable) {
        return getImageDrawable(fragment.getActivity().getApplicationContext(), name, enable);
    }

    @Nullable
    public static Drawable getImageDrawable(View view, String name) {
        // The view's context may be an activity; the main overload switches it to the application
        // context.
        return getImageDrawable(view.getContext(), name, CACHE_MODE.ENABLE);
    }

    @Nullable
    public static Drawable getImageDrawable(View view, String name, CACHE_MODE enable) {
        return getImageDrawable(view.getContext(), name, enable);
    }

    /**
     * Returns an asset-relative path for name. It falls back to the default folder when the
     * context's AssetManager cannot open the skin path.
     */
    public static String getPathForAssert(Context context, String name) {
        // Builds the same folder as getImageDrawable, but then probes for the file before choosing
        // it.
        String dir = "img/fullhd/";
        String skin = "";
        switch(m_skin_mode) {
            case MODE_NORMAL:
                skin = "default/";
                break;
            case MODE_SKIN_1:
                skin = "skin1/";
                break;
            default:
                skin = "default/";
                break;
        }
        String location = dir + skin;

        try {
            // Opening and closing at once only tests whether the asset exists. For example, name
            // "play" missing from skin1 gives "img/fullhd/default/play.png"; the default path is
            // returned without checking that it exists.
            context.getAssets().open(location + name + ".png").close();
        } catch (IOException e) {
            location = dir + "default/";
        }
        return location + name + ".png";
    }

    /**
     * Takes eight hex digits with an optional leading '#'. For example, "#80000000" gives alpha
     * 0x80 = 128 and red, green and blue 0. A shorter string throws
     * StringIndexOutOfBoundsException, non-hex digits throw NumberFormatException, and characters
     * past the eighth digit are ignored.
     */
    private static int colorFromARGB(String hexFormatARGB) {

        String alpha = null;
        String colorRed = null;
        String colorGreen = null;
        String colorBlue = null;

        if (hexFormatARGB.substring(0,1).equals("#")) {
            //leading #
            alpha = hexFormatARGB.substring(1, 3);
            colorRed = hexFormatARGB.substring(3, 5);
            colorGreen = hexFormatARGB.substring(5, 7);
            colorBlue = hexFormatARGB.substring(7, 9);
        } else {
            //no leading #
            alpha = hexFormatARGB.substring(0, 2);
            colorRed = hexFormatARGB.substring(2, 4);
            colorGreen = hexFormatARGB.substring(4, 6);
            colorBlue = hexFormatARGB.substring(6, 8);
        }
        return Color.argb(Integer.parseInt(alpha, 16),
                          Integer.parseInt(colorRed, 16),
                          Integer.parseInt(colorGreen, 16),
                          Integer.parseInt(colorBlue, 16));
    }

    /**
     * Takes six hex digits, so Color.rgb sets alpha to 255. For example, "#008896" gives red 0,
     * green 0x88 = 136 and blue 0x96 = 150.
     */
    private static int colorFromRGB(String hexFormatRGB) {

        String colorRed = null;
        String colorGreen = null;
        String colorBlue = null;

        if (hexFormatRGB.substring(0,1).equals("#")) {
            //leading #
            colorRed = hexFormatRGB.substring(1, 3);
            colorGreen = hexFormatRGB.substring(3, 5);
            colorBlue = hexFormatRGB.substring(5, 7);
        } else {
            //no leading #
            colorRed = hexFormatRGB.substring(0, 2);
            colorGreen = hexFormatRGB.substring(2, 4);
            colorBlue = hexFormatRGB.substring(4, 6);
        }
        return Color.rgb(Integer.parseInt(colorRed, 16),
                         Integer.parseInt(colorGreen, 16),
                         Integer.parseInt(colorBlue, 16));
    }

    /**
     * Called with both the decoded and the scaled drawable, but its body is empty, so it has no
     * effect.
     */
    private static void debugBitmapInfo(String name, @NonNull BitmapDrawable drawable) {
        //noop
    }

}
