/*
 * Pushes playback info Bundles to the home screen widgets through a JobIntentService work queue.
 * Each work item's extras are handed to all four widget providers. The last Bundle is kept in a
 * static field, so an intent with no extras redraws the widgets with the last known info. If no
 * Bundle has ever been received, the work is logged and dropped. Each handled work item also
 * refreshes the static current item from PlayerCommon.
 */
package com.obmelio.ru.musicplayer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.obmelio.MediaItem;
import com.obmelio.ru.musicplayer.app.JobIdConstants;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x1;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x2;
import com.obmelio.ru.musicplayer.dap.widget.MusicPlayerWidgetProvider4x3;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import unnamed.nolog;

public class MusicPlayerIntentService extends JobIntentService {

    private static final String TAG = "MPIntentService";

    private static void debugLog(String funcName, String text) {
    }

    /**
     * Public and static, so it outlives this service instance; it is overwritten with
     * PlayerCommon's current item on each handled work item.
     */
    public static MediaItem item;
    /**
     * Last Bundle delivered to the widgets; it is static, so it survives between work items.
     */
    private static Bundle sPlaybackInfo;

    //ウィジェット
    private MusicPlayerWidgetProvider4x1 mProvider4x1 = new MusicPlayerWidgetProvider4x1();
    /**
     * One provider per widget size; each gets the same Bundle.
     */
    private MusicPlayerWidgetProvider4x2 mProvider4x2 = new MusicPlayerWidgetProvider4x2();
    private MusicPlayerWidgetProvider4x3 mProvider4x3 = new MusicPlayerWidgetProvider4x3();
    private MusicPlayerWidgetProvider mProvider4x4 = new MusicPlayerWidgetProvider();

    public static void enqueueWork(Context context, Intent work) {
        debugLog("enqueueWork", "Intent[" + work + "]");
        enqueueWork(context, MusicPlayerIntentService.class, JobIdConstants.JOBID_MUSICPLAYER_INTENTSERVICE, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle playbackInfo = intent.getExtras();

        // An intent without extras reuses the cached Bundle.
        if(playbackInfo == null) {
            playbackInfo = sPlaybackInfo;
        }
        // The Bundle is still null only when this intent has no extras and none has been cached.
        if(null == playbackInfo) {
            nolog.log();
            return;
        }

        item = PlayerCommon.getCurrentItem();
        // The cache is updated only after the null check, so a null Bundle never replaces a good
        // one.
        sPlaybackInfo = playbackInfo;
        Context context = getApplicationContext();
        if (context != null) {
            mProvider4x1.onPlaybackInfoChanged(context, playbackInfo);
            mProvider4x2.onPlaybackInfoChanged(context, playbackInfo);
            mProvider4x3.onPlaybackInfoChanged(context, playbackInfo);
            mProvider4x4.onPlaybackInfoChanged(context, playbackInfo);
        }
    }

}
