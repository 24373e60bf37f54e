/*
 * Default notification used when the factory finds no special layout. Each build inflates a fresh
 * RemoteViews and wires four buttons to service actions: close, play toggle, skip and skip back.
 * It fills in the title, the "album / artist" line and the queue position, sets the play or pause
 * image from the playback state, and opens the app's launch activity on tap. Both onCreate
 * variants give the same result, and foreground-activity changes are ignored.
 */
package com.obmelio.ru.musicplayer.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.util.Locale;

import unnamed.nolog;

/**
 * 特別な機能を持たない標準のNotification実装
 */

public final class BaseNotification extends AbsMusicPlayerNotification {
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    protected BaseNotification(Context context) {
        super(context);
    }

    /**
     * 特定サイズの文字フォーマットに変換する (10000以上は下4桁のみ)
     * @param listSize リストサイズ
     * @return フォーマット済み文字列
     */
    private String getRoundListSize(int listSize) {
        // Returns "0" if formatting throws. Values from 10000 up keep their last four digits,
        // zero-padded: 12345 gives "2345" and 10007 gives "0007", while 42 gives "42".
        String formatSize = "0";

        try {
            if (listSize >= 10000) {
                formatSize = String.format(Locale.getDefault(), "%04d", listSize % 10000);
            } else {
                formatSize = String.format(Locale.getDefault(), "%d", listSize);
            }
        } catch (Throwable e) {
            e.getLocalizedMessage();
            nolog.isLoggingEnabled();
        }
        return formatSize;
    }

    /**
     * 再生/停止ボタン更新処理
     * @param rv 更新対象のRemoteViewsクラス
     */
    private void refreshPlayButton(RemoteViews rv, int playState) {
        if(rv == null) {
            return;
        }

        // 1: 再生中
        if(playState == 1) {
            // State 1 is treated as playing, so the button shows the pause image; every other
            // state value gets the play image.
            rv.setImageViewResource(R.id.notification_play_imageButton, R.drawable.notification_pause_button);
        }
        else {
            rv.setImageViewResource(R.id.notification_play_imageButton, R.drawable.notification_play_button);
        }
    }

    /**
     * トラック情報更新処理
     * @param rv 更新対象のRemoteViewsクラス
     */
    private void refreshTrackInfo(RemoteViews rv, MusicPlayer mMusicPlayer) {
        if(rv == null) {
            return;
        }

        MediaItem item = null;
        String trackTitle = "";
        String trackArtist = "";
        String trackAlbum = "";
        // The item comes from PlayerCommon, not from the player argument. With no current item,
        // the empty strings go to Commons.emptyToUnknown.
        item = PlayerCommon.getCurrentItem();

        if(item != null) {
            trackTitle = item.getString(MediaItemProperty.ContentTitle);
            trackArtist = item.getString(MediaItemProperty.Artist);
            trackAlbum = item.getString(MediaItemProperty.Album);
        }

        //
        // タイトル/サブタイトル(ArtistとAlbum)表示
        //
        rv.setTextViewText(R.id.notification_title_textView, Commons.emptyToUnknown(this.getContext(), trackTitle));
        rv.setTextViewText(R.id.notification_detailtext_textView, Commons.emptyToUnknown(this.getContext(), trackAlbum) +
                " / " + Commons.emptyToUnknown(this.getContext(), trackArtist));

        //
        // プレイリストのトラック情報更新
        //
        MediaItemList queList = mMusicPlayer.getCurrentQueue();
        int index = 0;
        int maxIndex = 0;
        if(queList != null) {
            try {
                // The read lock is held only while the length and current track are read; finally
                // releases it even if a getter throws.
                queList.rdLock();
                maxIndex = queList.getLength();
                index = queList.getCurrentTrack();
            } finally {
                queList.unlock();
            }
        }

        // The current track is zero-based and shown one-based: track 2 of a 5-item queue shows
        // "3/5". A null or empty queue shows "0/0", and a large queue shows truncated numbers,
        // e.g. index 12344 of 12500 shows "2345/2500".
        if(maxIndex <= 0) {
            index = 0;
        } else {
            index++;
        }
        rv.setTextViewText(R.id.notification_queue_info_textView, getRoundListSize(index) + "/" + getRoundListSize(maxIndex));
    }

