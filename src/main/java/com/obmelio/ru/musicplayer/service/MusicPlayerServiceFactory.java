/*
 * Starts and stops the music player service, whose class is fixed to DapMusicPlayerService. Each
 * call redirects the given intent at that class, or builds a new one when none is given. On API 26
 * and later, start uses startForegroundService unless the caller opts out. Start also puts a
 * boolean extra in the intent that records which start path was used.
 */
package com.obmelio.ru.musicplayer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obmelio.ru.musicplayer.service.dap.DapMusicPlayerService;

public final class MusicPlayerServiceFactory {
    /**
     * Single place that names the service class; every start and stop goes through it.
     */
    private static final Class<?> SERVICE_CLASS = DapMusicPlayerService.class;

    public static Class<?> getServiceClass() {
        return SERVICE_CLASS;
    }

    public static void startService(Context context, Intent intent) {
        startService(context, intent, true);  // API26未満では startService、API26以上では startForegroundService呼び出しとなる
    }
    /**
     * A null context makes this a no-op.
     */
    public static void startService(Context context, Intent intent, boolean useStartForeground) {

        if (context == null) {
            return;
        }
        if (intent == null) {
            intent = new Intent(context, SERVICE_CLASS);
        } else if (!SERVICE_CLASS.equals(intent.getClass())) {
            intent.setClass(context, SERVICE_CLASS);
        }

        // startForegroundServiceを呼び出した後はstartForegroundが呼ばれるまで
        // 一時的にBackgroundServiceに対する制限を受けるため、連続してstartServiceが呼ばれると
        // IllegalStateExceptionが発生する("Not allowed to start service").
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useStartForeground) {
            intent.putExtra(AbsMusicPlayerService.INTENT_FOREGROUND_CALL_FLAG_KEY, true);
            context.startForegroundService(intent);
        } else {
            intent.putExtra(AbsMusicPlayerService.INTENT_FOREGROUND_CALL_FLAG_KEY, false);
            // Failures from startService are printed and swallowed, so the caller gets no sign
            // that the start failed.
            try {
                context.startService(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Redirects the intent the same way as startService; unlike start, this path does not catch
     * exceptions.
     */
    public static void stopService(Context context, Intent intent) {

        if (context == null) {
            return;
        }
        if (intent == null) {
            intent = new Intent(context, SERVICE_CLASS);
        } else if (!SERVICE_CLASS.equals(intent.getClass())) {
            intent.setClass(context, SERVICE_CLASS);
        }

        context.stopService(intent);
    }

}
