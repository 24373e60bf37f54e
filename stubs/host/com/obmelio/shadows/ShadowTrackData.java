/*
 * Each call turns the context handle into a DownloaderEngine Record. The file calls find its
 * target below root, and a null target gives false or a null uri.
 */
package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.shadows.DownloaderEngine.Record;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stands in for the native side of {@link TrackData}: a track record of DownloaderEngine (keys as
 * in DownloaderConstants), its task id, its download count, and its file below a given root.
 */
@Implements(TrackData.class)
public class ShadowTrackData {

    @Implementation
    protected void jniAddRef(long context) {
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected boolean jniGetBool(long context, int key) {
        Record r = Handles.get(context);
        return r.getBool(key);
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
    protected int jniGetTaskId(long context) {
        Record r = Handles.get(context);
        return r.mTaskId;
    }

    @Implementation
    protected String jniGetUri(long context, String root) {
        File target = DownloaderEngine.target(Handles.get(context), root);
        return target == null ? null : DownloaderEngine.uri(root, target);
    }

    @Implementation
    protected void jniIncrementDownloadCount(long context) {
        Record r = Handles.get(context);
        DownloaderEngine.countDownloads(r, r.getInt(DownloaderEngine.DL_COUNT) + 1);
    }

    @Implementation
    protected boolean jniIsDownloaded(long context, String root) {
        File target = DownloaderEngine.target(Handles.get(context), root);
        return target != null && target.isFile();
    }

    @Implementation
    protected boolean jniCanResumeDownload(long context, String root) {
        File target = DownloaderEngine.target(Handles.get(context), root);
        return target != null && DownloaderEngine.partial(target).isFile();
    }

    @Implementation
    protected boolean jniDeleteDownloadedFile(long context, String root) {
        File target = DownloaderEngine.target(Handles.get(context), root);
        return target != null && target.delete();
    }
}
