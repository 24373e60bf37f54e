package com.obmelio.ru.musicplayer.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.obmelio.ru.musicplayer.configuration.Actions;
import com.obmelio.ru.musicplayer.service.AppPlaybackCilent;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.MusicPlayerIntentService;
import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;

import unnamed.nolog;

public abstract class MusicPlayerBaseWidgetProvider extends AppWidgetProvider {

    /**
     * ビットマップのメモリ最大使用料（画面サイズ * 4Byte * （1 + Mipmap:0.5）
     */
    private static long sMaximumBitmapMemoryUsage = -1L;

    private static final int REQUEST_CODE_WIDGET = 0;

    private static final String TAG = "MPBaseWidgetProvider";

    protected static void debugLog(@NonNull String tag, @NonNull String message) {
    }

    private int[] getAppWidgetIds( Context context ) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName myProvider = new ComponentName(context, getComponentClass());

        // Only ids bound to this subclass's component are returned, so each widget type updates
        // just its own instances.
        return appWidgetManager.getAppWidgetIds( myProvider );
    }

    /**
     * ビットマップとして使用可能最大メモリの容量を返却する
     * @param context App WidgetがバインドされているContext
     * @return 使用可能メモリ数
     */
    private static long getMaximumBitmapMemoryUsage(@Nullable Context context) {

        if (context == null) {
            // A null context yields 0, so isExceededBitmapMemoryUsage reports exceeded for any
            // non-negative usage.
            return 0L;
        }

        // fetch maximum bitmap memory usage
        if (sMaximumBitmapMemoryUsage < 0L) {
            WindowManager wm = (WindowManager) context.getSystemService (Context.WINDOW_SERVICE);
            if (wm == null) {
                throw new NullPointerException("Context#getSystemService(Context.WINDOW_SERVICE) return null.");
            }

            Point point = new Point();
            // getRealSize needs API 17, and getSize is used below that.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getSize(point);
            }
            else {
                wm.getDefaultDisplay().getRealSize(point);
            }

            // ARGB8888 * 1.5 (+1.0, +MIP Mapping 0.5)
            sMaximumBitmapMemoryUsage = (long) ((point.x * point.y) * 4 * 1.5);
        }

        return sMaximumBitmapMemoryUsage;
    }

    /**
     * 対応した {@link PendingIntent}を取得する。
     * @param context Context
     * @param intent 送信Intent
     * @return API Level 26以降は
     * {@link AppWidgetProvider#onReceive(Context, Intent)}に送信する
     * {@link PendingIntent}を返却する
     */
    private PendingIntent getPendingIntentService(Context context, @NonNull Intent intent) {
        // On API 26 and later, widget buttons send a broadcast to this provider, and onReceive
        // hands player actions to AppPlaybackCilent. Below 26, the PendingIntent starts the player
        // service directly. Every PendingIntent here uses request code 0 with FLAG_UPDATE_CURRENT.
        // Intents that differ only in extras therefore share one PendingIntent, whose extras are
        // replaced by the latest call. Different actions stay distinct.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setClass(context, getClass());
            return PendingIntent.getBroadcast(context, REQUEST_CODE_WIDGET, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
            return PendingIntent.getService(context, REQUEST_CODE_WIDGET, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * ビットマップのメモリ使用量が最大メモリ使用量を超過しているかを算出する
     * @param context Context
     * @param used ビットマップのメモリ使用量
     * @return true 超過している場合
     */
    protected static boolean isExceededBitmapMemoryUsage(Context context, long used) {
        long maximum = getMaximumBitmapMemoryUsage(context);
        debugLog(TAG, "(used: " + used + ", max: " + maximum + ")");
        // Usage equal to the maximum already counts as exceeded.
        return (used >= maximum);
    }

    /**
     * ウィジェットの種類ごとのComponentクラスを取得する
     * @return Componentクラス
     */
    @NonNull
    protected abstract Class<?> getComponentClass();

    /**
     * ウィジェットの種類ごとの {@link LayoutRes}を取得する
     * @param context Context
     * @param bundle ウィジェットのオプション
     * @return ウィジェット用Layout Resource ID
     */
    @LayoutRes
    protected abstract int getLayoutIDBy(Context context, Bundle bundle);

    /**
     * {@link com.obmelio.ru.musicplayer.service.MusicPlayerService}のBinderを取得する。
     * null時は、未起動の状態であるため、起動を要求する
     * @param context Context
     * @return IPlaylistPlayerインターフェース
     */
    @Nullable
    protected final IPlaylistPlayer getMpServiceBinder(@Nullable Context context) {

        if (context == null) {
            nolog.log();
            return null;
        }

        // すでに上がってる場合
        Intent peekIntent = new Intent(context, MusicPlayerServiceFactory.getServiceClass());
        // peekService only returns a binder for a service already bound. It never starts the
        // service. The instanceof check also rejects null.
        IBinder service = peekService(context, peekIntent);
        if ((service instanceof IPlayerService)) {
            return ((IPlayerService) service).getPlaylistPlayer();
        }

        // まだ上がってない場合
        nolog.log();
        // This only requests a start. This call still returns null, so callers must handle null
        // and try again later.
        MusicPlayerIntentService.enqueueWork(context, new Intent(context, MusicPlayerIntentService.class));

        return null;
    }

    /**
     * 再生・一時停止ボタン用のコンテンツインテントを作成する
     *
     * @param context the context
     * @return the pending intent
     */
    protected final PendingIntent getPlayTogglePendingIntent(Context context) {

        Intent playToggle = new Intent(Actions.ACTION_PLAY_TOGGLE);
        playToggle.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
        playToggle.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return getPendingIntentService(context, playToggle);
    }

    /**
     * 常にnullを返却する
     * @param appWidgetId App Widget ID
     * @return null
     */
    @Deprecated
    protected final RemoteViews getRemoteViews(int appWidgetId) {
        return null;
    }

    /**
     * ウィジェットID毎に生成された {@link RemoteViews}を取得する。
     * @param context Context
     * @param appWidgetId App Widget ID
     * @return {@link RemoteViews}
     */
    protected final RemoteViews getRemoteViews(Context context, int appWidgetId) {
        return getRemoteViews(context, appWidgetId, null);
    }

    /**
     * ウィジェットID毎に生成された {@link RemoteViews}を取得する。
     * @param context Context
     * @param appWidgetId App Widget ID
     * @param bundle オプション設定
     * @return {@link RemoteViews}
     */
    final protected RemoteViews getRemoteViews(Context context, int appWidgetId, @Nullable Bundle bundle) {

        if (context == null) {
            return null;
        }

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int layoutId;
        if (bundle == null) {
            // Without options, the layout falls back to the provider's initialLayout. Otherwise
            // the subclass chooses from the options.
            Bundle option = widgetManager.getAppWidgetOptions(appWidgetId);
            if (option == null) {
                layoutId = widgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
            }
            else {
                layoutId = getLayoutIDBy(context, option);
            }
        } else {
            layoutId = getLayoutIDBy(context, bundle);
        }

        return new RemoteViews(context.getPackageName(), layoutId);
    }

    /**
     * リピートモードのコンテンツインテントを作成する
     *
     * @param context    the context
     * @param repeatMode the repeat mode
     * @return the pending intent
     */
    protected final PendingIntent getRepeatPendingIntent(Context context, int repeatMode) {

        Intent repeat = new Intent(Actions.ACTION_REPEAT);
        int mode = 0;
        // Maps 0 to 1, 1 to 2, and any other value (for example 2) to 0, so repeated taps cycle 0,
        // 1, 2, 0.
        switch (repeatMode) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
        }

        repeat.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.REPEAT", mode);
        repeat.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return getPendingIntentService(context, repeat);
    }

    /**
     * シャッフルモードのコンテンツインテントを作成する
     *
     * @param context   the context
     * @param isShuffle the shuffle
     * @return the pending intent
     */
    protected final PendingIntent getShufflePendingIntent(Context context, boolean isShuffle) {

        Intent shuffle = new Intent(Actions.ACTION_SHUFFLE);
        // The inverted current state is sent, so each tap toggles shuffle.
        shuffle.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.SHUFFLE", !isShuffle);
        shuffle.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return getPendingIntentService(context, shuffle);
    }

    /**
     * 巻き戻しボタン用のコンテンツインテントを作成する
     *
     * @param context the context
     * @return the pending intent
     */
    protected final PendingIntent getSkipBackPendingIntent(Context context) {

        Intent skipBack = new Intent(Actions.ACTION_SKIP_BACK);
        skipBack.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
        skipBack.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return getPendingIntentService(context, skipBack);
    }

    /**
     * 早送りボタン用のコンテンツインテントを作成する
     *
     * @param context the context
     * @return the pending intent
     */
    protected final PendingIntent getSkipPendingIntent(Context context) {

        Intent skip = new Intent(Actions.ACTION_SKIP);
        skip.putExtra("com.obmelio.ru.musicplayer.MusicPlayerSerice.extra.SENDER", 0);
        skip.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return getPendingIntentService(context, skip);
    }

    /**
     * Widget Tap用Intentを取得する
     * @param context Context
     * @param bundle アクティブなActivityを含む追加情報
     * @return WidgetTap-{@link PendingIntent}
     */
    protected final PendingIntent getWidgetTapPendingIntent(Context context, Bundle bundle) {

        // アクティブなActivityがあるかをチェック
        Intent active = null;
        if (bundle != null) {
            ComponentName activity = (ComponentName) bundle.getParcelable("com.obmelio.ru.musicplayer.MusicPlayerService.extra.EXTRA_ACTIVE_ACTIVITY");
            if (activity != null) {
                // SINGLE_TOP reuses the active activity if it is already on top, instead of
                // stacking another instance.
                active = new Intent().setComponent(activity).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        // ない場合は普通に起動
        if (active == null) {
            active = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // This throws if the package declares no launcher activity.
            if (active == null) {
                throw new NullPointerException("PackageManager#getLaunchIntentForPackage(" +
                        context.getPackageName() + " return null.");
            }
            active.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        // Every widget intent carries the same ACTION_FROM value of 1.
        active.putExtra("com.obmelio.ru.musicplayer.MusicPlayerService.extra.ACTION_FROM", 1);

        return PendingIntent.getActivity(context, REQUEST_CODE_WIDGET, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 画面回転など環境設定の変更時に呼び出される
     *
     * @param context Context
     */
    @Deprecated
    protected abstract void onConfigrationChanged(Context context);

    /**
     * ウィジェットが削除された際に呼ばれる。
     *
     * @param context          Context
     * @param appWidgetIds ID該当するApp Widget数は可変
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * イコライザー設定が変更された
     *
     * @param context     Context
     * @param bundle 追加情報
     */
    @Deprecated
    protected abstract void onEqualizerModeChanged(Context context, Bundle bundle);

    /**
     * 制御ボタンや楽曲情報の表示内容が全て変更される際に呼び出される
     *
     * @param context     Context
     * @param bundle 追加情報
     */
    public abstract void onPlaybackInfoChanged(Context context, Bundle bundle);

    /**
     * 再生状態が変更された
     *
     * @param context     Context
     * @param playbackState 再生状態
     * @param position 追加情報
     */
    @Deprecated
    protected abstract void onPlaybackStateChanged(Context context, int playbackState, @Nullable Bundle position);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // プレイヤー操作
        if (Actions.ACTION_SKIP.equalsIgnoreCase(action)
                || Actions.ACTION_SKIP_BACK.equalsIgnoreCase(action)
                || Actions.ACTION_REPEAT.equalsIgnoreCase(action)
                || Actions.ACTION_SHUFFLE.equalsIgnoreCase(action)
                || Actions.ACTION_PLAY_TOGGLE.equalsIgnoreCase(action)) {
            AppPlaybackCilent.enqueueWork(context, intent);
        }
        else {
            super.onReceive(context, intent);
        }
    }

    /**
     * リピートモードが変更された
     *
     * @param context     Context
     * @param repeatMode  リピートモード
     * @param position 追加情報
     */
    @Deprecated
    protected abstract void onRepeatModeChagned(Context context, int repeatMode, @Nullable Bundle position);

    /**
     * シャッフルモードが変更された
     *
     * @param context     Context
     * @param isShuffle   シャッフルするかどうか
     * @param position 追加情報
     */
    @Deprecated
    protected abstract void onShuffleModeChanged(Context context, boolean isShuffle, @Nullable Bundle position);

    /**
     * 楽曲ファイルの変更通知情報
     *
     * @param context Context
     * @param bundle 追加情報
     */
    @Deprecated
    protected abstract void onTrackChanged(Context context, Bundle bundle);

    /**
     * ウィジェットの更新要求時に呼ばれる
     *
     * @param context          ウィジェット情報を参照するためのContext
     * @param appWidgetIds ID該当するApp Widget数は可変
     * @see AppWidgetManager#ACTION_APPWIDGET_UPDATE
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * 処理は行わない
     *
     * @param views       {@link RemoteViews}
     * @param appWidgetId App Widget ID
     */
    @Deprecated
    protected final void putRemoteViews(RemoteViews views, int appWidgetId) {
        // Does nothing with the views, whether null or not.
        if (views == null) {
            return;
        }
    }

    /**
     * ウィジェットIDを指定して、{@link #getRemoteViews(int)}で取得したRemoteViewsで更新する。
     *
     * @param context     Context
     * @param appWidgetId App Widget ID
     */
    @Deprecated
    protected final void updateAppWidget(Context context, int appWidgetId) {
        // Get app widget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The one-argument getRemoteViews always returns null, so this method never updates the
        // widget.
        RemoteViews views = getRemoteViews(appWidgetId);

        // コントローラーを更新
        if (views != null) {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * RemoteViewsを設定する
     *
     * @param context     Context
     * @param appWidgetId App Widget ID
     * @param view        {@link RemoteViews}
     */
    final protected void updateAppWidget(Context context, int appWidgetId, RemoteViews view) {

        // Get app widget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // コントローラーを更新
        if (view != null) {
            try {
                appWidgetManager.updateAppWidget(appWidgetId, view);
            }
            catch (Error error) {
                error.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 全てのウィジェットIDについて更新する。
     * コールバックで、{@link #getRemoteViews(Context, int)}により取得したRemoteViewsのデータを更新する
     *
     * @param context          Context
     * @param remoteViews コールバック
     */
    final protected void updateRemoteViews(Context context, IRefreshRemoteViews remoteViews) {

        int[] ids = getAppWidgetIds(context);
        for (int appWidgetId : ids) {

            // With a null callback no widget is updated at all.
            if (remoteViews != null) {
                RemoteViews views = getRemoteViews(context, appWidgetId);
                if (views != null) {
                    remoteViews.refresh(views);
                }
                // Views may be null here, and updateAppWidget then does nothing for this id.
                updateAppWidget(context, appWidgetId, views);
            }
        }
    }


    /**
     * 全てのウィジェットIDについて更新する。
     * {@link #updateRemoteViews(Context, IRefreshRemoteViews)}と異なり、
     * ウィジェットのオプション{@link Bundle}もコールバックに渡す。
     *
     * @param context          Context
     * @param remoteViews コールバック
     */
    final protected void updateRemoteViewsEx(Context context, IRefreshRemoteViewsEx remoteViews) {

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = getAppWidgetIds(context);
        for (int appWidgetId : ids) {

            if (remoteViews != null) {
                RemoteViews views = getRemoteViews(context, appWidgetId);
                if (views != null) {
                    // Options are read per widget id, so each widget's callback sees its own size
                    // options.
                    remoteViews.refresh(views, manager.getAppWidgetOptions(appWidgetId));
                }
                updateAppWidget(context, appWidgetId, views);
            }
        }
    }

    /**
     * {@link #updateRemoteViews(Context, IRefreshRemoteViews)} 内で呼び出されるコールバック。
     */
    public interface IRefreshRemoteViews {

        /**
         * {@link RemoteViews}のリフレッシュ処理コールバック
         *
         * @param views インスタンス化されたRemoteViews
         */
        void refresh(RemoteViews views);
    }

    /**
     * {@link IRefreshRemoteViews}に加え、Bundleからの情報を引数に加えたコールバック
     */
    public interface IRefreshRemoteViewsEx {

        /**
         * {@link RemoteViews}のリフレッシュ処理コールバック
         *
         * @param views インスタンス化されたRemoteViews
         * @param bundles ウィジェットのオプション
         */
        void refresh(RemoteViews views, @Nullable Bundle bundles);
    }
}
