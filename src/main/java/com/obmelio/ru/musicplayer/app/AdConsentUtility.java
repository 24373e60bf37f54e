package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentInformation;
import com.obmelio.ru.musicplayer.ads.consent.AppConsentStatus;

import unnamed.nolog;

/**
 * Collects the user's ad consent through the consent SDK and reports it to the listener. The
 * consent form offers personalized ads, non-personalized ads, or no ads through the purchase
 * screen.
 */
public class AdConsentUtility {

    private static final String TAG = "AdConsentUtility";
    private static final String PUBLISHER_ID = "pub-0000000000000000";

    private final Activity mActivity;
    private final AdConsentCollectListener mListener;

    public AdConsentUtility(Activity activity, AdConsentCollectListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Asks the SDK for the stored status. A status that is still unknown for a user in the EEA (or
     * of unknown location) asks the listener to show the form; any other is reported as collected.
     */
    public void requestConsentInfoUpdate() {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(mActivity);
        consentInformation.requestConsentInfoUpdate(new String[] {PUBLISHER_ID},
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        final AppConsentInformation appConsentInformation =
                                AppConsentInformation.getInstance(mActivity);
                        appConsentInformation.setDidSucceedConsentInfoUpdate(true);

                        // AD_FREE wins over the SDK status.
                        final AppConsentStatus status = appConsentInformation.getConsentStatus();
                        if (status == AppConsentStatus.UNKNOWN
                                && consentInformation.isRequestLocationInEeaOrUnknown()) {
                            mListener.onShowConsentForm();
                            return;
                        }
                        appConsentInformation.forwardConsentStatus(status);
                        mListener.onCollectedAdConsent(status);
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String reason) {
                        nolog.log();
                        mListener.onFailedCollectingAdConsent(reason);
                    }
                });
    }

    /**
     * Shows the consent form. A choice of ads is kept in the SDK and reported; the ad-free choice
     * asks the listener to start the purchase screen. Closing the form reports the status as it
     * was.
     */
    public void showConsentForm(final Activity activity) {
        final CharSequence[] items = {
                activity.getString(R.string.ONKStringRequestPersonalizedAds),
                activity.getString(R.string.ONKStringRequestNonPersonalizedAds),
                activity.getString(R.string.ONKStringRequestAdFree)};

        new AlertDialog.Builder(activity)
                .setTitle(R.string.ONKStringRequestAdsTitle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                collect(activity, ConsentStatus.PERSONALIZED,
                                        AppConsentStatus.PERSONALIZED);
                                break;
                            case 1:
                                collect(activity, ConsentStatus.NON_PERSONALIZED,
                                        AppConsentStatus.NON_PERSONALIZED);
                                break;
                            default:
                                mListener.onStartPurchaseActivity();
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mListener.onCollectedAdConsent(
                                AppConsentInformation.getInstance(activity).getConsentStatus());
                    }
                })
                .show();
    }

    private void collect(Activity activity, ConsentStatus consentStatus,
                         AppConsentStatus appConsentStatus) {
        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
        AppConsentInformation.getInstance(activity).forwardConsentStatus(appConsentStatus);
        mListener.onCollectedAdConsent(appConsentStatus);
    }

    public interface AdConsentCollectListener {
        void onCollectedAdConsent(AppConsentStatus consentStatus);

        void onFailedCollectingAdConsent(String errorReason);

        void onShowConsentForm();

        void onStartPurchaseActivity();
    }
}
