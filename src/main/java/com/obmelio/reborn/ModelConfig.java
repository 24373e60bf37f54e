/*
 * Feature flags a device model reports; dual oscillator and int24 offload stay false unless a
 * subclass overrides them.
 */
package com.obmelio.reborn;

abstract class ModelConfig {

    public abstract boolean isValid();

    public abstract boolean withSpRegulation();

    public abstract boolean withBalanceDetection();

    public boolean withDualOscillator() {
        return false;
    }

    public boolean withOpenSLESOffloadInt24() {
        return false;
    }
}
