/*
 * Logs Java heap usage once per second while running. start replaces any earlier timer with a new
 * one, whose task posts each measurement to handler, so reading and logging happen on the
 * handler's thread. stop only clears the flag; the next tick then cancels the timer.
 */
package com.obmelio.ru.musicplayer.util;

import android.os.Handler;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.nolog;

public class MemoryLogger {

    private static MemoryLogger m_context = new MemoryLogger();
    private static boolean m_running_flg = false;
    /**
     * Created when the class loads, so it is bound to the Looper of the thread that first uses
     * MemoryLogger; that thread needs a Looper.
     */
    private static Handler handler = new Handler();
    private static Timer timer = null;

    private MemoryLogger()
    {
    }

    public static MemoryLogger sharedContext()
    {
        if( m_context == null ){
            m_context = new MemoryLogger();
        }
        return m_context;
    }

    public void start()
    {
        m_running_flg = true;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer(false);
        // The first run comes after 1000 ms and then every 1000 ms; Timer(false) runs on a
        // non-daemon thread.
        timer.schedule(new TimerTask(){
                           public void run() {
                               handler.post(
                                       new Runnable() {
                                           public void run() {
                                               // After stop, this tick still measures and logs
                                               // before the timer ends.
                                               if (!m_running_flg) {
                                                   timer.cancel();
                                               }

                                               Runtime instance = Runtime.getRuntime();
                                               // Converts bytes to MiB. For example, total 67108864
                                               // and free 16777216 bytes log Used:48.00 Free:16.00
                                               // (MB).
                                               float currentRealTotalMemByte = instance.totalMemory() / 1024.0f / 1024.0f;
                                               float freeMemByte = instance.freeMemory() / 1024.0f / 1024.0f;
                                               String strFree = String.format(Locale.getDefault(), "%1.2f",freeMemByte);
                                               String strUsage = "Used:" + String.format(Locale.getDefault(), "%1.2f",currentRealTotalMemByte-freeMemByte)
                                                       + " Free:" + strFree + " (MB)";
                                               nolog.log();
                                           }
                                       }
                               );
                           }
                       },1000,1000
        );
    }

    public void stop()
    {
        m_running_flg = false;
    }
}
