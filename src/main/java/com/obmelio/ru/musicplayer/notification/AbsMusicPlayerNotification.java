/*
 * Builds the status-bar notification for the music player service and leaves its contents to
 * subclasses. The static factory picks a subclass by checking whether a layout resource is
 * present. The constructor registers a low-importance channel on API 26 and up. Each
 * getNotification(player, eqManager) call then makes a new Builder, bound to that channel where
 * channels exist, and passes it to a subclass onCreate hook. Below API 21 the four-argument hook
 * also gets the notification built on the previous call. A screen-based bitmap memory limit is
 * computed once and shared by every instance through a static field.
 */
package com.obmelio.ru.musicplayer.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.notification.dap.DAPMusicNotification;
import com.obmelio.ru.musicplayer.service.AbsMusicPlayerService;

import unnamed.nolog;

/**
 * MusicPlayer サービス のNotification処理クラス
 *
 */
public abstract class AbsMusicPlayerNotification {

    static private final String TAG = AbsMusicPlayerNotification.class.getSimpleName();

    /** Notification ID */
    static public final String MUSIC_NOTIFICATION_ID = "AbsMusicPlayerNotification_Id";

    // Notification用コンテキスト
    final private Context mContext;

    // Bitmap用評価パラメータ
    static private long sMaximumBitmapMemoryUsage = -1;

