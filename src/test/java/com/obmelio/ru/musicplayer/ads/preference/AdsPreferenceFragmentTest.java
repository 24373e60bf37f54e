/*
 * Launches the app as a new user, answers the ads consent dialog shown at the first start, then
 * goes through the slide menu to Settings and the ads preference screen. That preference's summary
 * must show the stored choice; the test changes it to personalized and finally picks the ad-free
 * choice, which opens the purchase screen for a result.
 */
package com.obmelio.ru.musicplayer.ads.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmelio.host.StartRunner;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.library.LibraryListActivity;
import com.obmelio.ru.musicplayer.preference.SettingFragment;
import com.obmelio.ru.musicplayer.preference.SettingsActivity;
import com.obmelio.ru.musicplayer.preference.SettingsActivityTest;
import com.obmelio.ru.musicplayer.preference.SlideMenuSettingFragment;
import com.obmelio.ru.musicplayer.unlock.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A new user is asked about ads at the first start, and the choice is kept and shown in the settings. */
@RunWith(RobolectricTestRunner.class)
public class AdsPreferenceFragmentTest {
    /**
     * Picks a row of the latest dialog, which must be showing, and idles the main looper so the
     * choice's handlers run before the next assertion.
     */
    private static void choose(int item) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        ((ShadowAlertDialog) shadowOf(form)).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewUserIsAskedAndTheChoiceIsKeptAndShown() throws Exception {
        LibraryListActivity main = StartRunner.launch(null);
        // Row 1 of the first-start dialog stores NON_PERSONALIZED consent.
        choose(1);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());

        // slide menu > Settings > Ads
        SlideMenuSettingFragment menu = (SlideMenuSettingFragment) main.getFragmentManager()
                .findFragmentById(R.id.has_dap_slide_menu);
        SettingsActivityTest.click(menu, R.string.key_slide_menu_settings);
        // Robolectric only records the started intent, so the settings screen is built from it
        // here.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        SettingsActivityTest.click((SettingFragment) SettingsActivityTest.top(activity), "com.obmelio.ru.musicplayer.pref.key.ads");
        AdsPreferenceFragment ads = (AdsPreferenceFragment) SettingsActivityTest.top(activity);
        android.support.v7.preference.Preference consent =
                ads.findPreference("com.obmelio.ru.musicplayer.pref.key.ads.PERSONALIZED_ADS_CONSENT");
        // The summary shows the consent chosen at the first start.
        assertEquals(activity.getString(R.string.ONKStringRequestNonPersonalizedAds), consent.getSummary());

        consent.performClick();
        // Idles so that the dialog the click opens is showing before choose reads it.
        ShadowLooper.idleMainLooper();
        choose(0);
        // Row 0 switches to personalized consent, and both the summary and the stored status
        // follow.
        assertEquals(activity.getString(R.string.ONKStringRequestPersonalizedAds), consent.getSummary());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());

        // no ads: the purchase screen is opened for the ad-free choice
        consent.performClick();
        ShadowLooper.idleMainLooper();
        choose(2);
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // Row 2 starts PurchaseActivity for a result with the ad-free extra set to true.
        assertTrue(purchase.intent.getBooleanExtra(PurchaseActivity.SELECTED_AD_FREE_APP, false));
    }
}
