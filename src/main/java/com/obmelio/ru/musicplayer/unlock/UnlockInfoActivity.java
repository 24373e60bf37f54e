/*
 * Hosts the unlock-information screen, which places one of two nested fragments in its layout
 * depending on an int extra read once in onCreate. Both fragments are built in onCreate, and
 * onResume commits the chosen one. When the shared player reports that a USB device finished
 * initializing, the listener detaches itself and commits the chosen fragment again, refreshing the
 * device fragment's name first. The device fragment lists purchasable functions with the device
 * name and a stored don't-show-next checkbox; the other fragment lists the same functions plus a
 * store link that is hidden once unlocked. Both fragments' exit buttons, and the back key, open
 * UsbInfoActivity in a new task and finish this activity.
 */
package com.obmelio.ru.musicplayer.unlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.MusicPlayer;
import com.obmelio.SystemInfo;
import com.obmelio.UnlockerService;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.app.SkinManager;
import com.obmelio.ru.musicplayer.usbinfo.dap.UsbInfoActivity;
import com.obmelio.ru.musicplayer.util.Commons;

/**
 * Shows one of two unlock-info fragments, chosen by the KEY_UNLOCK_INFO_ACTIVITY int extra. Any
 * value other than SHOW_OBMELIO_FRAGMENT falls to the other-device fragment.
 */
public class UnlockInfoActivity extends DownloadMusicBaseFragmentActivity {

	static final String TAG = "UnlockInfoActivity";

	public static final String KEY_UNLOCK_INFO_ACTIVITY = "unlockInfoActivity";
	public static final int SHOW_OBMELIO_FRAGMENT = 1;
	public static final int SHOW_OTHER_FRAGMENT = 2;

	private ObmelioDeviceUnlockFragment mObmelioDeviceUnlockFragment = null;
	private OtherDeviceUnlockFragment mOtherDeviceUnlockFragment = null;
	private AlertDialog mAlertDialog = null;
	/**
	 * Created during field initialization, so it binds to the looper of the thread building the
	 * activity, the main thread; runnables posted here run where views and fragment transactions
	 * may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Defaults to SHOW_OTHER_FRAGMENT so an activity started without the extra, or without an
	 * intent, still shows the other-device fragment.
	 */
	private int mDeviceUnlockFragment = SHOW_OTHER_FRAGMENT;

	private void replace(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.unlockActivityLayout, fragment);
		// commitAllowingStateLoss lets the swap go through even after onSaveInstanceState, which
		// can happen when the listener's posted runnable runs late; the cost is that this
		// transaction may not be restored if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * isAfterConnect is true only from the USB listener, where the device name shown by the
	 * already-built device fragment must be refreshed before it is committed again; onResume
	 * passes false because the fragment reads the name itself when its view is created.
	 */
	private void replaceDeviceUnlockFragment(boolean isAfterConnect) {
		if (mDeviceUnlockFragment == SHOW_OBMELIO_FRAGMENT) {
			if (mObmelioDeviceUnlockFragment == null) {
				finish();
			}
			if (isAfterConnect) {
				mObmelioDeviceUnlockFragment.updateDeviceName();
			}
			replace(mObmelioDeviceUnlockFragment);
		} else {
			if (mOtherDeviceUnlockFragment == null) {
				finish();
			}
			replace(mOtherDeviceUnlockFragment);
		}
	}

	/**
	 * Called from the listener after the first device initialization and again from onDestroy; the
	 * null check covers the case where there is no shared player.
	 */
	private void unregisterUsbHostListener() {
		MusicPlayer sharedPlayer = MusicPlayer.getSharedPlayer();
		if (sharedPlayer != null) {
			sharedPlayer.unregisterUsbHostListener(mUsbHostListener);
		}
	}

