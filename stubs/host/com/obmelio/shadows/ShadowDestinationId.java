package com.obmelio.shadows;

import com.obmelio.DestinationId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the engine's sales destination: Unknown until the Java side sets one. */
@Implements(DestinationId.class)
public class ShadowDestinationId {
    private static volatile int sId = DestinationId.Unknown;

    @Implementation
    protected static int jniGetDestinationId() {
        return sId;
    }

    @Implementation
    protected static void jniSetDestinationId(int id) {
        sId = id;
    }
}
