/*
 * Hosts the settings fragment inside the download base activity and hands its ApplicationUiUtility
 * to fragments through IApplicationUiUtilityGetter. It forwards create, resume, pause and destroy
 * to that utility. When a download task is paused, it shows one reused alert dialog with the given
 * title and message.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.obmelio.DownloaderService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseActivity;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

/** Activity for showing settings */
public class SettingsActivity extends DownloadMusicBaseActivity implements IApplicationUiUtilityGetter {
	private ApplicationUiUtility mUiUtility;
	private AlertDialog mAlertDialog = null;
	private Handler mHandler = new Handler();

	@Override
	public ApplicationUiUtility getApplicationUiUtility() {
		return mUiUtility;
	}

	public DownloaderService getService() {
		return getDownloaderService();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, and only when nothing was closed does it leave the
		// activity.
		if(!mUiUtility.closeDrawerLayout()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setClassName(SettingsActivity.class.getSimpleName());
		setContentView(R.layout.activity_settings);
		mUiUtility = ApplicationUiUtility.getInstance(this);
		mUiUtility.onActivityCreated();

		mUiUtility.setActionBarIconVisible(false);

		// Added only on first creation. After a recreation the fragment manager restores the
		// existing fragment, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			SettingFragment fragment = new SettingFragment();
			getFragmentManager().beginTransaction().replace(R.id.content_fragment,
					fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before teardown so the dialog is not left attached to a destroyed window.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		mUiUtility.onActivityDestroy();
		super.onDestroy();
	}

	@Override
	public void onDownloadTaskPaused(final String title, final String message) {
		boolean showDialog = false;

		// The dialog is built once and reused. A pause reported while it is showing keeps the
		// current title and message.
		if (mAlertDialog == null) {
			// create new dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mAlertDialog = builder.create();
			showDialog = true;
		} else if (!mAlertDialog.isShowing()) {
			mAlertDialog.setTitle(title);
			mAlertDialog.setMessage(message);
			showDialog = true;
		}
		if (showDialog) {
			// Showing is posted to the Handler created with the activity, so show runs on that
			// Handler's thread even if this callback arrives on another.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAlertDialog.show();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		// The utility is paused before the superclass and resumed before it in onResume.
		mUiUtility.onActivityPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mUiUtility.onActivityResume();
		super.onResume();
	}
}
