package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GoodsData;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link GetOrderInfoResponse}: result code, message, order id
 * and the goods of one order, as the stand-in web service answered them (DownloaderEngine).
 */
@Implements(GetOrderInfoResponse.class)
public class ShadowGetOrderInfoResponse {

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
    protected int jniGetGoodsCount(long context) {
        Record r = Handles.get(context);
        return r.mChildren.size();
    }

    @Implementation
    protected GoodsData jniGetGoodsData(long context, int index) {
        Record r = Handles.<Record>get(context).child(index);
        return r == null ? null : DownloaderEngine.wrap(GoodsData.class, r.mHandle);
    }
}
