package com.obmelio.ru.musicplayer.ads.consent;

/**
 * AD_FREE comes only from this app's own checks and purchases, never from the SDK status mapping.
 */
public enum AppConsentStatus {
    /**
     * The user has not made a selection.
     */
    UNKNOWN,
    /**
     * The user has consented to receive non-personalized ads.
     */
    NON_PERSONALIZED,
    /**
     * The user has consented to receive personalized ads.
     */
    PERSONALIZED,
    /**
     * No ads are shown.
     */
    AD_FREE,
}
