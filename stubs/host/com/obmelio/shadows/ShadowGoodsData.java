package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.jp.library.onkdownloader.v3.GoodsData;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link GoodsData}: an album or single of an order (keys as in
 * DownloaderConstants) and its tracks, from the stand-in web service (DownloaderEngine).
 */
@Implements(GoodsData.class)
public class ShadowGoodsData {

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
    protected int jniGetItemCount(long context) {
        Record r = Handles.get(context);
        return r.mChildren.size();
    }

    @Implementation
    protected TrackData jniGetItemData(long context, int index) {
        Record r = Handles.<Record>get(context).child(index);
        return r == null ? null : DownloaderEngine.trackData(r);
    }
}
