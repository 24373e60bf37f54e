/*
 * Process-wide holder of the app's ad consent state. It combines the consent library's status with
 * checks that make the app ad-free. forwardConsentStatus stores a status pushed from the consent
 * UI and notifies the single listener only on a change. Both getters report AD_FREE whenever the
 * model, a purchase or a connected device removes ads.
 */
package com.obmelio.ru.musicplayer.ads.consent;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obmelio.MusicPlayer;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.util.Commons;

public final class AppConsentInformation {

    private static final String TAG = AppConsentInformation.class.getSimpleName();
    private final @android.support.annotation.NonNull
    ConsentInformation consentInformation;
    @android.support.annotation.NonNull
    private AppConsentStatus consentStatus;
    @Nullable
    private ConsentStatusChangeListener listener;
    /**
     * Only stored and returned here, for callers to record the outcome of a consent info update.
     */
    private boolean didSucceedConsentInfoUpdate;
    /**
     * Created lazily under the class lock; the first caller's application context is kept, and
     * contexts passed later are ignored.
     */
    private static AppConsentInformation instance;


    private AppConsentInformation(@android.support.annotation.NonNull Context context) {
        consentStatus = AppConsentStatus.UNKNOWN;
        consentInformation = ConsentInformation.getInstance(context.getApplicationContext());
    }

    public synchronized static AppConsentInformation getInstance(
            @android.support.annotation.NonNull
                    Context context) {
        if (instance == null) {
            instance = new AppConsentInformation(context);
        }
        return instance;
    }

    private boolean isAdvertisingFree() {
        // Fujitsu models are ad-free without consulting purchase or device state.
        if (Commons.isFujitsuModel()) {
            debugLog(TAG, "HF Player run in Arrows model.");
            return true;
        }
        // Any nonzero locked state counts as purchased.
        final boolean isPurchased = UnlockerService.getChangeLockedState() != 0;
        if (isPurchased) {
            debugLog(TAG, "Purchased UnLocker application.");
        }
        final MusicPlayer musicPlayerSharedPlayer =
                MusicPlayer.getSharedPlayer();

        // Throws even when a purchase was found. On non-Fujitsu models, the shared player must
        // exist before either status getter runs.
        if (musicPlayerSharedPlayer == null) {
            throw new NullPointerException("MusicPlayer.getSharedPlayer() return null.");
        }

        final boolean isConnectedToObmelioUsbDac =
                musicPlayerSharedPlayer
                        .isObmelioDeviceConnected();

        if (isConnectedToObmelioUsbDac) {
            debugLog(TAG, "Connected obmelio usb dac.");
        }
        return isPurchased || isConnectedToObmelioUsbDac;
    }

    public void forwardConsentStatus(@android.support.annotation.NonNull AppConsentStatus
                                             consentStatus) {
        // An equal status returns early, so the listener hears only real changes; forwarding
        // AD_FREE twice notifies once.
        if (this.consentStatus == consentStatus) {
            return;
        }
        this.consentStatus = consentStatus;
        if (listener != null) {
            listener.onChangeConsentStatus(this.consentStatus);
        }
    }


    @android.support.annotation.NonNull
    public AppConsentStatus getAppConsentStatus() {
        // Ad-free overrides the cached status; otherwise the last forwarded value is returned.
        if (isAdvertisingFree()) {
            return AppConsentStatus.AD_FREE;
        }
        return consentStatus;
    }

    @android.support.annotation.NonNull
    public AppConsentStatus getConsentStatus() {
        if (isAdvertisingFree()) {
            return AppConsentStatus.AD_FREE;
        }
        // Reads the library's live status rather than the cache, and any value not listed becomes
        // UNKNOWN.
        switch (consentInformation.getConsentStatus()) {
            case PERSONALIZED:
                return AppConsentStatus.PERSONALIZED;
            case NON_PERSONALIZED:
                return AppConsentStatus.NON_PERSONALIZED;
            case UNKNOWN:
                return AppConsentStatus.UNKNOWN;
            default:
                return AppConsentStatus.UNKNOWN;
        }
    }

    public boolean getDidSucceedConsentInfoUpdate() {
        return didSucceedConsentInfoUpdate;
    }


    public void setConsentStatusChangeListener(
            @android.support.annotation.NonNull
                    ConsentStatusChangeListener listener) {
        // Single slot; a new listener replaces the previous one.
        this.listener = listener;
    }

    public void setDidSucceedConsentInfoUpdate(boolean didSucceedConsentInfoUpdate) {
        this.didSucceedConsentInfoUpdate = didSucceedConsentInfoUpdate;
    }

    private void debugLog(String tag, String msg) {
    }


    public interface ConsentStatusChangeListener {
        void onChangeConsentStatus(
                @android.support.annotation.NonNull
                        AppConsentStatus appConsentStatus);
    }


}
