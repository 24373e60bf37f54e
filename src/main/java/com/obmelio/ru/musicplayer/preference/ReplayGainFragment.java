/*
 * Shows and edits the replay gain settings: whether it is on, track or album mode, and two pre-amp
 * levels. On creation it checks the stored values, inflates the XML screen and registers itself as
 * change listener for the four preferences. On each resume it reads the current ReplayGainSettings
 * from SettingManager into the check box and the summaries. On each change it builds a
 * ReplayGainSettings with only the changed value set, updates that summary and hands the settings
 * to the shared MusicPlayer.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.obmelio.MusicPlayer;
import com.obmelio.ReplayGainSettings;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.IApplicationUiUtilityGetter;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.util.Locale;

public class ReplayGainFragment extends PreferenceFragment
        implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    private static final String TAG = "ReplayGainFragment";

    /**
     * Reads the four keys with the types the screen expects. If any stored entry has another type,
     * the getter throws ClassCastException and every replay gain setting is reset through
     * SettingManager. The values read are not used; the read itself is the test.
     */
    private void checkPreference() {
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp == null) {
            return;
        }
        // Reading each value detects stored entries of the wrong type.
        try {
            boolean isEnabled = sp.getBoolean(
                    getString(R.string.key_setting_replay_gain_enable), false);
            String mode = sp.getString(
                    getString(R.string.key_setting_replay_gain_mode),
                    String.valueOf(0));
            float preamp = sp.getFloat(
                    getString(R.string.key_setting_replay_gain_preamp_db),
                    6);
            float preampNoRG = sp.getFloat(
                    getString(R.string.key_setting_replay_gain_preamp_db_norg),
                    0);


        } catch (ClassCastException e) {
            SettingManager sm = SettingManager.getSharedManager();
            if (sm != null) {
                sm.resetReplayGainSettings();
            }
        }
    }


    /**
     * Returns null when the fragment is detached or the host activity does not implement
     * IApplicationUiUtilityGetter, so callers must check the result.
     */
    private ApplicationUiUtility getApplicationUiUtility() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof IApplicationUiUtilityGetter) {
            return ((IApplicationUiUtilityGetter) activity).getApplicationUiUtility();
        }
        return null;
    }


    /**
     * Does nothing when SettingManager has no shared instance, so no listeners are attached. The
     * mode list gets its labels and its values "0" and "1" here in code, and onPreferenceChange
     * parses those values.
     */
    private void initPreference() {
        final SettingManager sm = SettingManager.getSharedManager();
        if (sm == null) {
            return;
        }

        final CheckBoxPreference cp = (CheckBoxPreference) findPreference(
                getString(R.string.key_setting_replay_gain_enable));
        if (cp != null) {
            cp.setOnPreferenceChangeListener(this);
        }

        final ListPreference lp = (ListPreference) findPreference(
                getString(R.string.key_setting_replay_gain_mode));
        if (lp != null) {
            final String[] entries = {
                    getString(R.string.ONKSettingReplayGainModeTrackGain),
                    getString(R.string.ONKSettingReplayGainModeAlbumGain)
            };
            final String[] entryValues = {
                    String.valueOf(0),
                    String.valueOf(1)
            };
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            lp.setOnPreferenceChangeListener(this);
        }

        final Preference p = findPreference(
                getString(R.string.key_setting_replay_gain_preamp_db));
        if (p != null) {
            p.setOnPreferenceChangeListener(this);
        }

        final Preference pNoRG = findPreference(
                getString(R.string.key_setting_replay_gain_preamp_db_norg));
        if (pNoRG != null) {
            pNoRG.setOnPreferenceChangeListener(this);
        }

    }


    /**
     * A value of 0 shows "Track Gain" and any other value shows "Album Gain", matching how
     * onPreferenceChange normalizes the mode.
     */
    private void updateModeSummary(int value) {
        final ListPreference p = (ListPreference) findPreference(getString(R.string.key_setting_replay_gain_mode));
        if (p != null) {
            p.setSummary(
                    value == 0
                            ? "Track Gain"
                            : "Album Gain"
            );
        }
    }


    /**
     * Silently drops the settings when there is no shared player.
     */
    private void updateParameter(@NonNull ReplayGainSettings newSettings) {
        MusicPlayer player = MusicPlayer.getSharedPlayer();
        if (player != null) {
            player.setReplayGainSettings(newSettings);
        }
    }


    /**
     * The cast truncates toward zero, so 3.7 shows "3 dB" and -2.5 shows "-2 dB".
     */
    private void updatePreampNoRGSummary(float dB) {
        final Preference p = findPreference(
                getString(R.string.key_setting_replay_gain_preamp_db_norg));
        if (p != null) {
            p.setSummary(
                    String.format(
                            Locale.getDefault(),
                            "%d dB",
                            (int) dB
                    )
            );
        }
    }


    private void updatePreampSummary(float dB) {
        final Preference p = findPreference(
                getString(R.string.key_setting_replay_gain_preamp_db));
        if (p != null) {
            p.setSummary(
                    String.format(
                            Locale.getDefault(),
                            "%d dB",
                            (int) dB
                    )
            );
        }
    }


    /**
     * Runs on every resume, so the screen reflects settings changed elsewhere. Only the check box
     * state and the three summaries are set; the mode list's selected value is left to the stored
     * preference.
     */
    private void updatePreference() {

        final SettingManager sm = SettingManager.getSharedManager();
        if (sm == null) {
            return;
        }
        ReplayGainSettings rgs = sm.getReplayGainSettings();

        final CheckBoxPreference cp = (CheckBoxPreference) findPreference(
                getString(R.string.key_setting_replay_gain_enable));
        if (cp != null) {
            cp.setChecked(rgs.getEnableOrDefaultValue());
        }

        updateModeSummary(rgs.getModeOrDefaultValue());
        updatePreampSummary(rgs.getPreAmpOrDefaultValue());
        updatePreampNoRGSummary(rgs.getPreAmpNoRGOrDefaultValue());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before addPreferencesFromResource, so the preferences inflated next read reset
        // values rather than entries of the wrong type.
        checkPreference();
        addPreferencesFromResource(R.xml.preference_setting_replay_gain);
        initPreference();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // A preference without a key is accepted without any action.
        final String key = preference.getKey();

        if (key == null) {
            return true;
        }

        if (getString(R.string.key_setting_replay_gain_enable).equals(key)) {
            ReplayGainSettings.Builder builder = new ReplayGainSettings.Builder();
            // The check box shows its own state, so this branch updates no summary.
            updateParameter(builder
                    .setEnable((Boolean) newValue)
                    .build());
        } else if (getString(R.string.key_setting_replay_gain_mode).equals(key)) {
            // 0: track gain, any other value: album gain
            final int value = Integer.valueOf((String) newValue) != 0 ? 1 : 0;
            // The value is already normalized, so a stored "5" gives mode 1. A non-numeric string
            // would make Integer.valueOf throw NumberFormatException.
            ReplayGainSettings.Builder builder = new ReplayGainSettings.Builder();
            ReplayGainSettings settings = builder
                    .setMode(value)
                    .build();
            updateModeSummary(value);
            updateParameter(settings);
        } else if (getString(R.string.key_setting_replay_gain_preamp_db).equals(key)) {
            ReplayGainSettings.Builder builder = new ReplayGainSettings.Builder();
            // newValue must be a Float; ReplayGainPreAmpPreference passes its float gain through
            // callChangeListener, which boxes it.
            ReplayGainSettings settings = builder
                    .setPreAmpDb((Float) newValue)
                    .build();
            updatePreampSummary((Float) newValue);
            updateParameter(settings);
        } else if (getString(R.string.key_setting_replay_gain_preamp_db_norg).equals(key)) {
            ReplayGainSettings.Builder builder = new ReplayGainSettings.Builder();
            ReplayGainSettings settings = builder
                    .setPreAmpDbNoRG((Float) newValue)
                    .build();
            updatePreampNoRGSummary((Float) newValue);
            updateParameter(settings);
        } else {
            // Returning false rejects the change, so the framework does not persist a value for a
            // key this screen does not handle.
            return false;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePreference();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar title is set only when the host activity supplies an
        // ApplicationUiUtility.
        ApplicationUiUtility auu = getApplicationUiUtility();
        if (auu != null) {
            auu.setActionBarTitle(
                    getString(R.string.ONKSettingReplayGain)
            );
        }
    }
}
