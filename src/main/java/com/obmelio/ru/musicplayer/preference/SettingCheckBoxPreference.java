/*
 * A check box preference that, on each bind, enables or disables its check box according to
 * whether DoP output is available. Clicks are ignored while the check box is disabled.
 */
package com.obmelio.ru.musicplayer.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import com.obmelio.MusicPlayer;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.util.Commons;

/**
 * CheckBox preference whose check box is enabled only when DoP output is available.
 */
public class SettingCheckBoxPreference extends CheckBoxPreference {

	private static final String TAG = SettingCheckBoxPreference.class
			.getSimpleName();
	/**
	 * Check box view from the last bind, or null when the bound layout has no widget frame.
	 */
	private View mCheckBoxView = null;

	public SettingCheckBoxPreference(Context context) {
		super(context);
	}

	public SettingCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(21)
	public SettingCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Has an empty body, so the debug calls log nothing.
	 */
	private static void debugLog(String tag, String message) {
	}

	/**
	 * DoP needs a USB device that supports it, plus either the unlock or isObmelioDeviceConnected.
	 */
	private boolean isDopPreferenceEnabled() {
		boolean isUnlocked = UnlockerService.isUnlocked();
		boolean isObmelioDeviceConnected = MusicPlayer.getSharedPlayer()
				.isObmelioDeviceConnected();
		boolean isEnabled = (Commons.isUsbDeviceSupportedDop())
				&& (isUnlocked || isObmelioDeviceConnected);
		debugLog("isDopPreferenceEnabled", "isDopPreferenceEnabled["
				+ isEnabled + "]");
		return isEnabled;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		debugLog("onBindView", "view[" + view + "]");
		// The check box is found inside the widget frame, and its enabled state is worked out
		// again on every bind, so it follows the current device and unlock state.
		View widgetFrameView = view
				.findViewById(android.R.id.widget_frame);
		if (widgetFrameView != null) {
			mCheckBoxView = widgetFrameView.findViewById(android.R.id.checkbox);
			mCheckBoxView.setEnabled(isDopPreferenceEnabled());
		} else {
			mCheckBoxView = null;
		}
	}

@Override
  protected void onClick() {
	  
	  debugLog("onClick", "mCheckBoxView[" + mCheckBoxView+ "]");
		// With no check box view found, the click goes through and toggles the preference as
		// usual.
		if (mCheckBoxView != null) {
		if(!mCheckBoxView.isEnabled() ) {
		return;}
		}
	  super.onClick();
  }
}
