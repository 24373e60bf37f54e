/*
 * Settings screen with two checkboxes that choose one scrobbler type, stored as an int (0 none, 1
 * or 2) through ScrobblerManager. Checking either checkbox unchecks the other, and unchecking the
 * one changed stores 0. On resume, both checkboxes are rebuilt from the int stored under
 * key_setting_scrobbler_type in the default shared preferences. Two link rows each open a fixed
 * web address with a view intent. The fragment registers itself as a shared-preference listener in
 * onResume and unregisters in onPause.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.lastfm.ScrobblerManager;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

public class SettingScrobblerFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These keys must match those in R.xml.preference_scrobbler. refreshAll returns early if
	 * either checkbox is missing.
	 */
	private static final String SCROBBLER_LASTFM = "SCROBBLER_LASTFM";
	private static final String SCROBBLER_LASTFM_LINK = "SCROBBLER_LASTFM_LINK";
	private static final String SCROBBLER_SIMPLELASTFM = "SCROBBLER_SIMPLELASTFM";
	private static final String SCROBBLER_SIMPLELASTFM_LINK = "SCROBBLER_SIMPLELASTFM_LINK";

	private ScrobblerManager mScrobblerManager = ScrobblerManager.getSharedScrabbler();

	private SharedPreferences mPreferences;
	private static final int DIRECTORY_CHOOSE_REQ_CODE = 42;
	private final String TAG = "SettingScrabblerFragmnt";

	// LCOV_EXCL_START
	/**
	 * Get ApplicationUiUtility from Activity.
	 *
	 * @return ApplicationUiUtility or null if can not get instance.
	 */
	private ApplicationUiUtility getApplicationUiUtility() {
		// Returns null when the fragment is detached or the host activity does not implement
		// IApplicationUiUtilityGetter.
		Activity act = getActivity();
		if (act != null && act instanceof IApplicationUiUtilityGetter) {
			IApplicationUiUtilityGetter getter = (IApplicationUiUtilityGetter)act;
			return getter.getApplicationUiUtility();
		}
		return null;
	}
	// LCOV_EXCL_STOP

	private void initListener() {
		final SettingScrobblerFragment fragment = this;
		final String key = getString(R.string.key_setting_scrobbler_type);
		final CheckBoxPreference lfm = (CheckBoxPreference) findPreference(SCROBBLER_LASTFM);
		final CheckBoxPreference slfm = (CheckBoxPreference) findPreference(SCROBBLER_SIMPLELASTFM);

		// scrobbler type: 0 = none, 1 = Last.fm, 2 = Simple Last.fm Scrobbler
		lfm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the checkbox's new checked state, boxed as a Boolean.
				boolean val = (Boolean)newValue;

				if (val == true) {
					fragment.savePreference(key, 1);
				} else {
					fragment.savePreference(key, 0);
				}
				// Returning true lets this checkbox take its new state while the other is cleared.
				// Example: checking the first box saves type 1 and unchecks the second.
				slfm.setChecked(false);
				return true;
			}
		});

		slfm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean val = (Boolean)newValue;

				if (val == true) {
					fragment.savePreference(key, 2);
				} else {
					fragment.savePreference(key, 0);
				}
				// Mirror of the first listener: checking this box saves type 2, and either change
				// clears the first box.
				lfm.setChecked(false);
				return true;
			}
		});

		Preference pref = findPreference(SCROBBLER_LASTFM_LINK);
		// Each link row opens its own fixed address through LinkClickListener.
		pref.setOnPreferenceClickListener
			(new LinkClickListener("https://play.google.com/store/apps/details?id=fm.last.android"));
		pref = findPreference(SCROBBLER_SIMPLELASTFM_LINK);
		pref.setOnPreferenceClickListener
			(new LinkClickListener("https://play.google.com/store/apps/details?id=com.adam.aslfms"));
	}

	private void refreshAll() {
		CheckBoxPreference lfm = (CheckBoxPreference) findPreference(SCROBBLER_LASTFM);
		if (lfm == null) {
			return;
		}
		CheckBoxPreference slfm = (CheckBoxPreference) findPreference(SCROBBLER_SIMPLELASTFM);
		if (slfm == null) {
			return;
		}
		String key = getString(R.string.key_setting_scrobbler_type);
		// A missing stored value reads as 0, which leaves both boxes unchecked.
		int type = mPreferences.getInt(key, 0);

		switch (type)
		{
			case 1:
				lfm.setChecked(true);
				slfm.setChecked(false);
				break;
			case 2:
				lfm.setChecked(false);
				slfm.setChecked(true);
				break;
			case 0:
			// Any value other than 1 or 2 is treated like 0, and both boxes are cleared.
			default:
				lfm.setChecked(false);
				slfm.setChecked(false);
				break;
		}
	}

	private void savePreference(String key, int type) {
		Activity act = getActivity();

		// Nothing is saved while the fragment is detached, since the manager needs a Context.
		if (null == act) {
			return;
		}
		mScrobblerManager.setScrobblerType(act, type);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The XML must be inflated first because initListener looks up the checkboxes with
		// findPreference.
		addPreferencesFromResource(R.xml.preference_scrobbler);
		initListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceScreen preference = getPreferenceScreen();
		SharedPreferences sharedPreference = preference.getSharedPreferences();
		// Undoes the registration made in onResume so no callbacks arrive while the fragment is
		// paused.
		sharedPreference.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ApplicationUiUtility util = getApplicationUiUtility();
		if (util != null) {
			util.setActionBarTitle(getString(R.string.ONKSettingScrobbler));
		}

		// mPreferences is assigned here, so refreshAll must run after this line.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		PreferenceScreen preference = getPreferenceScreen();
		SharedPreferences sharedPreference = preference.getSharedPreferences();
		sharedPreference.registerOnSharedPreferenceChangeListener(this);
		refreshAll();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	// LCOV_EXCL_START
	private class LinkClickListener implements Preference.OnPreferenceClickListener {
		final String mUrlStr;

		LinkClickListener(String urlStr) {
			mUrlStr = urlStr;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Activity act = getActivity();

			if (null == act) {
				return false;
			}
			try {
				// Failures such as no activity being able to handle the intent are caught and
				// printed, and the click still counts as handled.
				act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlStr)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

	}
	// LCOV_EXCL_STOP
}