    // 前回生成したNotification
    private Notification mLastNotification = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    protected AbsMusicPlayerNotification(Context context) {
        mContext = context;
        // The channel is registered here so it already exists when getNotification builds with
        // MUSIC_NOTIFICATION_ID on API 26 and up; older platforms have no channels.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createMusicNotificationChannel();
        }
    }

    /**
     * Notification Channel をシステムに作成登録する
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createMusicNotificationChannel() {
        final String NOTIFICATION_CHANNEL_NAME = mContext.getString(R.string.ONKMusicPlayerServiceNotificationChannelName);

        NotificationManager notifiManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = notifiManager.getNotificationChannel(MUSIC_NOTIFICATION_ID);
        debugLog("createMusicNotificationChannel()","ch["+ch+"]");

        // A new channel is created only when the id is unknown; for an existing one only the name
        // is reset to the current string resource before it is registered again.
        if( ch == null ) {
            //
            // 新規で通知チャンネル作成
            //
            ch = new NotificationChannel(MUSIC_NOTIFICATION_ID,NOTIFICATION_CHANNEL_NAME,NotificationManager.IMPORTANCE_LOW);
            notifiManager.createNotificationChannel(ch);
        }
        else {
            //
            // 通知チャンネルの設定のみ変更
            //
            ch.setName(NOTIFICATION_CHANNEL_NAME);
            notifiManager.createNotificationChannel(ch);
        }
        debugLog("createMusicNotificationChannel()","ch["+ch+"]");
    }

    static private void debugLog(final String methodName, final String message) {
    }

    /**
     * Bitmapエリア用の最大メモリ数を取得する
     *
     * @param context コンテキスト
     * @return 最大メモリ数(byte)
     */
    static private final long getMaximumBitmapMemoryUsage(Context context) {
        // A null context gives a limit of 0, so isExceededBitmapMemoryUsage then reports any
        // non-negative length as exceeded.
        if(context == null) {
            return 0;
        }
        // -1 marks "not yet computed"; the value is static, so the display size read on the first
        // call serves every later call and instance.
        if(0 > sMaximumBitmapMemoryUsage) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Point size = new Point();
            // Below API 17 getSize is used; from API 17 on, getRealSize reports the full physical
            // display size.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Rect bounds = new Rect();
                wm.getDefaultDisplay().getSize(size);
            } else {
                wm.getDefaultDisplay().getRealSize(size);
            }

            // 画面サイズから上限値を計算する (画面ARGBのbyte数の1.5倍)
            sMaximumBitmapMemoryUsage = (long)((long)(size.x * size.y * 4) * 1.5);
        }
        // The cached limit is 1.5 times the screen's ARGB byte count, e.g. 1080x1920 gives
        // 1080*1920*4 = 8,294,400 bytes, times 1.5 = 12,441,600.
        return sMaximumBitmapMemoryUsage;
    }

    /**
     * 実際に使用するNotificationクラスのインスタンスを生成します.
     *
     * @param context 生成者のコンテキスト.
     * @param player 関連情報取得に使用する使用するMusicPlayerクラスのインスタンス.
     * @param eqManager イコライザの情報取得に使用するEQSettingManagerクラスのインスタンス.
     * @return AbsMusicPlayerNotificationのインスタンス
     */
    public static AbsMusicPlayerNotification getNotification(Context context, MusicPlayer player, EQSettingManager eqManager) {
        AbsMusicPlayerNotification ret = null;
        //
        // 特殊機能を持つ場合、リソースが存在しない場合もあるので、
        // try でrawリソースを拾ってみて、指定されたレイアウトがあるか判断する
        //
        try {
            // getLayout throws when R.layout.notification is absent from the build; any Throwable,
            // including one from the DAPMusicNotification constructor, falls back to
            // BaseNotification. player and eqManager play no part in the choice.
            context.getResources().getLayout(R.layout.notification);
            ret = new DAPMusicNotification(context, R.layout.notification);
        } catch (Throwable e) {
            // レイアウトが無い場合は、機能なしで作成
            e.getLocalizedMessage();
            nolog.isLoggingEnabled();
            nolog.isLoggingEnabled();
            ret = new BaseNotification(context);
        }
        return ret;
    }

    /**
     * 指定したBitmapメモリ負荷が上限値を超えているか判定する
     *
     * @param context コンテキスト
     * @param length 判定したいByte数
     * @return true:Bitmapメモリ負荷が上限値を超えた, false:上限値以内
     */
    protected static final boolean isExceededBitmapMemoryUsage(Context context, long length) {
        boolean isExceeded = false;
        long max = getMaximumBitmapMemoryUsage(context);
        debugLog("AbsMusicPlayerNotification", "(used: " + length + ", max: " + max + ")");
        // The limit itself counts as exceeded: with a 12,441,600 limit, a length of 12,441,600
        // returns true and 12,441,599 returns false.
        if(length >= max) {
            isExceeded = true;
        }
        return isExceeded;
    }

    /**
     * 生成時指定されたコンテキストを取得します.
     */
    protected final Context getContext() {
        return mContext;
    }

    /**
     * 生成されたNotificationのインスタンスを返します.
     */
    public final Notification getNotification(MusicPlayer player, EQSettingManager eqManager) {

        Notification.Builder builder = null;

        // A new Builder is made on every call, so nothing set on one build carries into the next.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //
            // Channel指定付きのコンストラクタを使用する
            //
            builder = new Notification.Builder(this.mContext, MUSIC_NOTIFICATION_ID);
        }
        else {
            builder = new Notification.Builder(this.mContext);
        }

        Notification ret;
        // Below API 21 the previous result (null on the first call) is passed in and the new one
        // is stored for the next call; from API 21 on, mLastNotification is never read or written.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ret = onCreate(builder, player, eqManager, mLastNotification);
            mLastNotification = ret;
        }
        else {
            ret = onCreate(builder, player, eqManager);
        }
        return ret;
    }

    /**
     * Foregroundの状態でサービスが呼び出すPendingIntent.getServiceのラッパーです.
     * Notificationからサービスを操作される場合はこちらメソッドを使用してください.
     */
    protected PendingIntent getPendingIntentService(Context context, int requestCode, @NonNull Intent intent, int flags) {
        // IntentにForeground呼び出し出ないフラグをセットのみして、PendingIntentを返す
        intent.putExtra(AbsMusicPlayerService.INTENT_FOREGROUND_CALL_FLAG_KEY, false);
        // The extra is added to the caller's Intent object itself before it is wrapped, so the
        // service can tell a notification tap apart from a foreground call.
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Notificationが生成される時にコールされるメソッドです.
     * 画像などの処理に時間が掛かる場合に、別スレッドなど非同期で処理させる様にしてください.
     *
     * @param baseBuilder 生成に必要な各種データが格納されたNotification.Builderクラスのインスタンス
     * @param player 関連情報取得に使用する使用するMusicPlayerクラスのインスタンス.
     * @param eqManager イコライザの情報取得に使用するEQSettingManagerクラスのインスタンス.
     * @return 生成されたNotificationのインスタンス
     */
    protected abstract Notification onCreate(Notification.Builder baseBuilder, MusicPlayer player, EQSettingManager eqManager);

    /**
     * API 21未満でNotificationが生成される時にコールされるメソッドです.
     * lastNotificationには前回生成されたNotificationが渡されます(初回はnull).
     *
     * @param baseBuilder 生成に必要な各種データが格納されたNotification.Builderクラスのインスタンス
     * @param player 関連情報取得に使用する使用するMusicPlayerクラスのインスタンス.
     * @param eqManager イコライザの情報取得に使用するEQSettingManagerクラスのインスタンス.
     * @param lastNotification 前回生成されたNotificationのインスタンス
     * @return 生成されたNotificationのインスタンス
     */
    protected abstract Notification onCreate(Notification.Builder baseBuilder, MusicPlayer player,
                                             EQSettingManager eqManager, Notification lastNotification);


    /**
     * 現在表示されているActivityが切り替わったときにコールされるメソッドです.
     * Notificationから特定のActivityを使用したい場合にそのActivityが表示されているかを
     * 判定することができます.
     */
    protected abstract void onForegroundActivityChanged(Activity activity);

    /**
     * このNotificationを使うサービスクラスから呼び出されるメソッドです.
     * フォアグラウンドになっているActivityが切り替わったときにコールされます.
     */
    public final void setForegroundActivity(Activity activity) {
        // Services call this entry point, and subclasses supply the behaviour only through
        // onForegroundActivityChanged.
        onForegroundActivityChanged(activity);
    }
}