    /**
     * Notification再作成時のコールバック.
     * 出来るだけ短時間で完結させてください。
     *
     * @param baseBuilder 生成に必要な各種データが格納されたNotification.Builderクラスのインスタンス
     * @param player 関連情報取得に使用する使用するMusicPlayerクラスのインスタンス
     */
    @Override
    protected Notification onCreate(Notification.Builder baseBuilder, MusicPlayer player, EQSettingManager eqManager) {
        RemoteViews rv = new RemoteViews(getContext().getPackageName(), R.layout.notification_normal_layout);

        /*
         * PendingIntent設定
         */
        // サービス終了要求Intent設定
        Intent killServiceIntent = new Intent(getContext(), MusicPlayerServiceFactory.getServiceClass());
        killServiceIntent.setAction(Actions.ACTION_REMOVE_NOTIFICTION);
        // All four service PendingIntents use request code 0 and flags 0. They stay separate
        // because their actions differ, and extras are not part of PendingIntent matching.
        PendingIntent killServicePendingIntent = getPendingIntentService(getContext(), 0, killServiceIntent, 0);

        // 再生/一時停止ボタン設定
        Intent playToggleIntent = new Intent(getContext(), MusicPlayerServiceFactory.getServiceClass());
        playToggleIntent.setAction(Actions.ACTION_PLAY_TOGGLE);
        PendingIntent playTogglePendingIntent = getPendingIntentService(getContext(), 0, playToggleIntent, 0);

        // スキップボタン設定
        Intent skipIntent = new Intent(getContext(), MusicPlayerServiceFactory.getServiceClass());
        skipIntent.setAction(Actions.ACTION_SKIP);
        PendingIntent skipPendingIntent = getPendingIntentService(getContext(), 0, skipIntent, 0);

        // 戻るボタン設定
        Intent skipBackIntent = new Intent(getContext(), MusicPlayerServiceFactory.getServiceClass());
        skipBackIntent.setAction(Actions.ACTION_SKIP_BACK);
        PendingIntent skipBackPendingIntent = getPendingIntentService(getContext(), 0, skipBackIntent, 0);

        // サービス終了設定
        rv.setOnClickPendingIntent(R.id.notification_service_kill_button, killServicePendingIntent);
        // 再生/一時停止ボタン設定
        rv.setOnClickPendingIntent(R.id.notification_play_imageButton, playTogglePendingIntent);
        // スキップボタン設定
        rv.setOnClickPendingIntent(R.id.notification_skip_imageButton, skipPendingIntent);
        // 戻るボタン設定
        rv.setOnClickPendingIntent(R.id.notification_skipback_imageButton, skipBackPendingIntent);

        // With a null player, the track texts and play image keep their layout defaults, but the
        // buttons are still wired.
        if(player != null) {
            // トラック情報等更新(表示更新)
            refreshTrackInfo(rv, player);
            // 再生/停止情報更新
            int playbackState = player.getPlaybackState();
            refreshPlayButton(rv, playbackState);
        }

        /*
         * Notificationタップ時にアプリを起動するIntentを設定する
         */
        Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        // setFlags replaces any flags on the launch intent with just
        // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
                0,
                launchIntent,
                0);

        // A small icon is needed for the notification to be posted; the custom RemoteViews becomes
        // the whole content view.
        baseBuilder.setSmallIcon(R.drawable.ic_stat_notify); // ステータスバーに表示される小アイコン
        baseBuilder.setContent(rv); // カスタムのContentView
        if(pendingIntent != null) {
            baseBuilder.setContentIntent(pendingIntent); // NotificationのPendingIntentを設定
        }

        // ↑で設定されたパラーメータからNotificationを構築
        return baseBuilder.build();
    }

    /**
     * Notification再作成時のコールバック.
     * 処理は onCreate(Notification.Builder baseBuilder, MusicPlayer player, EQSettingManager eqManager) と同一.
     *
     * @param baseBuilder 生成に必要な各種データが格納されたNotification.Builderクラスのインスタンス
     * @param mMusicPlayer 関連情報取得に使用する使用するMusicPlayerクラスのインスタンス
     */
    @Override
    protected Notification onCreate(Notification.Builder baseBuilder, MusicPlayer mMusicPlayer, EQSettingManager eqManager, Notification lastNotification) {
        // lastNotification is ignored, so builds below API 21 are also made from scratch each
        // time.
        return onCreate(baseBuilder, mMusicPlayer, eqManager);
    }

    /**
     * This notification has no behaviour that depends on which activity is in front.
     */
    @Override
    public void onForegroundActivityChanged(Activity activity) {
        // NOP
    }
}
