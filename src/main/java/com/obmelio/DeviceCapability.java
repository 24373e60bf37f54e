/*
 * Reports device capabilities as bit flags stored in native code, using static JNI calls to add,
 * read and overwrite them.
 */
package com.obmelio;

public class DeviceCapability {
    /**
     * Each flag is a distinct bit (1, 2, 4, 8, 0x10), so one capability value can combine several
     * flags.
     */
    public final static int BalancedHeadphonesWithoutDetection = 1;
    public final static int DualOscillator = 0x10;
    public final static int HiResOpenSLES = 2;
    public final static int OpenSLESOffloadInt24 = 8;
    public final static int SpRegulation = 4;
    private final static String TAG = "DeviceCapability";

    public static void addCapability(int capability){
        jniAddCapability(capability);
    }
    public static int getCapability() {
        return jniGetCapability();
    }

    /**
     * Tests only the lowest bit of the current native value.
     */
    public static boolean isBalacedHeadphonesWithoutDetectionSupported(){
        return (jniGetCapability() & BalancedHeadphonesWithoutDetection) != 0;
    }

    private static native void jniAddCapability(int capability);
    private static native int jniGetCapability();
    private static native void jniSetCapability(int capability);

    @Deprecated
    public static void setCapability(int capability) { jniSetCapability(capability); }
}
