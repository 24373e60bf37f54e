/*
 * Sends usage events (which tab started playback, player UI mode, finished downloads, connected
 * USB audio product, per-tab item counts) through static helpers inherited from AnalyticsBase.
 * Each public method builds a Bundle of string or int parameters, cuts every string value to 36
 * characters, and hands the event name and Bundle to logEvent with the caller's Context. Tab
 * indexes 0–9 become fixed names via getTabIdString. Sentinel inputs (a -1 id, a negative count,
 * no downloader service) end the call without logging.
 */
package com.obmelio.ru.musicplayer.analytics;

import android.content.Context;
import android.os.Bundle;

import com.obmelio.DownloaderService;

import unnamed.nolog;

public class AnalyticsUtility extends AnalyticsBase {

    private static final String TAG = "AnalyticsUtility";
    /**
     * Re-applies the stored consent: whatever isCollectionEnabled reports for this Context is
     * passed straight back to setCollectionEnabled.
     */
    public static void changeLogEventCollectionEnabled(Context context)
    {

        if (isCollectionEnabled(context))
        {
            setCollectionEnabled(context, true);
        }
        else
        {
            setCollectionEnabled(context, false);
        }
    }

    public static void setLogEventCollectionEnabled(Context context, boolean enable) {
        setCollectionEnabled(context, enable);
    }

    /**
     * Keeps at most the first 36 characters, so a 50-character album title is logged as its first
     * 36. Null and shorter strings come back unchanged.
     */
    private static String checkStringLimit(String src) {

        String ret = src;
        if (ret != null && ret.length() > 36) {
            ret = ret.substring(0, 36);
        }

        return ret;
    }



    /**
     * Maps a tab index to its logged name. Any index outside 0–9 yields an empty string, so the
     * event still goes out with an empty tabid.
     */
    private static String getTabIdString(int tabId) {

        String ret = "";
        switch (tabId) {
            case 0:
                ret = "Playlists";
                break;
            case 1:
                ret = "Artists";
                break;
            case 2:
                ret = "Songs";
                break;
            case 3:
                ret = "Albums";
                break;
            case 4:
                ret = "Genres";
                break;
            case 5:
                ret = "Compilations";
                break;
            case 6:
                ret = "Composers";
                break;
            case 7:
                ret = "Format";
                break;
            case 8:
                ret = "Folder";
                break;
            case 9:
                ret = "AlbumArtists";
                break;
            default:
                String errMessage = "unknown tab id(" + tabId + ").";
                nolog.isLoggingEnabled();
                break;
        }

        return ret;
    }

    public static void logEventTranslationToPlayer(Context context, int tabId) {

        // -1 means there is no source tab, so nothing is logged.
        if (tabId == -1) {
            return;
        }

        String tab_id = getTabIdString(tabId);

        Bundle params = new Bundle();
        params.putString("tabid", checkStringLimit(tab_id));

        logEvent(context, "playback_from", params);
    }


    public static void logEventPlayerUiMode(Context context, int uiMode) {

        if (uiMode == -1) {
            return;
        }

        // Only mode 2 is reported as "1"; every other mode, for example 0 or 1, is reported as
        // "0".
        int ui_mode = 0;
        if (uiMode == 2) {
            ui_mode = 1;
        }

        Bundle params = new Bundle();
        params.putString("uimode", checkStringLimit(Integer.toString(ui_mode)));

        logEvent(context, "playback_ui_mode", params);
    }


    public static void logEventContentsDownloadFinish(Context context, com.obmelio.jp.library.onkdownloader.TrackData trackData) {

        String title = null;
        String album = null;
        String artist = null;

        DownloaderService downloader = DownloaderService.getService();

        // Titles come only from the running downloader service; without it the download event is
        // dropped.
        if (downloader == null) {
            nolog.isLoggingEnabled();
            // ignore
            return ;
        } else {
            title = downloader.getTitle(trackData);
            album = downloader.getAlbumTitle(trackData);
            artist = downloader.getArtistName(trackData);
        }

        Bundle params = new Bundle();
        params.putString("title", checkStringLimit(title));
        params.putString("album", checkStringLimit(album));
        params.putString("artist", checkStringLimit(artist));

        logEvent(context, "download_content", params);
    }

    public static void logEventConnectUsbDevice(Context context, String iproduct) {

        Bundle params = new Bundle();
        params.putString("iproduct", checkStringLimit(iproduct));

        logEvent(context, "usb_audio_info", params);
    }

    public static void logEventTotalContentsCount(Context context, int tabId, int count) {

        // Negative counts are skipped, but zero is still logged. Unlike tabid, count is stored as
        // an int, not a string.
        if (count < 0) {
            return;
        }

        String tab_id = getTabIdString(tabId);

        Bundle params = new Bundle();
        params.putString("tabid", checkStringLimit(tab_id));
        params.putInt("count", count);

        logEvent(context, "contents_count", params);
    }

}
