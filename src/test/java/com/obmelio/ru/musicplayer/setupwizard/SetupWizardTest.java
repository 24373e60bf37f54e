package com.obmelio.ru.musicplayer.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.preference.HeadphoneListPreferenceTest;
import com.obmelio.ru.musicplayer.util.ProductUiUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.Map;

/**
 * J40: the set-up wizard. Nothing in the app starts it (startSetupWizard answers false), so its
 * pages are shown here by the host the fragments expect: an activity that hears their OK button.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    public static class Host extends FragmentActivity implements AbsSetupWizardFragment.OnOkBtnClickListener {
        int mOkCount;

        @Override
        public void onClicked() {
            mOkCount++;
        }
    }

    private Host mHost;

    @Before
    public void setUp() {
        SettingManager.initialize(RuntimeEnvironment.getApplication());
        mHost = Robolectric.buildActivity(Host.class).setup().get();
    }

    private <T extends AbsSetupWizardFragment> T show(T fragment) {
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void theAppStartsNoWizard() {
        assertFalse(ProductUiUtility.startSetupWizard(mHost));
    }

    @Test
    public void privacyPageShowsTheConsentFormAndKeepsTheAnswer() throws Exception {
        PrivacyPolicyFragment page = show(new PrivacyPolicyFragment());
        WebView web = page.getView().findViewById(R.id.web_view);
        assertEquals(mHost.getString(R.string.ONKStringAnalyticsConsentURL), shadowOf(web).getLastLoadedUrl());

        // offline: the page of the app's own asset is loaded instead
        final Uri url = Uri.parse(mHost.getString(R.string.ONKStringAnalyticsConsentURL));
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);
        String asset = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:/android_asset/AnalyticsConsent/consentform.html", asset);
        try (InputStream in = mHost.getAssets().open("AnalyticsConsent/consentform.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("Usage data"));
        }

        page.getView().findViewById(R.id.button_privacypolicy_ok).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mHost)
                .getInt(mHost.getString(R.string.key_setting_etc_privacy_policy), 0));
        assertEquals(1, mHost.mOkCount);
    }

    @Test
    public void headphonePageSetsTheHeadphoneType() {
        HeadphoneFragment page = show(new HeadphoneFragment());
        ListView list = (ListView) ((LinearLayout) page.getView()
                .findViewById(R.id.linearlayout_headphone_list)).getChildAt(0);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(1, HeadphoneListPreferenceTest.playerHeadphone());
        page.getView().findViewById(R.id.button_select_headphone_ok).performClick();
        assertEquals(1, SettingManager.getSharedManager().getHeadphoneIdentifer());
        assertEquals(1, mHost.mOkCount);
    }
}
