/*
 * Receives download task events. DownloadManager calls each method with the task concerned and
 * passes -1 as err on connection errors.
 */
package com.obmelio.jp.library.onkdownloader;

public interface IDownloadTaskListener {
    void onProgress(DownloadTask task, int progress);
    void onStateChanged(DownloadTask task);
    void onConnectionError(DownloadTask task, int err, int err_http, String errMessage);
}
