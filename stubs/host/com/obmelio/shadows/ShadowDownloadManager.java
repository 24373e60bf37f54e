/*
 * Backs the download manager's native calls with a Manager kept in Handles under the context: task
 * counts, lookup, enqueue, pause, start, cancel and sizes go to it, and a root directory is stored
 * only when its save folder exists or can be made.
 */
package com.obmelio.shadows;

import com.obmelio.jp.library.onkdownloader.DownloadManager;
import com.obmelio.jp.library.onkdownloader.DownloadTask;
import com.obmelio.shadows.DownloaderEngine.Manager;
import com.obmelio.shadows.DownloaderEngine.Record;
import com.obmelio.shadows.DownloaderEngine.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stands in for the native side of the store downloader's {@link DownloadManager}: a queue of
 * tasks by id (a track's task id; 0 means every task) run one at a time by DownloaderEngine,
 * which reports state changes, progress and errors through the manager's receive methods.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager {
    @RealObject
    private DownloadManager mJava;

    static Manager manager(DownloadManager manager) {
        return Handles.get(ReflectionHelpers.<Long>getField(manager, "mNativeContext"));
    }

    @Implementation
    protected long jniNewContext(long libraryContext) {
        return Handles.put(new Manager(mJava));
    }

    @Implementation
    protected void jniDispose(long context) {
    }

    @Implementation
    protected int jniGetNumberOfTask(long context, int state) {
        Manager m = Handles.get(context);
        return m.count(state);
    }

    @Implementation
    protected DownloadTask jniGetTaskAt(long context, int taskId) {
        Manager m = Handles.get(context);
        Task task = m.task(taskId);
        return task == null ? null : DownloaderEngine.wrap(DownloadTask.class, task.mHandle);
    }

    @Implementation
    protected int jniGetTaskId(long context, String uri, String filename) {
        return -1;
    }

    @Implementation
    protected int jniEnqueue(long context, String userId, String password, long trackContext, boolean resume) {
        Manager m = Handles.get(context);
        Record track = Handles.get(trackContext);
        return track == null ? -1 : m.enqueue(userId, password, track, resume);
    }

    @Implementation
    protected void jniPause(long context, int taskId) {
        Manager m = Handles.get(context);
        m.pause(taskId);
    }

    @Implementation
    protected void jniStart(long context, int taskId) {
        Manager m = Handles.get(context);
        m.start(taskId);
    }

    @Implementation
    protected void jniCancel(long context, int taskId) {
        Manager m = Handles.get(context);
        m.cancel(taskId);
    }

    @Implementation
    protected long jniGetDownloadRemainSize(long context) {
        Manager m = Handles.get(context);
        return m.remainSize();
    }

    @Implementation
    protected long jniGetDownloadTotalSize(long context) {
        Manager m = Handles.get(context);
        return m.totalSize();
    }

    /** The root must name a folder the app can write: the download folder is made below it. */
    @Implementation
    protected boolean jniSetRootDirectory(long context, String path) {
        Manager m = Handles.get(context);
        File dir = DownloaderEngine.saveDirectory(path);
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) return false;
        m.mRoot = path;
        return true;
    }

    @Implementation
    protected String jniGetRootDirectory(long context) {
        Manager m = Handles.get(context);
        return m.mRoot;
    }

    @Implementation
    protected String jniGetDestinationDirectory(long context) {
        return DownloaderEngine.DESTINATION;
    }

    @Implementation
    protected String jniGetSaveDirectoryUri(long context) {
        Manager m = Handles.get(context);
        File dir = DownloaderEngine.saveDirectory(m.mRoot);
        return dir == null ? null : DownloaderEngine.uri(m.mRoot, dir);
    }
}
