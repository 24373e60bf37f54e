/*
 * Holds the ReplayGain settings as numbered slots of MetaData: 0 enable, 1 mode, 2 preamp gain, 3
 * preamp gain without ReplayGain. Instances are made only through Builder, whose setters write the
 * slots. Each getter returns null for a slot that was never set, and each OrDefault getter
 * substitutes the matching constant.
 */
package com.obmelio;

import android.support.annotation.IntDef;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ReplayGainSettings extends MetaData {

    public static final int USE_TRACK_GAIN = 0;
    public static final int USE_ALBUM_GAIN = 1;
    /**
     * Defaults used by the OrDefault getters: 6.0 dB with ReplayGain correction and 0.0 dB
     * without.
     */
    public static final float PREAMP_DEFAULT_VALUE = 6.0f;
    public static final float PREAMP_NORG_DEFAULT_VALUE = 0.0f;

    @IntDef({
            USE_TRACK_GAIN,
            USE_ALBUM_GAIN,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface MODE_TYPE {}

    /**
     * Private, so Builder is the only way to create an instance.
     */
    private ReplayGainSettings() {
        super();
    }

    public static class Builder {
        private final ReplayGainSettings mObj;

        public Builder() {
            mObj = new ReplayGainSettings();
        }

        /**
         * Returns the instance the setters have been writing to, so setter calls made after build
         * still change it.
         */
        public ReplayGainSettings build() {
            return mObj;
        }

        public Builder setEnable(boolean enable) {
            mObj.setBoolean(0, enable);
            return this;
        }

        public Builder setMode(@MODE_TYPE int mode) {
            mObj.setInt32(1, mode);
            return this;
        }

        /**
         * ReplayGainによるレベル補正後のプリアンプゲインを設定します。
         *
         * @param db デシベル
         */
        public Builder setPreAmpDb(float db) {
            mObj.setFloat32(2, db);
            return this;
        }

        /**
         * ReplayGainによるレベル補正がない場合のプリアンプゲインを設定します。
         *
         * @param db デシベル
         */
        public Builder setPreAmpDbNoRG(float db) {
            mObj.setFloat32(3, db);
            return this;
        }
    }

    /**
     * ReplayGainによるレベル補正後のプリアンプゲインを取得します。
     */
    @Nullable
    public Float getPreAmp() {
        return super.getFloat32(2);
    }

    public float getPreAmpOrDefaultValue() {
        Float value = getPreAmp();
        // E.g. when slot 2 was never set this returns 6.0.
        return value != null ? value : PREAMP_DEFAULT_VALUE;
    }

    /**
     * ReplayGainによるレベル補正がない場合のプリアンプゲインを取得します。
     */
    @Nullable
    public Float getPreAmpNoRG() {
        return super.getFloat32(3);
    }

    public float getPreAmpNoRGOrDefaultValue() {
        Float value = getPreAmpNoRG();
        return value != null ? value : PREAMP_NORG_DEFAULT_VALUE;
    }

    /**
     * ReplayGainのモードを返します。
     * 
     * @return ReplayGainのモード
     * @see #USE_TRACK_GAIN
     * @see #USE_ALBUM_GAIN
     */
    @Nullable
    public Integer getMode() {
        return super.getInt32(1);
    }

    @MODE_TYPE
    public int getModeOrDefaultValue() {
        Integer value = getMode();
        // An unset mode falls back to track gain.
        return value != null ? value : USE_TRACK_GAIN;
    }

    @Nullable
    public Boolean getEnable() {
        return super.getBoolean(0);
    }

    public boolean getEnableOrDefaultValue() {
        Boolean value = getEnable();
        // An unset enable slot counts as disabled.
        return value != null ? value : false;
    }
}
