/*
 * Hosts the USB device information screen. onCreate sets the layout and ApplicationUiUtility, logs
 * the connected device name to analytics, and puts a new UsbDeviceInfoFragment into
 * content_fragment. A UsbHost listener on the shared MusicPlayer rebuilds that fragment when
 * device initialization ends. It posts through mHandler, so the fragment transaction runs on the
 * handler's thread. Lifecycle callbacks forward to mUiUtility. Download pause notices from the
 * base class appear in one reused alert dialog.
 */
package com.obmelio.ru.musicplayer.usbinfo.dap;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;

import com.obmelio.MusicPlayer;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.app.UsbHostInitializeDialogFragment;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import unnamed.nolog;

/**
 *  Activity displaying usb device info.
 */
public class UsbInfoActivity extends DownloadMusicBaseFragmentActivity {

    /** Logging tag. */
    static final String TAG = "UsbInfoActivity";
    /** Key identifying this activity */
    public static final String KEY_USB_INFO_ACTIVITY = "usbInfoActivity";

    /**
     * Set in onCreate. onPause, onResume and onDestroy use it without a null check, so they depend
     * on onCreate having run first.
     */
    private ApplicationUiUtility mUiUtility;

    /** Alert Dialog(download pause) */
    private AlertDialog mAlertDialog = null;

	/**
	 * Created with the activity, so it is bound to the looper of the thread that constructs it;
	 * listener work and dialog showing go through it.
	 */
	private Handler mHandler = new Handler();
	/** Dialog for device initializing */
	private DialogFragment mDialogFragment = null;
	/** Device information screen fragment */
	private UsbDeviceInfoFragment mDeviceInfoFragment = null;

    /** Listener for usbHost events. */
    private final UsbHost.UsbHostListener mUsbHostListener = new UsbHost.UsbHostListener() {
        @Override
        public void onBeginInitializingDevice(UsbHost host) {
        }

        @Override
        public void onEndInitializingDevice(UsbHost host) {
            // Posted rather than run in place, so replaceFragment runs on mHandler's thread
            // whichever thread UsbHost calls from.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    replaceFragment();
                }
            });
        }
    };

    /** Show device initializing dialog */
    private void showDeviceInitDialog() {
        // Keeps at most one dialog at a time. The field is cleared on dismiss, so a later call
        // creates a fresh dialog.
        if (mDialogFragment == null) {
            DialogFragment dialog = UsbHostInitializeDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "progress");
            mDialogFragment = dialog;
        }
    }

    /** Dismiss device initializing dialog */
    private void dismissDeviceInitDialog() {
        nolog.isLoggingEnabled();
        
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
        }
    }

    /** Replace fragment to device info screen */
    private void replaceFragment() {
        // A fragment is never added to an activity that is already finishing.
        if (!isFinishing()) {
            nolog.isLoggingEnabled();

            // Each call builds a new fragment and replaces the current one, so its view is rebuilt
            // from the player's current data.
            UsbDeviceInfoFragment fragment = new UsbDeviceInfoFragment(mUiUtility);
            getFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
            nolog.isLoggingEnabled();
        } else {
            nolog.isLoggingEnabled();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        nolog.isLoggingEnabled();

        super.onCreate(savedInstanceState);
        setClassName(UsbInfoActivity.class.getSimpleName());

        setContentView( R.layout.usb_info_activity );
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final MusicPlayer player = MusicPlayer.getSharedPlayer();

        if( player != null ) {
            // The listener is registered here and again in onResume, while onPause, onStop and
            // onDestroy all unregister it.
            player.registerUsbHostListener(mUsbHostListener);
			// Log Analytics
			AbsAppAnalytics.analyticsInstance(this).logEventConnectUsbDevice(player.getUsbDeviceName());
        }

        // Set before replaceFragment because the fragment receives this instance and uses it for
        // its action bar title in onResume.
        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();
        mUiUtility.setActionBarIconVisible(false);
        mUiUtility.setActionBarTitle(getString(R.string.ONKStringUsbDeviceInfo));

        // Shows the screen at once; a later onEndInitializingDevice replaces it with a fresh copy.
        replaceFragment();
    }

    @Override
    protected void onDestroy() {
        mUiUtility.onActivityDestroy();

        final MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player != null) {
            player.unregisterUsbHostListener(mUsbHostListener);
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onDownloadTaskPaused( String title, String msg ) {
        // The dialog is built once and reused. If it is already showing, the new title and message
        // are dropped and show is not requested again; isShow records whether to show.
        boolean isShow = false;
        if (mAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            mAlertDialog = builder.create();

            isShow = true;
        } else if (!mAlertDialog.isShowing()) {
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(msg);
            isShow = true;
        }

        if (isShow) {
            // show() is posted through mHandler rather than called directly.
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
        mUiUtility.onActivityPause();
        super.onPause();

        final MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player != null) {
            player.unregisterUsbHostListener(mUsbHostListener);
        }
    }

    @Override
    protected void onResume() {
        mUiUtility.onActivityResume();
        super.onResume();

        final MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player != null) {
            // Unregistering first means the listener, added in onCreate on the first start, gets
            // registered fresh, without relying on how registerUsbHostListener handles a repeat.
            player.unregisterUsbHostListener(mUsbHostListener);
            player.registerUsbHostListener(mUsbHostListener);
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();

        final MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player != null) {
            player.unregisterUsbHostListener(mUsbHostListener);
        }
    }
}
