/*
 * Checks two sets of rules. The first is which settings entries open or take effect depending on
 * whether the unlocker package is installed. The second is how the app's consent status follows
 * the ad SDK's status and a purchase. The unlocker is faked by installing a package with its name
 * through the shadow package manager, and the settings activity is built again afterwards.
 */
package com.obmelio.ru.musicplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentInformation;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentStatus;
import com.obmelio.ru.musicplayer.app.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the settings jobs rest on: the unlock check and the consent mapping. */
@RunWith(RobolectricTestRunner.class)
public class SettingRulesTest {
    private SettingManager mSettings;

    @Before
    public void setUp() {
        mSettings = SettingManager.getSharedManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Adds a PackageInfo with only the package name set; the tests expect that alone to count as
     * unlocked.
     */
    private static void installUnlocker() {
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.obmelio.jp.hfplayer_unlocker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unlocker);
    }

    @Test
    public void paidListsOpenOnlyWhenUnlockedAndDopOnesOnlyWithADopDevice() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingFragment f = (SettingFragment) SettingsActivityTest.top(activity);
        CheckBoxPreference dop = (CheckBoxPreference) f.findPreference(f.getString(R.string.key_setting_play_dsd_dop_output));
        // Building the row with no recycled view lets the checkbox's enabled state be read
        // directly.
        View row = dop.getView(null, f.getListView());
        assertFalse(row.findViewById(android.R.id.checkbox).isEnabled());
        dop.performClick(f.getPreferenceScreen());
        // Without the unlocker the checkbox is disabled, and a click leaves DoP output off.
        assertFalse(mSettings.getDsdDoPOutput());

        installUnlocker();
        // A fresh activity is built after the install, so the page is set up with the unlocker
        // present.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        f = (SettingFragment) SettingsActivityTest.top(activity);
        SettingsActivityTest.click(f, R.string.key_setting_play_dsd);
        // With the unlocker, the DSD entry opens no dialog, while the sampling entry below does.
        assertNull(ShadowDialog.getLatestDialog());
        SettingsActivityTest.click(f, R.string.key_setting_play_sampling);
        assertNotNull(ShadowDialog.getLatestDialog());
        // The purchase entry's title changes to the already-purchased text.
        assertEquals(activity.getString(R.string.ONKStringPurchasedAlreadyButtonTitle),
                f.findPreference(f.getString(R.string.key_setting_purchase_unlocker)).getTitle());
    }

    @Test
    public void consentStatusMapsTheSdkStatusAndAPurchaseMeansNoAds() {
        AppConsentInformation info = AppConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        ConsentInformation sdk = ConsentInformation.getInstance(RuntimeEnvironment.getApplication());
        // Each SDK status is expected to map to the app status of the same name.
        sdk.setConsentStatus(ConsentStatus.UNKNOWN);
        assertEquals(AppConsentStatus.UNKNOWN, info.getConsentStatus());
        sdk.setConsentStatus(ConsentStatus.PERSONALIZED);
        assertEquals(AppConsentStatus.PERSONALIZED, info.getConsentStatus());
        sdk.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertEquals(AppConsentStatus.NON_PERSONALIZED, info.getConsentStatus());
        // the forwarded status is the app's own, apart from the SDK's
        assertEquals(AppConsentStatus.UNKNOWN, info.getAppConsentStatus());
        info.forwardConsentStatus(AppConsentStatus.PERSONALIZED);
        assertEquals(AppConsentStatus.PERSONALIZED, info.getAppConsentStatus());

        installUnlocker();
        // Once the unlocker is installed, both statuses read AD_FREE, whatever the SDK status or
        // the forwarded value.
        assertEquals(AppConsentStatus.AD_FREE, info.getConsentStatus());
        assertEquals(AppConsentStatus.AD_FREE, info.getAppConsentStatus());
    }
}
