package com.obmelio.ru.musicplayer.service.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.obmelio.ru.musicplayer.service.MusicPlayerServiceFactory;

/**
 * MusicPlayerのService(MusicPlayerService)へのバインド処理を提供するクラス.
 *
 */
public class BindServiceUtil {

    /**
     * MusicPlayerServiceへ接続する
     *
     * @param context the context that is binding.
     * @return <code>true</code> if the connection has been established.
     */
    public static boolean bindToService(Context context) {
        return bindToService(context, null);
    }

    /**
     * MusicPlayerServiceへコールバックを受け取るためのコネクションを貼る.
     *
     * @param context the context that is binding.
     * @param sc interface for monitoring the state of an application service.
     * @return <code>true</code> if the connection has been established.
     */
    public static boolean bindToService(Context context, ServiceConnection sc) {
        // A null context or connection binds nothing and reports failure, so the caller must keep
        // its connection to unbind later.
        if (context == null || sc == null) return false;

        Intent intent = new Intent();
        intent.setClass(context, MusicPlayerServiceFactory.getServiceClass());
        // BIND_AUTO_CREATE starts the service if it is not running, and the result is false when
        // the system refuses the bind.
        return context.bindService(intent, sc, Context.BIND_AUTO_CREATE);
    }

    /**
     * MusicPlayerServiceとの接続を解除する.
     *
     * @param context the context that is binding.
     * @param sc interface for monitoring the state of an application service.
     */
    public static void unbindFromService(Context context, ServiceConnection sc) {
        if (context == null || sc == null) return;

        // Unbinding a connection that is not bound throws, so repeated unbinding is logged and
        // does not crash.
        try {
            context.unbindService(sc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
