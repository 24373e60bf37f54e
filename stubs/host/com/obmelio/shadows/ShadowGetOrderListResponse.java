package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;
import com.obmelio.jp.library.onkdownloader.v3.OrderData;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link GetOrderListResponse}: result code, message and the
 * orders of the account, as the stand-in web service answered them (DownloaderEngine).
 */
@Implements(GetOrderListResponse.class)
public class ShadowGetOrderListResponse {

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

    @Implementation
    protected int jniGetOrderCount(long context) {
        Record r = Handles.get(context);
        return r.mChildren.size();
    }

    @Implementation
    protected OrderData jniGetOrderData(long context, int index) {
        Record r = Handles.<Record>get(context).child(index);
        return r == null ? null : DownloaderEngine.wrap(OrderData.class, r.mHandle);
    }
}
