/*
 * Opens the headphone entry in settings and drives its list dialog. It checks both the headphone
 * type held by the shared player, read through its Robolectric shadow, and the stored setting. A
 * row tap reaches the player at once, OK keeps the choice, Cancel puts the player back to the
 * stored value, and restoring defaults sets both to 0.
 */
package com.obmelio.ru.musicplayer.preference;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.shadows.ShadowMusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The headphone chosen in the settings reaches the player, and a cancel puts it back. */
@RunWith(RobolectricTestRunner.class)
public class HeadphoneListPreferenceTest {
    /**
     * Reads the type the shared player holds through its ShadowMusicPlayer, not through the app's
     * settings.
     */
    public static int playerHeadphone() {
        return Shadow.<ShadowMusicPlayer>extract(MusicPlayer.getSharedPlayer()).getHeadphoneType();
    }

    private ListView open(SettingFragment f) {
        SettingsActivityTest.click(f, R.string.key_setting_etc_headphone_identifer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list is expected as the first child of the dialog's custom panel.
        return (ListView) ((FrameLayout) dialog.findViewById(R.id.customPanel)).getChildAt(0);
    }

    @Test
    public void theChosenHeadphoneReachesThePlayerAndIsKept() {
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingFragment f = (SettingFragment) SettingsActivityTest.top(activity);

        ListView list = open(f);
        assertEquals(4, list.getAdapter().getCount());
        // Position 2 is the third of the four entries; the player must hold type 2 before any
        // button is pressed.
        list.performItemClick(list, 2, 2);
        assertEquals(2, playerHeadphone());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets posted work run before the stored setting is read.
        ShadowLooper.idleMainLooper();
        assertEquals(2, SettingManager.getSharedManager().getHeadphoneIdentifer());

        list = open(f);
        list.performItemClick(list, 3, 3);
        assertEquals(3, playerHeadphone());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After Cancel the player is back to the stored type 2, and the stored value has not taken
        // the tapped 3.
        assertEquals(2, playerHeadphone());
        assertEquals(2, SettingManager.getSharedManager().getHeadphoneIdentifer());

        // reset to the defaults gives the type-0 entry
        SettingManager.getSharedManager().restoreDefaultSetting();
        assertEquals(0, SettingManager.getSharedManager().getHeadphoneIdentifer());
        assertEquals(0, playerHeadphone());
    }
}
