package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.v3.AuthResponse;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of the v3 {@link AuthResponse}: result code (0), message (1) and
 * user name (2) of a sign-in answered by the stand-in web service (DownloaderEngine).
 */
@Implements(AuthResponse.class)
public class ShadowStoreAuthResponse {

    @Implementation
    protected void jniAddRef(long context) {
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected int jniGetInt(long context, int key) {
        Record r = Handles.get(context);
        return r.getInt(key);
    }

    @Implementation
    protected String jniGetString(long context, int key) {
        Record r = Handles.get(context);
        return r.getString(key);
    }
}
