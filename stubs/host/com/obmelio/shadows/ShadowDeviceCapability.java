package com.obmelio.shadows;

import com.obmelio.DeviceCapability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the engine's device capability bits: none until the Java side adds some. */
@Implements(DeviceCapability.class)
public class ShadowDeviceCapability {
    private static volatile int sCapability;

    @Implementation
    protected static void jniAddCapability(int capability) {
        sCapability |= capability;
    }

    @Implementation
    protected static int jniGetCapability() {
        return sCapability;
    }
}
