/*
 * Keeps the lyrics text-size choice in a private SharedPreferences file and supplies a click
 * listener that opens a lyrics-maker app. When that app can't be launched, the listener opens a
 * web page instead. All reads and writes go through getPreferences, which returns null for a null
 * context. In that case getTextSize falls back to the small size and setTextSize drops the value.
 * The three size constants are 0, 1 and 2, and small is the same value as the default.
 */
package com.obmelio.ru.musicplayer.lyrics;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.view.View;

import com.obmelio.ru.musicplayer.util.Commons;

import jp.welmerex.sdk.SpSong;

import unnamed.nolog;

public class LyricsUtil {
    private static final String TAG = "LyricsUtil";
    private static final boolean DEBUG = false;

    private static final String PLAYER_DAP_PREFRENCE_NAME
            = ".player.dap.preferences";

    private static final String TEXT_SIZE_TYPE_KEY = ".player.dap.text_size_type";

    public static final int TEXT_SIZE_TYPE_DEFUALT = 0;

    /**
     * Small is the same value as the default. An unset key, a stored 0 and a missing context all
     * give 0.
     */
    public static final int TEXT_SIZE_TYPE_SMALL = TEXT_SIZE_TYPE_DEFUALT;

    public static final int TEXT_SIZE_TYPE_MEDIUM = 1;

    public static final int TEXT_SIZE_TYPE_LARGE = 2;

    @Nullable
    private static SharedPreferences getPreferences(@Nullable final Context context) {
        if (context != null) {
            return context.getSharedPreferences(
                    PLAYER_DAP_PREFRENCE_NAME, Context.MODE_PRIVATE);
        } else {
            return null;
        }
    }

    static public int getTextSize(@Nullable final Context context) {
        final SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // A missing key returns 0. Values are not range-checked, so any int passed to
            // setTextSize comes back as it was stored.
            return preferences.getInt(TEXT_SIZE_TYPE_KEY, TEXT_SIZE_TYPE_DEFUALT);
        } else {
            nolog.log();
        }
        // Reached only when no preferences could be opened, for example because the context was
        // null.
        return TEXT_SIZE_TYPE_SMALL;
    }

    public static void printSong(@Nullable final SpSong song) {
        if (song == null) {
            return;
        }
    }

    static public void setTextSize(
            @Nullable final Context context,
            final int type) {
        final SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // apply() updates the in-memory store at once and writes to disk in the background. A
            // getTextSize call right after this already sees the new type.
            preferences.edit()
                    .putInt(TEXT_SIZE_TYPE_KEY, type)
                    .apply();
        } else {
            nolog.log();
        }
    }

    /**
     * Click handler that launches the maker app named by PACKAGE_PETITLYRICS_MAKER, using the
     * clicked view's context.
     */
    public static class SimpleOnClickListener
            implements View.OnClickListener {
        private static final String TAG = "SimpleOnClickListener";

        private static final String URL_PETITLYRICS_MAKER
                = "http://sp-w.in/P5m3T";
        private static final String PACKAGE_PETITLYRICS_MAKER
                = "jp.welmerex.android.petitlyrics.maker";

        private void startPetitlyricsMaker(@Nullable final Context context) {
            if (context == null) {
                nolog.log();
                return;
            }

            final PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                nolog.log();
                return;
            }

            try {
                final Intent launchIntent = packageManager
                        .getLaunchIntentForPackage(PACKAGE_PETITLYRICS_MAKER);

                // getLaunchIntentForPackage gives null when the package is absent or has no
                // launcher activity. Throwing here sends that case to the same browser fallback as
                // a failed startActivity.
                if (launchIntent == null) {
                    throw new ActivityNotFoundException();
                }

                context.startActivity(launchIntent);

            } catch (final ActivityNotFoundException e) {
                // Both a missing app and a failed launch end here, opening URL_PETITLYRICS_MAKER
                // in a browser.
                Commons.startBrowserActivity(context, URL_PETITLYRICS_MAKER);
            }
        }

        @Override
        public void onClick(final View view) {
            startPetitlyricsMaker(view.getContext());
        }
    }
}
