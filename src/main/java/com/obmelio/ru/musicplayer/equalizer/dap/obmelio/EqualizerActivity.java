/*
 * Runs the equalizer screen. It places an EqualizerFragment in its layout, paints the current
 * track's album art as the background, and shows blocking dialogs while the shared MusicPlayer's
 * USB device or the featured EQ data are still being set up. The lifecycle methods come in pairs:
 * onStart registers the USB host listener and onStop removes it, while onResume registers the
 * featured-EQ local broadcast receiver and the player callback and onPause removes both. Player
 * and USB callbacks lead back to the background refresh and the device-init dialog. USB events are
 * posted through mHandler before they touch the UI. The fragment calls back into the activity
 * through setSaveButtonListener and setIsShowPresetEQList.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.app.UsbHostInitializeDialogFragment;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.ArtWorkConstants;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.view.BgArtWorkImageView;

import unnamed.nolog;

public class EqualizerActivity extends DownloadMusicBaseFragmentActivity {
	private static final String	TAG								= "EqualizerActivity";
	public static final int		FEATURED_EQ_REQUEST_CODE		= 999;
	public static final int		PRESET_EQ_REQUEST_CODE			= 1000;
	/**
	 * The USB device-init dialog while it is tracked, or null when there is none.
	 * showDeviceInitDialog uses null to avoid adding a second dialog, and dismissDeviceInitDialog
	 * does nothing while it is null.
	 */
	DialogFragment				mDialogFragment					= null;
	Handler						mHandler						= new Handler();
	private boolean				mIsShowPresetEQList				= false;

	private BgArtWorkImageView	m_imgview_bg					= null;
	private AlertDialog			mAlertDialog					= null;

	private AlertDialog			mFeaturedEQInitializingDialog	= null;
	private BroadcastReceiver	mFeaturedEQInitializeReceiver	= null;

	private ApplicationUiUtility			mUiUtility;
	private View.OnClickListener	mSaveButtonOnCliskListener;

	/**
	 * With allowStateLoss true, the dismissal still succeeds after the activity's state has been
	 * saved, which posted USB callbacks need. With false, the dialog is dismissed normally and the
	 * pending transactions are run at once.
	 */
	private void dismissDeviceInitDialog(final boolean allowStateLoss) {
		/* dismiss dialog */
		DialogFragment dialog = mDialogFragment;
		FragmentManager manager = getFragmentManager();
		if(dialog != null) {
			if(allowStateLoss) {
				dialog.dismissAllowingStateLoss();
			} else {
				dialog.dismiss();
				// Running the transactions synchronously makes the removal finish before this
				// method returns, so a show that follows right away finds the dialog gone.
				manager.executePendingTransactions();
			}
			mDialogFragment = null;
		}
	}

	private void dismissFeatureEQInitializingDialog() {
		if(mFeaturedEQInitializingDialog != null) {
			if(mFeaturedEQInitializingDialog.isShowing()) {
				mFeaturedEQInitializingDialog.dismiss();
			}
			mFeaturedEQInitializingDialog = null;
		}
	}

	/**
	 * Called when the featured-EQ-initialized broadcast arrives. The receiver is unregistered
	 * first, so later broadcasts do nothing here. The fragment then redraws with the loaded data,
	 * and the blocking dialog is closed.
	 */
	private void receivedFeaturedEQInitialized() {
		unregisterFeaturedEQInitializeReceiver();
		android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
		Fragment f = manager.findFragmentById(R.id.equalizer_fragment);
		if(f instanceof EqualizerFragment) {
			EqualizerFragment eqf = (EqualizerFragment) f;
			eqf.updateView();
		}
		dismissFeatureEQInitializingDialog();
	}

	/** refresh background album art */
	private void refreshBackgroundAlbumArt(boolean trackChanged) {
		// The queue's play order is read under its read lock. Then, under the activity's monitor,
		// the current item's album art is loaded at background size into m_imgview_bg and the play
		// order is stored in mPreviousPlayOrder.
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		MediaItemList currentQueue = player.getCurrentQueue();
		MediaItem item = PlayerCommon.getCurrentItem();
		int currentPlayOrder = 0;
		// When there is no queue, the play order stays 0, which is the same as the start value of
		// mPreviousPlayOrder.
		if(currentQueue != null) {
			currentQueue.rdLock();
			try {
				currentPlayOrder = currentQueue.getCurrentPlayOrder();
			} finally {
				currentQueue.unlock();
			}
		}
		synchronized(this) {
			if(trackChanged) {
				if(mPreviousPlayOrder == currentPlayOrder) {
					Drawable albumArt = AlbumArtCacheManager.getAlbumArtDrawable(this, item, ArtWorkConstants.ART_WORK_BG_SIZE, null);
					m_imgview_bg.setImageDrawable(albumArt);
				} else {
					Drawable albumArt = AlbumArtCacheManager.getAlbumArtDrawable(this, item, ArtWorkConstants.ART_WORK_BG_SIZE, null);
					m_imgview_bg.setImageDrawable(albumArt);
				}
			} else {
				Drawable albumArt = AlbumArtCacheManager.getAlbumArtDrawable(this, item, ArtWorkConstants.ART_WORK_BG_SIZE, null);
				m_imgview_bg.setImageDrawable(albumArt);
			}
			mPreviousPlayOrder = currentPlayOrder;
		}
	}

	private void registerFeaturedEQInitializeReceiver() {
		// Any earlier receiver is dropped before a new one is made, so repeated calls leave only
		// one registered with the LocalBroadcastManager.
		if(mFeaturedEQInitializeReceiver != null) {
			unregisterFeaturedEQInitializeReceiver();
		}
		mFeaturedEQInitializeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				receivedFeaturedEQInitialized();
			}
		};
		IntentFilter filter = new IntentFilter(MusicPlayerApplication.LOCAL_BROADCAST_FILTER_FEATURED_EQ_INITIALIZED);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mFeaturedEQInitializeReceiver, filter);
	}

	private void showDeviceInitDialog(final boolean allowStateLoss) {
		// A dialog is added only when none is tracked. With allowStateLoss, it is added through a
		// commit that tolerates state loss. Otherwise it is shown and the transaction is flushed
		// at once.
		if(mDialogFragment == null) {
			DialogFragment dialog = UsbHostInitializeDialogFragment.newInstance();
			FragmentManager manager = getFragmentManager();
			if(manager != null) {
				if(allowStateLoss) {
					manager.beginTransaction().add(dialog, "progress").commitAllowingStateLoss();
				} else {
					dialog.show(manager, "progress");
					manager.executePendingTransactions();
				}
			}
			mDialogFragment = dialog;
		}
	}

	private void showFeatureEQInitializingDialog() {
		// Builds a non-cancelable alert whose single button opens the player activity, so the user
		// can leave while the featured EQ data load. Any earlier copy of this dialog is dismissed
		// before the new one is shown.
		String title = getString(R.string.ONKStringFeaturedEQInitializeDialogTitle);
		String message = getString(R.string.ONKStringFeaturedEQInitializeDialogMessage);
		String btnGoPlayer = getString(R.string.ONKStringFeaturedEQInitializeDialogButtonGoPlayer);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(btnGoPlayer, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open Player
				Intent intent = mUiUtility.getPlayerActivityClass();
				// If the player activity already sits lower in the task, the activities above it,
				// including this one, are finished instead of a new copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		dismissFeatureEQInitializingDialog();
		mFeaturedEQInitializingDialog = alert.create();
		mFeaturedEQInitializingDialog.show();
	}

	private void unregisterFeaturedEQInitializeReceiver() {
		if(mFeaturedEQInitializeReceiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
			lbm.unregisterReceiver(mFeaturedEQInitializeReceiver);
			mFeaturedEQInitializeReceiver = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back key presses go to the equalizer fragment first. If closeEqPresetList reports that
		// it closed the preset list, the event is consumed and the activity stays open. Otherwise
		// normal dispatch runs, which reaches onBackPressed.
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			android.support.v4.app.FragmentManager manager = getSupportFragmentManager();

			EqualizerFragment eqf = (EqualizerFragment) manager.findFragmentById(R.id.equalizer_fragment);
			if(eqf != null) {
				if(eqf.closeEqPresetList()) {
					return true;
				} else {
					return super.dispatchKeyEvent(event);
				}
			}
			return super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void finish() {
		super.finish();

		if("hfplayer".equals("hfplayer")) {
			overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
		} else {
			overridePendingTransition(R.anim.slide_top_enter, R.anim.slide_bottom_exit);
		}
	}

	@Override
	public void onBackPressed() {
		/* close drawer */
		boolean result = mUiUtility.closeDrawerLayout();

		if(result) {
			/* don't call super!!! */
			return;
		}
		
		super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String logMessage = "onCreate(" + this + ", " + savedInstanceState + ")";
		nolog.log();
		super.onCreate(savedInstanceState);
		/* set layout */
		setContentView(R.layout.activity_equalizer);
		/* set class name */
		setClassName(EqualizerActivity.class.getSimpleName());
		/* set ui utility */
		mUiUtility = ApplicationUiUtility.getInstance(this);
		mUiUtility.onActivityCreated();
		/* set mask view */
		mUiUtility.setMaskViewId(R.id.view_mask);
		/* set action bar icon for finish activity */
		mUiUtility.setActionBarIcon(getResources().getDrawable(R.drawable.action_bar_back_icon_image), mBackIconClickListener);

		/* replace fragment */
		if(savedInstanceState == null) {
			// The fragment is added only on a fresh start. After recreation the fragment manager
			// restores the earlier one, and adding another would stack a duplicate.
			EqualizerFragment fragment = new EqualizerFragment();
			android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.equalizer_fragment, fragment);
			transaction.commit();
		}

		m_imgview_bg = (BgArtWorkImageView) findViewById(R.id.image_view_background);

		// Locks the screen to portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		return;
	}

	@Override
	public void onDestroy() {
		String logMessage = "onDestroy(" + this + ")";
		nolog.log();
		super.onDestroy();
		
		// The paused-download alert is dismissed so it does not outlive the activity's window.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		mUiUtility.onActivityDestroy();
	}

	@Override
	public void onDownloadTaskPaused(String actionName, String title) {
		// One alert is reused. It is created on the first call, retitled if it exists but is
		// hidden, and left alone if it is already showing, so repeated pauses never stack dialogs.
		// The show is posted through mHandler, so it runs after the current call returns.
		boolean showDialog = false;
		if(mAlertDialog == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(actionName);
			alert.setMessage(title);
			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			mAlertDialog = alert.create();
			showDialog = true;
		} else if(!mAlertDialog.isShowing()) {
			mAlertDialog.setTitle(actionName);
			mAlertDialog.setMessage(title);
			showDialog = true;
		}
		if(showDialog) {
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

		// When a new intent arrives while the player reports USB state 1 and a requested
		// permission, the player is asked to search for devices again.
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		int usbState = player.getUsbState();
		boolean isSelectedDevice = player.isRequestedPermission();
		if(usbState == 1 && isSelectedDevice) {
			player.searchDevices(isSelectedDevice);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId) {
			case R.id.item_open_menu:
				mUiUtility.toggleDrawerView();
				break;
			case R.id.item_save:
				if(mSaveButtonOnCliskListener != null) {
					// The listener given to setSaveButtonListener is called with a null view, so
					// it must not rely on its view argument.
					mSaveButtonOnCliskListener.onClick(null);
				}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		nolog.log();

		// The featured-EQ receiver and dialog are torn down first, so neither a broadcast nor the
		// dialog button acts on a paused activity. The player callback is removed after them.
		unregisterFeaturedEQInitializeReceiver();
		dismissFeatureEQInitializingDialog();

		mUiUtility.onActivityPause();

		/* remove player callback */
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		player.removeCallback(mMusicPlayerCallback);
		super.onPause();
	}

	@Override
	public void onResume() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String logMessage = "onResume(" + action + ")";
		nolog.log();
		super.onResume();

		mUiUtility.onActivityResume();

		// The receiver is registered before the completion flag is read. An initialization that
		// finishes between the two steps therefore still reaches receivedFeaturedEQInitialized. If
		// the flag is already set, the receiver is unregistered again.
		registerFeaturedEQInitializeReceiver();

		boolean completedFeaturedEQInitialize = ((MusicPlayerApplication) getApplication()).isCompletedFeaturedEQInitialize();
		if(completedFeaturedEQInitialize == false) {
			showFeatureEQInitializingDialog();
		} else {
			unregisterFeaturedEQInitializeReceiver();
		}

		MusicPlayer player = MusicPlayer.getSharedPlayer();
		player.addCallback(mMusicPlayerCallback);

		// Refreshing with trackChanged false catches up on any track change missed while the
		// activity was paused.
		refreshBackgroundAlbumArt(false);
		return;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The device-init dialog is matched to the player's current USB state before the listener
		// is registered, which covers changes made while the activity was stopped. Later changes
		// arrive through mUsbHostListener. The allowStateLoss value is false because the activity
		// is started at this point.
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		int usbState = player.getUsbState();
		boolean isSelectedDevice = player.isRequestedPermission();
		if(usbState == 1 && isSelectedDevice) {
			showDeviceInitDialog(false);
		} else {
			dismissDeviceInitDialog(false);
		}

		// callback receiver setting 
		player.registerUsbHostListener(mUsbHostListener);
	}

	@Override
	public void onStop() {
		super.onStop();

		// remove callback receiver 
		MusicPlayer.getSharedPlayer().unregisterUsbHostListener(mUsbHostListener);
	}

	public void setIsShowPresetEQList(boolean isShow) {
		// This only records the flag and redraws the background art.
		mIsShowPresetEQList = isShow;

		refreshBackgroundAlbumArt(false);
	}

	/**
	 * Set save button listener.
	 * 
	 * @param listener
	 *                Save button clicked listener.
	 */
	public void setSaveButtonListener(View.OnClickListener listener) {
		mSaveButtonOnCliskListener = listener;
	}

	/** listener for occurrence of click event on home button */
	private View.OnClickListener	mBackIconClickListener	= new View.OnClickListener() {
														@Override
														public void onClick(View view) {
															// The back icon pops the support fragment back stack
															// first, and finishes the activity only when there
															// was nothing to pop.
															android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
															if(manager.popBackStackImmediate() == false) {
																finish();
															}
														}
													};

	/**
	 * The play order seen at the last refresh, or just before the last track change. It is written
	 * by refreshBackgroundAlbumArt and by the player callback for message 3.
	 */
	private int				mPreviousPlayOrder		= 0;												// start value

	// MusicPlayer callback
	private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
														@Override
														public void callback(MusicPlayer player, int message) {
															// Message 3 records the queue's play order under its
															// read lock. Messages 1 and 2 reload the background
															// with trackChanged true. All other messages are
															// ignored.
															switch(message) {
																// remember the play order before the track changes
																case 3: {
																	MediaItemList currentQueue = MusicPlayer.getSharedPlayer().getCurrentQueue();
																	if(currentQueue != null) {
																		try {
																			currentQueue.rdLock();
																			mPreviousPlayOrder = currentQueue.getCurrentPlayOrder();
																		} finally {
																			currentQueue.unlock();
																		}
																	}
																	break;
																}
																case 1:
																case 2: {
																	String logMessage = "music player track did chaged(" + message + ")";
																	nolog.log();
																	refreshBackgroundAlbumArt(true);
																	break;
																}
															}
														}
													};

	// USB callback receiver
	private final UsbHost.UsbHostListener mUsbHostListener	= new UsbHost.UsbHostListener() {
														@Override
														public void onBeginInitializingDevice(UsbHost dev) {
															nolog.log();
															// Both USB events are posted to mHandler so the
															// dialog work runs on that handler's thread. They
															// pass allowStateLoss true because the post may run
															// after the activity's state has been saved.
															mHandler.post(new Runnable() {
																public void run() {
																	showDeviceInitDialog(true);
																}
															});
														}

														@Override
														public void onEndInitializingDevice(UsbHost dev) {
															nolog.log();
															mHandler.post(new Runnable() {
																public void run() {
																	dismissDeviceInitDialog(true);
																}
															});
														}
													};

}