	@Override
	public void onBackPressed() {
		// Back navigation leads to UsbInfoActivity rather than to whatever lay beneath this
		// activity; super.onBackPressed then finishes this one.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(this, UsbInfoActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setClassName(UnlockInfoActivity.class.getSimpleName());
		setContentView(R.layout.unlock_activity);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Registered before the fragments are assigned; the listener's work is posted to the main
		// thread, which cannot run it until onCreate has returned with both fragments in place.
		MusicPlayer sharedPlayer = MusicPlayer.getSharedPlayer();
		if (sharedPlayer != null) {
			sharedPlayer.registerUsbHostListener(mUsbHostListener);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read only here; onNewIntent stores later intents, but this choice is not recomputed
			// from them.
			mDeviceUnlockFragment = intent.getIntExtra(
					KEY_UNLOCK_INFO_ACTIVITY, SHOW_OTHER_FRAGMENT);
		}

		// Both fragments are created whichever one is selected, so later calls to
		// replaceDeviceUnlockFragment find them already built.
		mObmelioDeviceUnlockFragment = new ObmelioDeviceUnlockFragment();
		mOtherDeviceUnlockFragment = new OtherDeviceUnlockFragment();
	}

	@Override
	protected void onDestroy() {
		// Detaching first stops the shared player from calling back into a destroyed activity; a
		// dialog still showing is dismissed so its window is not leaked.
		unregisterUsbHostListener();
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		super.onDestroy();
	}

