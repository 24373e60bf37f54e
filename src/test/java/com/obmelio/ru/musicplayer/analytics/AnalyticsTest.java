/*
 * Builds SettingsActivity after initializing SettingManager and clears analytics data, then
 * installs and removes the unlocker package to change the purchase state. The purchased_state user
 * property must stay null while collection is off, become "locked" once collection is on and the
 * unlocker is removed, and be null again after collection is switched off and the reset dialog is
 * confirmed.
 */
package com.obmelio.ru.musicplayer.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.preference.SettingFragment;
import com.obmelio.ru.musicplayer.preference.SettingsActivity;
import com.obmelio.ru.musicplayer.preference.SettingsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The purchase state goes to analytics only while the user lets it be collected, and the
 * collected data can be reset when it is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private static void changeUnlocker(SettingsActivity activity, boolean installed) {
        if (installed) {
            PackageInfo unlocker = new PackageInfo();
            unlocker.packageName = "com.obmelio.jp.hfplayer_unlocker";
            shadowOf(activity.getPackageManager()).installPackage(unlocker);
        } else {
            shadowOf(activity.getPackageManager()).deletePackage("com.obmelio.jp.hfplayer_unlocker");
        }
        // Called only to re-check the unlocker after the package change; the result is ignored,
        // and the looper is idled so listeners run.
        UnlockerService.isUnlocked();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void purchaseStateReachesAnalyticsOnlyWhenCollectionIsOn() {
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // Starts from no user properties, so every null below comes from this test.
        analytics.resetAnalyticsData();

        changeUnlocker(activity, true);
        // Collection is still off, so the unlocked state is not sent.
        assertNull(analytics.getUserProperty("purchased_state"));

        SettingFragment f = (SettingFragment) SettingsActivityTest.top(activity);
        // The same preference click toggles collection: on here, off the second time.
        SettingsActivityTest.click(f, R.string.key_setting_etc_analytics_enabled);
        assertTrue(SettingManager.getSharedManager().getIsAnalyticsEnabled());
        changeUnlocker(activity, false);
        // With collection on, removing the unlocker sends "locked".
        assertEquals("locked", analytics.getUserProperty("purchased_state"));

        // switched off: the user is offered to reset what was collected
        SettingsActivityTest.click(f, R.string.key_setting_etc_analytics_enabled);
        // Switching off opens the reset offer as a dialog fragment tagged "dialog".
        DialogFragment reset = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) reset.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(analytics.getUserProperty("purchased_state"));
        changeUnlocker(activity, true);
        // After the reset, collection stays off, so a later purchase change is not sent.
        assertNull(analytics.getUserProperty("purchased_state"));
    }
}
