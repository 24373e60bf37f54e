/*
 * Manages a download queue kept in native code. The constructor derives a manager context from a
 * library context. enqueue returns an int task ID, which pause, start and cancel then act on.
 * Tasks can also be counted by state and fetched by index. Listeners kept in mObservers receive
 * error, progress and state events through the protected onRecive methods, which fan each event
 * out to every registered listener. deleteTemporalyFile resolves the destination directory from
 * the native root and destination names, then deletes files ending in ".download" on a worker
 * thread.
 */
package com.obmelio.jp.library.onkdownloader;

import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.obmelio.ObmelioLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import unnamed.nolog;

/**
 * ダウンロード（キュー）を管理するクラスです。<br/>
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    public static final int DOWNLOAD_MANAGER_TASK_ALL = 0;

    public static final int DOWNLOAD_MANAGER_STATE_DOING = 0;
    public static final int DOWNLOAD_MANAGER_STATE_PAUSE = 1;
    public static final int DOWNLOAD_MANAGER_STATE_ALL = 2;

    /**
     * Registered listeners. The list also serves as the lock for every register, unregister and
     * dispatch. The contains checks keep each listener in it at most once.
     */
    private final ArrayList<IDownloadTaskListener> mObservers = new ArrayList<IDownloadTaskListener>();

    private long mNativeContext = 0L;

    /**
     * The argument is the library's context. The manager's own handle is whatever jniNewContext
     * returns for it, not the argument itself.
     */
    protected DownloadManager(long nativeContext) {
        mNativeContext = jniNewContext(nativeContext);
    }

    private void dispose() {
        jniDispose(mNativeContext);
    }

    @Override
    protected void finalize() throws Throwable {
        nolog.isLoggingEnabled();
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Null is ignored. A listener already present (by equals) is not added again, so it receives
     * each event once.
     */
    public final void registerListener(IDownloadTaskListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (mObservers) {
            if (!mObservers.contains(listener)) {
                mObservers.add(listener);
            }
        }
    }

    /**
     * Null and unregistered listeners are ignored; removal happens only for a listener found in
     * the list.
     */
    public final void unregisterListener(IDownloadTaskListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (mObservers) {
            if (mObservers.contains(listener)) {
                mObservers.remove(listener);
            }
        }
    }

    /**
     * このクラスが管理するダウンロードタスク数を返します。
     * @return 現在キューにあるダウンロードタスクの数
     */
    public int getNumberOfTask(int state) {
        // The state filter is forwarded unchanged; the count is computed natively.
        return jniGetNumberOfTask(mNativeContext, state);
    }

    /**
     * 指定したインデックスのダウンロードタスクを取得します。
     * @param index タスクのインデックス
     * @return DownloadTaskのインスタンス
     */
    public DownloadTask getTaskAt(int index) {
        return jniGetTaskAt(mNativeContext, index);
    }

    /**
     * The lock is held for the whole loop and is reentrant; the loop runs over a copy, so a
     * listener may register or unregister from inside a callback.
     */
    protected void onReciveErrorEvent(DownloadTask task, int errorCode, String errorMessage) {
        // Each listener receives -1 as err and the given errorCode in the err_http slot, so
        // listeners read the code from that parameter.
        synchronized (mObservers) {
            for (IDownloadTaskListener observer : new ArrayList<IDownloadTaskListener>(mObservers)) {
                observer.onConnectionError(task, -1, errorCode, errorMessage);
            }
        }
    }

    protected void onReciveProgressEvent(DownloadTask task, int progress) {
        // Same snapshot dispatch as the error event; progress is passed through unchanged.
        synchronized (mObservers) {
            for (IDownloadTaskListener observer : new ArrayList<IDownloadTaskListener>(mObservers)) {
                observer.onProgress(task, progress);
            }
        }
    }

    protected void onReciveStateChangeEvent(DownloadTask task) {
        synchronized (mObservers) {
            for (IDownloadTaskListener observer : new ArrayList<IDownloadTaskListener>(mObservers)) {
                observer.onStateChanged(task);
            }
        }
    }

    /**
     * ダウンロードタスクをこのクラスのキューに追加します。
     * @param uri ダウンロードするファイルのURI
     * @param filename ファイル名
     * @param purchaseData TrackDataのインスタンス
     * @return ダウンロードタスクID
     */
    public int enqueue(String uri, String filename, TrackData purchaseData) {
        // Calls the four-argument overload's native path with needUpdateDatabase false. Only the
        // track's native handle is sent, so a null purchaseData throws NullPointerException before
        // any native call.
        return jniEnqueue(mNativeContext, uri, filename, purchaseData.mNativeContext, false);
    }

    /**
     * ダウンロードタスクをこのクラスのキューに追加します。
     * @param uri ダウンロードするファイルのURI
     * @param filename ファイル名
     * @param trackData TrackDataのインスタンス
     * @return ダウンロードタスクID
     */
    public int enqueue(String uri, String filename, TrackData trackData, boolean needUpdateDatabase) {
        return jniEnqueue(mNativeContext, uri, filename, trackData.mNativeContext, needUpdateDatabase);
    }

    /**
     * The taskId is one returned by enqueue or getTaskId.
     */
    public void cancel(int taskId) {
        jniCancel(mNativeContext, taskId);
    }

    public void pause(int taskId) {
        jniPause(mNativeContext, taskId);
    }

    public void start(int taskId) {
        jniStart(mNativeContext, taskId);
    }

    /**
     * このクラスの全ダウンロードタスク処理進行状況（残データサイズ）をMBで返します。
     * @return 残りのデータサイズ
     */
    public long getDownloadRemainSize() {
        long remainSize = jniGetDownloadRemainSize(mNativeContext);
        // Integer division by 1024 * 1024 = 1,048,576 truncates. A native value of 5,767,168 gives
        // 5, and any value below 1,048,576 gives 0.
        return remainSize / (1024 * 1024);
    }

    /**
     * このクラスの全ダウンロードタスク処理進行状況（トータルダウンロードサイズ）をMBで返します。
     * @return ダウンロードサイズ
     */
    public long getDownloadTotalSize() {
        long totalSize = jniGetDownloadTotalSize(mNativeContext);
        // Same truncating division as getDownloadRemainSize, applied to the native total.
        return totalSize / (1024 * 1024);
    }

    /**
     * ダウンロードしたファイルを保存する先のディレクトリを設定します。<br/>
     *
     * <p>
     * 実際にファイルを保存する場合には {@link #getDestinationDirectory} でディレクトリ名を取得して利用ください。
     * </p>
     *
     * @param directoryPath パス
     * @return 結果
     */
    public final boolean setRootDirectory(String directoryPath) {
        return jniSetRootDirectory(mNativeContext, directoryPath);
    }

    /**
     * ファイルを保存しようとするディレクトリ名を取得します。
     * @return ファイルを保存しようとするディレクトリ名
     */
    public final String getDestinationDirectory() {
        return jniGetDestinationDirectory(mNativeContext);
    }

    /**
     * 保存先のディレクトリのURIを文字列で返します。
     * @return 保存先（もしくは保存先ディレクトリの親ディレクトリ）
     */
    public final String getSaveDirectoryUri() {
        return jniGetSaveDirectoryUri(mNativeContext);
    }

    /**
     * ファイルを保存するディレクトリのパスを取得します。
     * @return ディレクトリのパス
     */
    public final String getRootDirectory() {
        return jniGetRootDirectory(mNativeContext);
    }

    /**
     * 保存先のディレクトリにある「.download」で終わるファイル群を削除します。
     *
     * @return true or false
     */
    public final boolean deleteTemporalyFile() {
        // Blocks the calling thread until the worker finishes. An interruption or an exception
        // thrown inside the task is printed and reported as false.
        try {
            return deleteTemporalyFile(getRootDirectory()
                    , getDestinationDirectory()).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return false;
    }

    private final Future<Boolean> deleteTemporalyFile(String rootDir, String dstDirName) {
        // The root and destination names are read from native again here. Each call creates a new
        // cached thread pool and submits exactly one task to it.
        DeleteTemporalyFileTask task = new DeleteTemporalyFileTask(getRootDirectory()
                , getDestinationDirectory());
        Future<Boolean> result = Executors.newCachedThreadPool().submit(task);

        return result;
    }

    public final int getTaskId(String uri, String filename) {
        // The task ID is looked up natively from the uri and filename pair.
        return jniGetTaskId(mNativeContext, uri, filename);
    }

    private native long jniNewContext(long obmelioLibraryContext);
    private native void jniAddRef(long nativeContext);
    private native void jniDispose(long nativeContext);
    private native int jniGetNumberOfTask(long nativeContext, int state);
    private native DownloadTask jniGetTaskAt(long nativeContext, int index);
    private native int jniEnqueue(long nativeContext, String uri, String filename, long trackDataContext, boolean needUpdateDatabase);
    private native void jniPause(long nativeContext, int taskId);
    private native void jniStart(long nativeContext, int taskId);
    private native void jniCancel(long nativeContext, int taskId);
    private native long jniGetDownloadRemainSize(long nativeContext);
    private native long jniGetDownloadTotalSize(long nativeContext);
    private native boolean jniSetRootDirectory(long nativeContext, String path);
    private native String jniGetDestinationDirectory(long nativeContext);
    private native String jniGetRootDirectory(long nativeContext);
    private native String jniGetSaveDirectoryUri(long nativeContext);
    private native int jniGetTaskId(long nativeContext, String uri, String filename);

    /**
     * Callable that finds the destination directory under the root and recursively deletes the
     * ".download" files below it. It returns false when the directory cannot be found or a
     * deletion fails.
     */
    private static final class DeleteTemporalyFileTask implements Callable<Boolean> {
        /**
         * Root location as given. getDstDir treats it first as a file path and otherwise as a tree
         * URI string.
         */
        private final String mUriString;
        private final String mDstDirName;

        private static final String DOWNLOAD_EXTENSION = ".download";

        public DeleteTemporalyFileTask(String rootDir, String dstDirName) {
            mUriString = rootDir;
            mDstDirName = dstDirName;
        }

        /**
         * If the root path is a directory the process can execute, it is wrapped as a file-backed
         * DocumentFile. Otherwise, on API 21 or higher, the same string is parsed as a tree URI
         * through the library context. Below 21, with no such directory, the result is null.
         */
        @SuppressWarnings("deprecation")
        private final DocumentFile getDstDir() {

            int version = android.os.Build.VERSION.SDK_INT;

            File targetDir = new File(mUriString);

            DocumentFile uriTargetDir = null;
            if (targetDir.canExecute()) {
                uriTargetDir = DocumentFile.fromFile(targetDir);
            } else if (version >= 21) {
                uriTargetDir = DocumentFile.fromTreeUri(ObmelioLibrary.getContext(), Uri.parse(mUriString));
            }

            DocumentFile dstDir = null;
            if (uriTargetDir != null) {
                try {
                    // findFile looks up the direct child by name. A null result, or the caught
                    // UnsupportedOperationException, leaves dstDir null, and call then returns
                    // false.
                    dstDir = uriTargetDir.findFile(mDstDirName);
                } catch (UnsupportedOperationException e) {
                    // not found; treated as no destination directory
                }
            }

            return dstDir;
        }

        /**
         * Any Throwable yields null, so an entry whose name cannot be read is skipped instead of
         * ending the scan.
         */
        private final String getName(DocumentFile file) {
            String name = null;
            try {
                name = file.getName();
            } catch (Throwable e) {
                // name unavailable
            }

            return name;
        }

        /**
         * Null gives false and an empty directory gives true. Subdirectories recurse; files are
         * deleted only when their name ends with ".download", and other files are left in place.
         */
        private final boolean removeDirectory(DocumentFile rootDir) {
            if (rootDir == null) {
                return false;
            }

            boolean result = true;
            String fileName = null;
            for (DocumentFile file : rootDir.listFiles()) {
                if (file.isDirectory()) {
                    result = removeDirectory(file);
                } else if (file.isFile()){
                    fileName = getName(file);
                    if (fileName != null && fileName.endsWith(DOWNLOAD_EXTENSION)) {
                        result = removeFile(file);
                    }
                }

                // result holds only the latest child's outcome. The first false stops the walk, so
                // later entries stay untouched.
                if (!result) {
                    return result;
                }
            }

            return result;
        }

        /**
         * Any Throwable from delete is reported as false, which in turn stops removeDirectory.
         */
        private final boolean removeFile(DocumentFile file) {
            boolean isDeleted = false;

            try {
                isDeleted = file.delete();
            } catch (Throwable e) {
                // deletion failed; reported as false
            }

            return isDeleted;
        }

        @Override
        public Boolean call() throws Exception {
            boolean result = false;
            final DocumentFile dstDir = getDstDir();

            // A missing destination returns FALSE without touching any file.
            if (dstDir == null) {
                return Boolean.FALSE;
            }

            String message = "length = " + dstDir.length();
            nolog.isLoggingEnabled();

            result = removeDirectory(dstDir);

            return result;
        }
    }
}
