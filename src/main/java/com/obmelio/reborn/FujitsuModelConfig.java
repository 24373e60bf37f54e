/*
 * Fixed config for the listed Fujitsu devices: always valid, without SP regulation or balance
 * detection, with dual oscillator and int24 OpenSL ES offload.
 */
package com.obmelio.reborn;

class FujitsuModelConfig extends ModelConfig {
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean withSpRegulation() {
        return false;
    }

    @Override
    public boolean withBalanceDetection() {
        return false;
    }

    @Override
    public boolean withDualOscillator() {
        return true;
    }

    @Override
    public boolean withOpenSLESOffloadInt24() {
        return true;
    }

    static ModelConfig create() {
        return new FujitsuModelConfig();
    }
}
