/*
 * Reacts to USB broadcasts: attach and detach only produce toasts, which are switched off, while a
 * granted USB permission opens either the unlock information screen or the USB information screen.
 * For product type 0 the choice depends on the unlock state, on isObmelioDeviceConnected and on
 * the don't-show-next setting. For other product types the USB information screen opens directly.
 */
package com.obmelio.ru.musicplayer.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.obmelio.MusicPlayer;
import com.obmelio.UnlockerService;
import com.obmelio.UsbHost;
import com.obmelio.configuration.Configuration;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.unlock.UnlockInfoActivity;
import com.obmelio.ru.musicplayer.usbinfo.dap.UsbInfoActivity;

import unnamed.nolog;

public class UsbDeviceObserver extends BroadcastReceiver {
	final static String TAG = "UsbDeviceObserver";
	/**
	 * A compile-time false, so showToast displays nothing.
	 */
	final static boolean TOAST_ENABLED = false;
	
	private void showToast(Context context, CharSequence text) {
		if (TOAST_ENABLED) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	private void startUnLockActivity(Context context) {
		MusicPlayer musicPlayer = MusicPlayer.getSharedPlayer();
		Intent intent = new Intent();
		// A receiver's context is not an activity, so starting an activity from it needs a new
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Order of checks: already unlocked opens USB info; isObmelioDeviceConnected opens unlock
		// info with extra 1 unless getPurchaseActivityDontShowNext is set; any other device opens
		// unlock info with extra 2.
		if (UnlockerService.isUnlocked()) {
			// 既にロック解除済み
			startUsbInfoActivity(context);
		}
		else if (musicPlayer.isObmelioDeviceConnected()) {
			if (!SettingManager.getSharedManager().getPurchaseActivityDontShowNext()) {
				// MusicPlayer device is connected
				intent.putExtra("unlockInfoActivity", 1);
				intent.setClass(context, UnlockInfoActivity.class);
				context.startActivity(intent);
			}
			else {
				// don't show purchase information
				startUsbInfoActivity(context);
			}
		}
		else {
			// Other device is connected
			intent.putExtra("unlockInfoActivity", 2);
			intent.setClass(context, UnlockInfoActivity.class);
			context.startActivity(intent);
		}
	}

	private void startUsbInfoActivity(Context context) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, UsbInfoActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action == null) {
			return;
		}
		nolog.log();
				
		if (action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			showToast(context, "USB Device is attached.");
		}
		else if (action.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
			showToast(context, "USB Device is detached.");
			// nop at this time.
		}
		else if (action.equalsIgnoreCase(UsbHost.ACTION_USB_PERMISSION)) {
			// A denied permission, or an intent without the extra, does nothing.
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				showToast(context, "USB Device is permitted.");
				if (Configuration.getProductType() == 0) {
					startUnLockActivity(context);
				}
				else {
					startUsbInfoActivity(context);
				}
			}
		}
	}
}
