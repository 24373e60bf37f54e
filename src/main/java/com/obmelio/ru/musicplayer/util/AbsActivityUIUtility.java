package com.obmelio.ru.musicplayer.util;

import android.app.Activity;

/**
 * This class provides api related to UI for activity.
 */
public abstract class AbsActivityUIUtility {

	/**
	 * Called when the given activity is created.
	 */
	protected abstract void onActivityCreated(Activity activity);

	/**
	 * Called when the given activity is started.
	 */
	protected abstract void onActivityStarted(Activity activity);

	/**
	 * Called when the given activity is resumed.
	 */
	protected abstract void onActivityResumed(Activity activity);

	/**
	 * Called when the given activity is paused.
	 */
	protected abstract void onActivityPaused(Activity activity);

	/**
	 * Called when the given activity is destroyed.
	 */
	protected abstract void onActivityDestroyed(Activity activity);

}
