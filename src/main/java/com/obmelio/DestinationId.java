/*
 * Gets and sets a region identifier held in native code through static JNI calls; the constants
 * are the values that the setter's annotation marks.
 */
package com.obmelio;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DestinationId {
    /**
     * Source-only and package-private, so it tags the setter's parameter without any runtime
     * check.
     */
    @Retention(RetentionPolicy.SOURCE)
     @interface DESTINATION_ID_TYPE {}
     public static final int EU = 3;
     public static final int HangKong = 6;
     public static final int Japan = 1;
     public static final int Singapore = 4;
     public static final int Taiwan = 5;
     public static final int US = 2;
     public static final int Unknown = 0;

    public  static int getDestinationId() {
        return jniGetDestinationId();
    }

    private static native int jniGetDestinationId();
    private static native void jniSetDestinationId(int id);
    public static void setDestinationId(@DESTINATION_ID_TYPE int id) {
        jniSetDestinationId(id);
    }
}
