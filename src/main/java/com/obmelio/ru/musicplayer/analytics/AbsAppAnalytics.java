package com.obmelio.ru.musicplayer.analytics;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.obmelio.AudioTrackInfo;
import com.obmelio.MediaItem;
import com.obmelio.NormalizerSettings;
import com.obmelio.jp.library.onkdownloader.TrackData;

/**
 * This class is the abstract class for analyzing Firebase events.
 */
public abstract class AbsAppAnalytics {

    /**
     * Create Analytics instance
     *
     * @param context {@link Context}
     * @return {@link AbsAppAnalytics}
     */
    public static AbsAppAnalytics analyticsInstance(Context context) {
        // Every call creates a new AppFirebaseAnalytics; nothing is cached between calls.
        return new AppFirebaseAnalytics(context);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // Interface feature
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Set to enable / disable collected data.
     *
     * @param enabled true:collected data is enabled / false:collected data is disabled
     */
    public abstract void setLogEventCollectionEnabled(boolean enabled);

    /**
     * Gets whether to collect data.
     *
     * @return true:collected data is enabled / false:collected data is disabled
     */
    public abstract boolean isCollectionEnabled();

    /**
     * Toggles whether collection of data is enabled.
     */
    public abstract void changeLogEventCollectionEnabled();

    /**
     * Log events of the player UI mode.
     */
    protected abstract void logEventPlayerUiModeImpl(int key1);

    /**
     * Log events of the player UI mode.
     */
    public void logEventPlayerUiMode(int key1) {
        // The two literals are always equal, so this returns every time and the UI-mode event
        // never reaches the implementation.
        if ("hfplayer".equals("hfplayer")) {
            return;
        }
        logEventPlayerUiModeImpl(key1);
    }

    /**
     * Log events tabs.
     */
    public abstract void logEventTranslationToPlayer(int key1);

    /**
     * Log events.
     */
    @Deprecated
    public abstract void logEventTotalContentsCount(int key1, int key2);

    /**
     *  Log events.
     */
    public abstract void logContentsCount2Event(int key1, int key2);

    /**
     * Log events.
     */
    public abstract void logEventContentsDownloadFinish(TrackData key1);

    /**
     * Log events.
     */
    public abstract void logEventConnectUsbDevice(String key1);

    /**
     *  User Property.
     */
    public abstract void setContentsCountUserProperty(int key1);

    /**
     *  User Property.
     */
    public abstract void  setPurchasedStateUserProperty(boolean key1);

    /**
     * Log events.
     */
    public abstract void logPurchasedItemEvent(boolean key1);

    /**
     * Log events.
     */
    public abstract void logDspSettingEvent(@NonNull DSPSetting key1);

    /**
     * Log events.
     */
    public abstract void logNowPlayingEvent(@NonNull MediaItem key1,
                                            @NonNull AudioTrackInfo key2);

    /**
     * DSP setting log information
     */
    public static class DSPSetting {
        /**
         * Fields the builder never sets stay at 0 or false and are sent with those values.
         */
        private int dsdConvertMode;                                     // DSD conversion mode.
        private boolean equalizerMode;                                  // EQ mode.
        private int headphoneIdentifier;                                // Headphone ID setting value.
        private NormalizerSettings normalizer;
        private int upSamplingMode;                                     // Up-sampling mode.
        private int upSamplingUpperLimit;                               // Up-sampling upper limit.

        /**
         * Get the DSD conversion mode.
         *
         * @return Valid value
         */
        private int getDsdConvertMode() {
            return dsdConvertMode;
        }

        /**
         * Get EQ mode.
         *
         * @return Valid value of {@link #equalizerMode}
         */
        private int getEqualizerMode() {
            // Firebase receives the flag as an int: true becomes 1 and false becomes 0.
            return (equalizerMode) ? 1 : 0;
        }

        private String getHeadphoneIdentifier() {
            // Sent as a string parameter while the other settings are ints. For example, 3 becomes
            // "3".
            return String.valueOf(headphoneIdentifier);
        }

        private int getNormalizer() {
            // The normalizer must be set before toBundle runs; getActive may return null, which
            // counts as inactive.
            Boolean active = normalizer.getActive();
            if (active != null && active) {
                return normalizer.getModeOrDefaultValue();
            }
            // -1 is reported when the normalizer is off or its state is unknown.
            return -1;
        }

        /**
         * Get the up-sampling mode.
         *
         * @return Valid value
         */
        private int getUpSamplingMode() {
            return upSamplingMode;
        }

        /**
         * Gets the up-sampling upper limit value.
         *
         * @return Valid value
         */
        private int getUpSamplingUpperLimit() {
            return upSamplingUpperLimit;
        }

        /**
         * Returns the value of the dsp setting as a Bundle.
         */
        @NonNull
        final Bundle toBundle() {
            // Keys come from AnalyticsConst and are read by the analytics backend, so renaming
            // them splits the reported data.
            Bundle params = new Bundle();

            params.putInt(AnalyticsConst.PARAM_NAME_DSP_EQ, getEqualizerMode());
            params.putInt(
                    AnalyticsConst.PARAM_NAME_DSP_UPSAMPLING, getUpSamplingMode());
            params.putInt(
                    AnalyticsConst.PARAM_NAME_DSP_UPSAMPLING_UPPER_LIMIT,
                    getUpSamplingUpperLimit());
            params.putString(
                    AnalyticsConst.PARAM_NAME_DSP_HEADPHONE_ID, getHeadphoneIdentifier());
            params.putInt(
                    AnalyticsConst.PARAM_NAME_DSP_DSD_CONVERT, getDsdConvertMode());
            params.putInt(
                    AnalyticsConst.PARAM_NAME_DSP_NORMALIZER, getNormalizer());

            return params;
        }

        /**
         * Builder of {@link DSPSetting}.
         */
        public static class Builder {

            /**
             * The DSP setting instance being built.
             */
            private DSPSetting dspSetting = new DSPSetting();

            /**
             * Build DSPSetting.
             *
             * @return {@link DSPSetting}
             */
            @NonNull
            public DSPSetting build() {
                // Returns the same instance every time, so setters called after build still change
                // an already built setting.
                return dspSetting;
            }

            /**
             * Set DSD conversion mode.
             *
             * @param dsdConvertMode Valid value
             * @return {@link Builder}
             */
            public Builder setDsdConvertMode(int dsdConvertMode) {
                dspSetting.dsdConvertMode = dsdConvertMode;
                return this;
            }

            /**
             * Set EQ mode.
             *
             * @param equalizerMode true if EQ is enabled
             * @return {@link Builder}
             */
            public Builder setEQ(boolean equalizerMode) {
                dspSetting.equalizerMode = equalizerMode;
                return this;
            }

            /**
             * Set headphone ID.
             *
             * @param headphoneIdentifier Valid value
             * @return {@link Builder}
             */
            public Builder setHeadphoneIdentifier(int headphoneIdentifier) {
                dspSetting.headphoneIdentifier = headphoneIdentifier;
                return this;
            }

            /**
             * Set the normalizer setting value.
             *
             * @param normalizer Valid {@link NormalizerSettings}
             * @return {@link Builder}
             */
            public Builder setNormalizer(NormalizerSettings normalizer) {
                // A null value is stored as is; toBundle would then throw when reading it.
                dspSetting.normalizer = normalizer;
                return this;
            }

            /**
             * Set the up-sampling mode.
             *
             * @param upSamplingMode Valid value
             * @return {@link Builder}
             */
            public Builder setUpSamplingMode(int upSamplingMode) {
                dspSetting.upSamplingMode = upSamplingMode;
                return this;
            }

            /**
             * Sets the up-sampling upper limit value.
             *
             * @param upSamplingUpperLimit  Valid value
             * @return {@link Builder}
             */
            public Builder setUpSamplingUpperLimit(int upSamplingUpperLimit) {
                dspSetting.upSamplingUpperLimit = upSamplingUpperLimit;
                return this;
            }
        }
    }
}
