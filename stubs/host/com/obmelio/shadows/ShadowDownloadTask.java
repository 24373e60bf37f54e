/*
 * Answers each task query by looking up the DownloaderEngine Task kept in Handles under the
 * context; add-ref and dispose do nothing here.
 */
package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.shadows.DownloaderEngine.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of {@link DownloadTask}: the id, state and progress of a download
 * of DownloaderEngine, its track and the URI of its file.
 */
@Implements(DownloadTask.class)
public class ShadowDownloadTask {

    @Implementation
    protected void jniAddRef(long context) {
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected int jniGetTaskId(long context) {
        Task task = Handles.get(context);
        return task.mId;
    }

    @Implementation
    protected int jniGetState(long context) {
        Task task = Handles.get(context);
        return task.mState;
    }

    @Implementation
    protected int jniGetProgress(long context) {
        Task task = Handles.get(context);
        return task.progress();
    }

    @Implementation
    protected TrackData jniGetTrackData(long context) {
        Task task = Handles.get(context);
        return DownloaderEngine.trackData(task.mTrack);
    }

    @Implementation
    protected String jniGetFilePath(long context) {
        Task task = Handles.get(context);
        return task.mTarget == null ? null : DownloaderEngine.uri(task.mManager.mRoot, task.mTarget);
    }
}
