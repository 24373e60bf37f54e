/*
 * A MetaData record for normalizer settings, built only through Builder since the constructor is
 * private: the constructor writes the string "normalizer" under key 0, then Builder setters store
 * the active flag under key 1 and the mode under key 257.
 */
package com.obmelio;

import android.support.annotation.Nullable;

public class NormalizerSettings extends MetaData {

    private static final int KEY_ACTIVE = 1;
    private static final int KEY_MODE = 257;
    public static final int MODE_DEFAULT_VALUE = 0;

    private NormalizerSettings() {
        super();
        setString(0, "normalizer");
    }

    @Nullable
    public Boolean getActive() {
        return super.getBoolean(KEY_ACTIVE);
    }

    public boolean getActiveOrDefaultValue() {
        Boolean value = super.getBoolean(KEY_ACTIVE);
        // An unset key reads as null, which the OrDefaultValue getters turn into false or
        // MODE_DEFAULT_VALUE (0).
        return value != null ? value : false;
    }

    @Nullable
    public Integer getMode() {
        return super.getInt32(KEY_MODE);
    }

    public int getModeOrDefaultValue() {
        Integer value = super.getInt32(KEY_MODE);
        return value != null ? value : MODE_DEFAULT_VALUE;
    }

    public static class Builder {
        private final NormalizerSettings mObj;

        public Builder() {
            mObj = new NormalizerSettings();
        }

        /**
         * Returns the same object each time, so setters called after build still change an
         * instance already handed out.
         */
        public NormalizerSettings build() {return mObj;}

        public Builder setActive(boolean active) {
            mObj.setBoolean(KEY_ACTIVE, active);
            return this;
        }
        public Builder setMode(int mode) {
            mObj.setInt32(KEY_MODE, mode);
            return this;
        }

    }
}
