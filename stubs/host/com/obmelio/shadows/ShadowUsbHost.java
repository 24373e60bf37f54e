package com.obmelio.shadows;

import com.obmelio.UsbHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the USB audio driver behind {@link UsbHost}: it keeps the volume it is given; no
 * DAC is open unless the host attaches one through Robolectric's UsbManager. An attached DAC
 * plays the sampling rates of a USB Audio Class 2 device (44.1 to 192 kHz) and no ASIO.
 */
@Implements(UsbHost.class)
public class ShadowUsbHost {
    private static final int[] RATES = {44100, 48000, 88200, 96000, 176400, 192000};
    private static volatile int sVolume;

    @RealObject
    private UsbHost mReal;

    @Implementation
    protected int jniGetUsbFreqNum() {
        return mReal.getConnectedDevice() == null ? 0 : RATES.length;
    }

    @Implementation
    protected int jniGetFreqAtIndex(int index) {
        return RATES[index];
    }

    @Implementation
    protected int jniGetUsbVolume() {
        return sVolume;
    }

    @Implementation
    protected int jniSetUsbVolume(int volume) {
        sVolume = volume;
        return 0;
    }
}
