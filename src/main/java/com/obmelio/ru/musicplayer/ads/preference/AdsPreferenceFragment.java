package com.obmelio.ru.musicplayer.ads.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentInformation;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentStatus;
import com.obmelio.ru.musicplayer.ads.consent.ConsentFragment;

import unnamed.nolog;

/**
 * This class is a preference fragment related to display advertising settings.
 */
public class AdsPreferenceFragment extends PreferenceFragment {

    private static final String TAG = AdsPreferenceFragment.class.getSimpleName();
    /**
     * Fragment Tag
     */
    private static final String TAG_CONSENT_FRAGMENT = "CONSENT_FRAGMENT_TAG";

    /**
     * Request code for {@link ConsentFragment}
     */
    private static final int REQUEST_CODE_CONSENT_FRAGMENT = 999;

    /**
     * Key PERSONALIZED-ADS-CONSENT
     */
    private static final String PREF_KEY_PERSONALIZED_ADS_CONSENT =
            "com.obmelio.ru.musicplayer.pref.key.ads.PERSONALIZED_ADS_CONSENT";

    /**
     * Presence or absence of advertising display to get ads consent information
     *
     * @param context {@link Context}
     * @return {@link AppConsentStatus}
     */
    @NonNull
    private AppConsentStatus getConsentStatus(@NonNull Context context) {
        // Reads the stored status through the shared consent instance for this context.
        return AppConsentInformation.getInstance(context).getConsentStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the summary each time the screen becomes visible, so a consent change made
        // elsewhere appears on return.
        setConsentStatusSummary(getConsentStatusResource(getConsentStatus(getActivity())));
    }

    /**
     * Get the summary to display for the "Show ads" item.
     *
     * @param status Status of {@link AppConsentStatus}
     * @return Summary string
     */
    @StringRes
    private int getConsentStatusResource(@NonNull AppConsentStatus status) {
        // UNKNOWN and any status without its own case keep this non-ads summary.
        int textResourceId = R.string.ONKStringRequestNonAds;

        switch (status) {
            case PERSONALIZED:
                textResourceId = R.string.ONKStringRequestPersonalizedAds;
                break;
            case NON_PERSONALIZED:
                textResourceId = R.string.ONKStringRequestNonPersonalizedAds;
                break;
            case UNKNOWN:
                // DO NOTHING
                break;
            default:
                nolog.isLoggingEnabled();
                break;
        }
        return textResourceId;
    }

    /**
     * Set the summary that determines whether to display ads.
     *
     * @param stringResId String resource ID of the summary
     */
    private void setConsentStatusSummary(@StringRes int stringResId) {
        // findPreference returns null if preference_ads has no item with this key; the next line
        // would then throw, so the key must match the XML.
        Preference preference = findPreference(PREF_KEY_PERSONALIZED_ADS_CONSENT);
        preference.setSummary(stringResId);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_ads);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returning true consumes the click so the base class does no further handling for this
        // item.
        if (PREF_KEY_PERSONALIZED_ADS_CONSENT.equals(preference.getKey())) {
            showConsentForm();
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Show {@link ConsentFragment} to display advertising settings.
     */
    private void showConsentForm() {

        FragmentManager manager = getFragmentManager();

        // An earlier consent fragment may still be attached under the same tag, for example after
        // a quick second tap.
        Fragment fragment = manager.findFragmentByTag(TAG_CONSENT_FRAGMENT);

        Fragment consentF = ConsentFragment.getInstance(false);
        // Routes the consent result back to onActivityResult with this request code.
        consentF.setTargetFragment(this, REQUEST_CODE_CONSENT_FRAGMENT);

        // Initialize transaction
        FragmentTransaction transaction = manager.beginTransaction();

        // Confirm fragment and transaction delete.
        if (fragment != null) {
            // Removing the old fragment in the same transaction as the add keeps at most one
            // consent fragment under the tag.
            transaction.remove(fragment);
        }
        // Draw consent fragment.
        transaction.add(consentF, TAG_CONSENT_FRAGMENT).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The consent fragment is closed whether or not a status came back.
        if (REQUEST_CODE_CONSENT_FRAGMENT == requestCode) {
            // Update the child summary with the value returned if the return data is present.
            AppConsentStatus appConsentStatus = (AppConsentStatus)
                    data.getSerializableExtra("EXTRA_AD_CONSENT_STATUS");
            // The summary changes only when the extra is present. The extra key must match the one
            // the consent fragment writes.
            if (appConsentStatus != null) {
                setConsentStatusSummary(getConsentStatusResource(appConsentStatus));
            }

            // Remove consent fragment.
            Fragment fragment = getFragmentManager().findFragmentByTag(TAG_CONSENT_FRAGMENT);
            // Looked up again by tag rather than kept in a field, so a recreated fragment is still
            // found.
            if (fragment != null) {
                getFragmentManager().beginTransaction()
                        .remove(fragment).commit();
            }
        }
    }
}
