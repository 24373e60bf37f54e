package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.v3.OrderData;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link OrderData}: order id, purchase date and the number of
 * downloadable tracks of one order of the stand-in web service (DownloaderEngine).
 */
@Implements(OrderData.class)
public class ShadowOrderData {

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
