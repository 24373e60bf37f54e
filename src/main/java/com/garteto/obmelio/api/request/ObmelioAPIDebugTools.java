/*
 * Periodically samples heap memory and builds a one-line summary in kilobytes. One method reads
 * the Java runtime heap, and the other reads the native heap through android.os.Debug. Each call
 * schedules a repeating task on the caller's Timer that starts at once and repeats every delay
 * milliseconds. The Timer thread only posts a Runnable to a Handler, so the figures are read and
 * formatted on the thread that made the call. The task keeps running until that Timer is
 * cancelled.
 */
package com.garteto.obmelio.api.request;

import android.os.Debug;
import android.os.Handler;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.nolog;

/**
 * 各種デバッグ用ツールAPI
 */
public class ObmelioAPIDebugTools
{
	/**
	 * ログキャットT付き
	 */
	private static final String TAG = ObmelioAPIDebugTools.class.getSimpleName();


	/**
	 * ダルビットヒープメモリー情報を表示する
	 * 
	 * @param timer
	 *            java.util.Timer
	 * @param delay
	 *            ミリセカンド(int)
	 */
	public static void dalvikMemoryInfo(Timer timer, int delay)
	{
		// Binds to the calling thread's Looper; calling from a thread without one makes the
		// constructor throw.
		final Handler handler = new Handler();
		// Fixed-delay repetition with no initial wait; a delay of zero or less makes schedule
		// throw IllegalArgumentException.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						DecimalFormat intFormat = new DecimalFormat("#,###KB");
						DecimalFormat decimal = new DecimalFormat("##.#");
						long free = (Runtime.getRuntime().freeMemory()) / 1024L;
						long total = (Runtime.getRuntime().totalMemory()) / 1024L;
						long max = (Runtime.getRuntime().maxMemory()) / 1024L;
						// Used is derived as total minus free, all in whole kilobytes; for
						// example, total 65536 and free 16384 give used 49152, shown as 75
						// percent.
						long used = total - free;

						String dalvikMemoryStatus = "Total=" + intFormat.format(total) + "、Used=" + intFormat.format(used) + "(" + decimal.format(((double) used * 100) / total) + "%)、Free=" + intFormat.format(free) + "、Max=" + intFormat.format(max);
						String msg = "DalvikMemoryInfo: " + dalvikMemoryStatus;
						nolog.isLoggingEnabled();
					}
				});

			}
		}

		, 0, delay);
	}


	/**
	 * ネイティブヒープメモリー情報をログに表示
	 * 
	 * @param timer
	 *            java.util.Timer
	 * @param delay
	 *            ミリセカンド(int)
	 */
	public static void nativeMemoryInfo(Timer timer, int delay)
	{
		final Handler handler = new Handler();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						DecimalFormat intFormat = new DecimalFormat("#,###KB");
						DecimalFormat decimal = new DecimalFormat("##.#");
						// Used and free come straight from Debug rather than being derived, and
						// the percentage is taken against the native heap size.
						long total = (Debug.getNativeHeapSize()) / 1024L;
						long used = (Debug.getNativeHeapAllocatedSize()) / 1024L;
						long free = (Debug.getNativeHeapFreeSize()) / 1024L;

						String nativeMemoryStatus = "Total=" + intFormat.format(total) + "、Used=" + intFormat.format(used) + "(" + decimal.format(((double) used * 100) / total) + "%)、Free=" + intFormat.format(free);
						String msg = "NativeMemoryInfo: " + nativeMemoryStatus;
						nolog.isLoggingEnabled();
					}
				});

			}
		}

		, 0, delay);
	}


}