	private final UsbHost.UsbHostListener mUsbHostListener = new UsbHost.UsbHostListener() {

		@Override
		public void onEndInitializingDevice(final UsbHost usbHost) {
			// The caller's thread is not relied on, so the fragment work is posted to mHandler and
			// runs on the main thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Unregistering before the refresh means only the first completed device
					// initialization triggers it.
					unregisterUsbHostListener();
					replaceDeviceUnlockFragment(true);
				}
			});
		}

		@Override
		public void onBeginInitializingDevice(final UsbHost usbHost) {
		}
	};

	@Override
	public void onDownloadTaskPaused(String title, String message) {
		// One dialog instance is reused: it is built on the first pause and retitled on later
		// pauses while hidden. While it is showing it is left untouched, so the title and message
		// of a pause that arrives then are not displayed.
		boolean isShow = false;
		if (mAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			// The OK listener does nothing; the dialog's own button handling dismisses it.
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			mAlertDialog = builder.create();
			isShow = true;
		} else if (!mAlertDialog.isShowing()) {
			mAlertDialog.setTitle(title);
			mAlertDialog.setMessage(message);
			isShow = true;
		}

		if (isShow) {
			// Showing is deferred through mHandler so it happens on the main thread after this
			// callback returns.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mAlertDialog.show();
				}
			});
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// getIntent later returns this intent; the fragment choice made in onCreate stays as it
		// was.
		setIntent(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first, so the selected fragment is committed only
		// after onCreate has built both fragments.
		replaceDeviceUnlockFragment(false);
	}

	/**
	 * Onkyo機用のアンロック情報フラグメント
	 */
	public static class ObmelioDeviceUnlockFragment extends Fragment {

		/**
		 * Kept so updateDeviceName can refresh the name once a device finishes initializing; stays
		 * null until onCreateView finds the view.
		 */
		private TextView mDeviceNameTextView = null;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.obmelio_device_unlock_fragment,
					container, false);

			// Device Name
			TextView textView = (TextView) view
					.findViewById(R.id.textViewDeviceName);
			if (textView != null) {
				MusicPlayer sharedPlayer = MusicPlayer.getSharedPlayer();
				String deviceName = sharedPlayer.getUsbDeviceName();
				textView.setText(deviceName);
				mDeviceNameTextView = textView;
			}

			// Message
			textView = (TextView) view.findViewById(R.id.textViewMessage);
			if (textView != null) {
				String message = getString(R.string.ONKStringObmelioDeviceFunctionsTitle);
				textView.setText(message);
			}

			// func list
			if (Commons.isFujitsuModel()) {
				// On models flagged by the Commons model check, the first function row and its
				// description are hidden; on all others they are shown with the ad-function text.
				textView = (TextView) view
						.findViewById(R.id.textViewFunctionTitle0);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
				textView = (TextView) view
						.findViewById(R.id.textViewFunctionDesc0);
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			} else {
				textView = (TextView) view
						.findViewById(R.id.textViewFunctionTitle0);
				if (textView != null) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getString(R.string.ONKStringPurchaseFunctionAdTitle));
				}
				textView = (TextView) view
						.findViewById(R.id.textViewFunctionDesc0);
				if (textView != null) {
					textView.setVisibility(View.VISIBLE);
					String message = getString(R.string.ONKStringPurchaseFunctionAdDisc);
					textView.setText(message);
				}
			}
			textView = (TextView) view.findViewById(R.id.textViewFunctionTitle11);
			if (textView != null) {
				String title = getString(R.string.ONKStringPurchaseFunctionDspTitle);
				textView.setText(title);
			}
			textView = (TextView) view.findViewById(R.id.textViewFunctionDesc11);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionDspDisc);
				textView.setText(message);
			}
			textView = (TextView) view.findViewById(R.id.textViewFunctionTitle1);
			if (textView != null) {
				String title = getString(R.string.ONKStringPurchaseFunctionUsbDriverTitle);
				textView.setText(title);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc1);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUsbDriverDesc);
				textView.setText(message);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionTitle2);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUpsamplingTitle);
				textView.setText(message);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc2);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUpsamplingDesc);
				textView.setText(message);
			}

			// The real-time DSD rows stay GONE unless Commons reports that the USB device supports
			// DoP; the other-device fragment always shows them.
			int visibility = View.GONE;
			if (Commons.isUsbDeviceSupportedDop()) {
				visibility = View.VISIBLE;
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionTitle3);
			if (textView != null) {
				String title = getString(R.string.ONKStringPurchaseFunctionDsdRealTimeTitle);
				textView.setText(title);
				textView.setVisibility(visibility);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc3);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionDsdRealTimeDesc);
				// The resource is a format pattern fed a float and then an integer: the CPU clock
				// divided by 1,000,000 (1800000000 becomes 1800.0) and the CPU count; formatting
				// uses the default locale.
				message = String.format(message, SystemInfo.getCpuClock() / 1000000.0f, SystemInfo.getCpuCount());
				textView.setText(message);
				textView.setVisibility(visibility);
			}
			
			CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
			if (checkBox != null) {
				checkBox.setText(getString(R.string.ONKStringObmelioDeviceDontShowNextCheckTitle));
				// Starts from the stored setting; whatever the user leaves checked is written back
				// in onStop.
				checkBox.setChecked(SettingManager.getSharedManager().getPurchaseActivityDontShowNext());
			}

			Button button = (Button) view.findViewById(R.id.button1);
			if (button != null) {
				button.setText(getString(R.string.ONKStringObmelioDeviceCloseButtonTitle));
				// Closing opens UsbInfoActivity in a new task and finishes the hosting activity;
				// the checkbox state is saved when this fragment then stops.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity != null) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(activity, UsbInfoActivity.class);
							activity.startActivity(intent);
							activity.finish();
						}
					}
				});
			}

			return view;
		}
		
		@Override
		public void onStop() {
			super.onStop();
			// getView is null if onCreateView never ran, and the stored setting is then left
			// unchanged.
			View view = getView();
			if (view != null) {
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
				if (checkBox != null) {
					boolean isChecked = checkBox.isChecked();
					SettingManager.getSharedManager().setPurchaseActivityDontShowNext(isChecked);
				}
			}
		}

		/**
		 * Does nothing until the view exists; each call reads the current name from the shared
		 * player.
		 */
		public void updateDeviceName() {
			if (mDeviceNameTextView != null) {
				MusicPlayer sharedPlayer = MusicPlayer.getSharedPlayer();
				String name = sharedPlayer.getUsbDeviceName();
				mDeviceNameTextView.setText(name);
			}
		}
	};

	/**
	 * その他端末用のアンロック情報フラグメント
	 */
	public static class OtherDeviceUnlockFragment extends Fragment {

		/**
		 * Opens the store listing for the unlocker app. If no installed app handles the market
		 * scheme, startActivity throws ActivityNotFoundException and a short toast is shown
		 * instead, but only while the fragment still has a context.
		 */
		private void startGooglePlay() {
			Uri uri = Uri.parse("market://details?id=com.obmelio.jp.hfplayer_unlocker");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Context context = getContext();
				if (context != null) {
					Toast.makeText(context, R.string.ONKMessageCannotStartApplication, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.other_device_unlock_fragment, container, false);
			TextView textView = (TextView) view
					.findViewById(R.id.textViewMessage);
			if (textView != null) {
				String message = getString(R.string.ONKStringOtherDeviceActivityMessage);
				textView.setText(message);
			}

			Button button = (Button) view.findViewById(R.id.button1);
			if (button != null) {
				button.setText(getString(R.string.ONKStringOtherDeviceUseNonPurchaseButtonTitle));
				// Continuing without purchase goes to UsbInfoActivity in a new task and finishes
				// the hosting activity, like the device fragment's close button.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Activity activity = getActivity();
						if (activity != null) {
							Intent intent = new Intent();
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setClass(activity, UsbInfoActivity.class);
							activity.startActivity(intent);
							activity.finish();
						}
					}
				});
			}
			
			Button googlePlayButton = (Button)view.findViewById(R.id.button2);
			if (googlePlayButton != null) {
				// The store link is offered only while UnlockerService reports the app as not
				// unlocked; after unlocking the button takes no space.
				if (UnlockerService.isUnlocked()) {
					googlePlayButton.setVisibility(View.GONE);
				} else {
					googlePlayButton.setVisibility(View.VISIBLE);
					googlePlayButton.setText(getString(R.string.ONKStringPurchaseGooglePlayLinkButtonTitle));
					googlePlayButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startGooglePlay();
						}
					});
				}
			}

			// title
			textView = (TextView) view.findViewById(R.id.textViewFunctionsTitle);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionsTitle);
				textView.setText(message);
			}

			// warning
			textView = (TextView) view
					.findViewById(R.id.textViewWarningMessage);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseWarning);
				textView.setText(message);
				// The warning's background colour comes from SkinManager, so it follows the
				// current skin.
				textView.setBackgroundColor(SkinManager.getColor333333());
			}

			// func list
			boolean isFujitsuModel = Commons.isFujitsuModel();
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionTitle0);
			if (textView != null) {
				if (isFujitsuModel) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getString(R.string.ONKStringPurchaseFunctionAdTitle));
				}
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc0);
			if (textView != null) {
				if (isFujitsuModel) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(getString(R.string.ONKStringPurchaseFunctionAdDisc));
				}
			}
			
			textView = (TextView) view.findViewById(R.id.textViewFunctionTitle1);
			if (textView != null) {
				String title = getString(R.string.ONKStringPurchaseFunctionUsbDriverTitle);
				textView.setText(title);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc1);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUsbDriverDesc);
				textView.setText(message);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionTitle2);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUpsamplingTitle);
				textView.setText(message);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc2);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionUpsamplingDesc);
				textView.setText(message);
			}

			textView = (TextView) view
					.findViewById(R.id.textViewFunctionTitle3);
			if (textView != null) {
				String title = getString(R.string.ONKStringPurchaseFunctionDsdRealTimeTitle);
				textView.setText(title);
				// Unlike in the device fragment, the real-time DSD rows are always visible here,
				// with the same CPU-based formatting.
				textView.setVisibility(View.VISIBLE);
			}
			textView = (TextView) view
					.findViewById(R.id.textViewFunctionDesc3);
			if (textView != null) {
				String message = getString(R.string.ONKStringPurchaseFunctionDsdRealTimeDesc);
				message = String.format(message, SystemInfo.getCpuClock() / 1000000.0f, SystemInfo.getCpuCount());
				textView.setText(message);
				textView.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}
}
