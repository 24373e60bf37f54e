package com.obmelio.shadows;

import com.obmelio.UsbHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the USB audio driver behind {@link UsbHost}: it keeps the volume it is given; it
 * reports no sampling rates and no ASIO, as no DAC is open unless the host attaches one through
 * Robolectric's UsbManager.
 */
@Implements(UsbHost.class)
public class ShadowUsbHost {
    private static volatile int sVolume;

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
