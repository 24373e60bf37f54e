/*
 * Collects ad consent by driving AdConsentUtility and relays the outcome. Depending on the flag
 * packed by getInstance, onCreate either requests a consent info update or shows the consent form
 * directly. The update is requested only until one finishes in this process. Results return
 * through the AdConsentCollectListener methods and go to a hosting activity implementing
 * ConsentCollectionListener and to any target fragment. Choosing ad-free starts PurchaseActivity:
 * a successful purchase reports AD_FREE, and anything else reopens the form.
 */
package com.obmelio.ru.musicplayer.ads.consent;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obmelio.ru.musicplayer.app.AdConsentUtility;
import com.obmelio.ru.musicplayer.unlock.PurchaseActivity;

import unnamed.nolog;

/**
 * The fragment which displays the ad consent form.
 */
public class ConsentFragment extends Fragment implements AdConsentUtility.AdConsentCollectListener {

    /**
     * Extra key for the collected AppConsentStatus in the intent sent to the target fragment.
     */
    public static final String EXTRA_AD_CONSENT_STATUS = "EXTRA_AD_CONSENT_STATUS";
    /**
     * Extra key for the failure reason. Errors also arrive with RESULT_OK, so the target must
     * check which extra is present.
     */
    public static final String EXTRA_ERROR_REASON = "EXTRA_ERROR_REASON";
    private static final String TAG = ConsentFragment.class.getSimpleName();
    public static final String ARGUMENT_KEY_REQUEST_CONSENT_INFO_UPDATE = "ARGUMENT_KEY_REQUEST_CONSENT_INFO_UPDATE";
    /**
     * Lets onActivityResult recognise the purchase screen's result.
     */
    private static final int REQUEST_CODE_START_PURCHASE_ACTIVITY_ = 999;
    private AppConsentInformation appConsentInformation;
    /**
     * Indicate request AdMob Consent library when the fragment is created.
     */
    private boolean isRequestConsentInfoUpdate = false;
    /**
     * Static, so it is shared by every instance of this class. Once any instance reports success
     * or failure, later instances asked to request an update skip it.
     */
    private static boolean isFinishConsentInfoUpdate;

    /**
     * @param isRequestConsentInfoUpdate pass true if need to request
     *                                   AdMob Consent library update.
     * @return the new fragment
     */
    public static ConsentFragment getInstance(boolean isRequestConsentInfoUpdate) {


        ConsentFragment consentFragment = new ConsentFragment();

        // バンドルにパラメータを渡す
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_KEY_REQUEST_CONSENT_INFO_UPDATE, isRequestConsentInfoUpdate);
        consentFragment.setArguments(bundle);
        return consentFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_START_PURCHASE_ACTIVITY_) {
            if (resultCode == Activity.RESULT_OK) {
                // Updates the shared consent information first, so its listener fires, then relays
                // the result like any collected consent.
                final AppConsentStatus consentStatus = AppConsentStatus.AD_FREE;
                appConsentInformation.forwardConsentStatus(consentStatus);
                onCollectedAdConsent(consentStatus);
            } else {
                // A cancelled or failed purchase returns the user to the consent form.
                onShowConsentForm();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.isRequestConsentInfoUpdate = getArguments().getBoolean(
                    ARGUMENT_KEY_REQUEST_CONSENT_INFO_UPDATE);
        }

        final Activity activity = getActivity();
        if (activity == null) {
            // An attached activity is required both for AdConsentUtility and for the shared
            // consent information.
            throw new RuntimeException("activity is null.");
        }
        appConsentInformation = AppConsentInformation.getInstance(activity);
        if (isRequestConsentInfoUpdate) {
            if (!this.isFinishConsentInfoUpdate) {
                new AdConsentUtility(activity, this).requestConsentInfoUpdate();
            } else {
                // An update already finished in this process, so nothing is requested and no
                // callback is sent.
                nolog.log();
            }
        } else {
            new AdConsentUtility(activity, this).showConsentForm(activity);
        }


    }

    private void performCallback(AppConsentStatus consentStatus) {

        final Activity activity = getActivity();
        // instanceof is false for a null activity, so a detached fragment notifies only its target
        // fragment.
        if (activity instanceof ConsentCollectionListener) {
            ((ConsentCollectionListener) activity).onCollectedAdConsent(consentStatus);
        }

        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            Intent intent = new Intent().putExtra(EXTRA_AD_CONSENT_STATUS, consentStatus);
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void performErrorCallback(String errorReason) {

        final Activity activity = getActivity();
        if (activity instanceof ConsentCollectionListener) {
            ((ConsentCollectionListener) activity).onFailedCollectingAdConsent(errorReason);
        }

        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            Intent intent = new Intent().putExtra(EXTRA_ERROR_REASON, errorReason);
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }


    @Override
    public void onCollectedAdConsent(AppConsentStatus consentStatus) {
        performCallback(consentStatus);
        // Set only after both callbacks have run.
        this.isFinishConsentInfoUpdate = true;
    }

    @Override
    public void onFailedCollectingAdConsent(@Nullable String errorReason) {
        performErrorCallback(errorReason);
        this.isFinishConsentInfoUpdate = true;
    }

    @Override
    public void onShowConsentForm() {
        final Activity activity = getActivity();
        if (activity == null) {
            throw new RuntimeException("activity is null.");
        }
        new AdConsentUtility(activity, this).showConsentForm(activity);
    }

    @Override
    public void onStartPurchaseActivity() {
        // The result comes back to onActivityResult under the purchase request code.
        startActivityForResult(
                new Intent(getActivity(), PurchaseActivity.class)
                .putExtra("PurchaseActivity_SELECTED_AD_FREE", true),
                REQUEST_CODE_START_PURCHASE_ACTIVITY_);
    }

    public interface ConsentCollectionListener {

        void onCollectedAdConsent(AppConsentStatus consentStatus);

        void onFailedCollectingAdConsent(@Nullable String errorReason);
    }
}
