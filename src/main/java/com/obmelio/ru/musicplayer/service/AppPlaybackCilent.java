/*
 * Runs the playback commands that arrive as intents, on a JobIntentService work queue, against the
 * shared MusicPlayer. Play toggle, skip and skip back run only when the current queue exists and
 * holds at least one item. Repeat and shuffle read the new value from an extra, apply it to the
 * player and also write it to the SettingManager, so the two stay in step.
 */
package com.obmelio.ru.musicplayer.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.app.JobIdConstants;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.configuration.Actions;

public class AppPlaybackCilent extends JobIntentService {

    private static final String TAG = "AppWidgetControlCallback";

    private static void debugLog(String funcName, String text) {
    }

    public static void enqueueWork(Context context, Intent work) {
        debugLog("enqueueWork", "Intent[" + work + "]");
        // Every call uses the same job id, so all work for this class goes to one queue and is
        // handled one item at a time in onHandleWork.
        enqueueWork(context, AppPlaybackCilent.class, JobIdConstants.JOBID_APP_PLAYBACK_CLIENT, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        getApplicationContext();
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        SettingManager manager = SettingManager.getSharedManager();

        final String action = intent.getAction();
        debugLog("onHandleWork", "Action[" + action + "]");

        if (Actions.ACTION_PLAY_TOGGLE.equalsIgnoreCase(action)) {
            MediaItemList mediaItemList = player.getCurrentQueue();
            // A null or empty queue ignores the command, so these actions never reach the player
            // with nothing to play.
            if(mediaItemList!=null && mediaItemList.getLength()> 0) {
                // The sender extra defaults to 1 when the intent does not carry it.
                player.playToggle(intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1));
            }
        } else if (Actions.ACTION_SKIP.equalsIgnoreCase(action)) {
            MediaItemList mediaItemList = player.getCurrentQueue();
            if(mediaItemList!=null && mediaItemList.getLength()> 0) {
                player.skipToNext(intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1));
            }
        } else if (Actions.ACTION_SKIP_BACK.equalsIgnoreCase(action)) {
            MediaItemList mediaItemList = player.getCurrentQueue();
            if(mediaItemList!=null && mediaItemList.getLength()> 0) {
                player.skipToPrevious(intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 1));
            }
        } else if (Actions.ACTION_REPEAT.equalsIgnoreCase(action)) {
            // Without the extra, the default is the player's current mode, so the same mode is set
            // again rather than reset.
            int mode = intent.getIntExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", player.getRepeatMode());

            player.setRepeatMode(mode);
            manager.setRepeatMode(mode);

        } else if (Actions.ACTION_SHUFFLE.equalsIgnoreCase(action)) {
            // Without the extra, the shuffle flag falls back to the player's current flag.
            boolean shuffle = intent.getBooleanExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", player.getShuffleMode());

            player.setShuffleMode(shuffle);
            manager.setShuffle(shuffle);
        }
    }


}
