/*
 * Fetches the user's locker list from the SDK on a background thread while an indeterminate
 * progress dialog is shown. execute() shows the dialog, reads the cached access token, secret
 * token and country from AccountInfoUtility, and passes them with the sort setting and page to an
 * inner AsyncTask. The background step calls the static SDIApi held by DownloaderActivity. The
 * completion step runs on the UI thread, dismisses the dialog and hands the locker, or null on any
 * failure, to the callback. The callback must be set before the task completes, or the result is
 * dropped.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;

import uk.co.braratra.android.sdk.api.object.SDILocker;
import uk.co.braratra.android.sdk.api.request.locker.SDILockerRequest;

/**
 * お気に入りリスト(Locker)の取得をバックグラウンドでするクラス
 */
class AsyncLockerTask {
    private Context mContext = null;
    /**
     * Both values pass through unchanged as the third and fourth entries of the request array.
     */
    private String mSortSetting, mPage = "";          // コンストラクタ引数
    /**
     * Created in execute() and dismissed in onPostExecute, so it stays up for the whole request.
     */
    private ProgressDialog progressDialog = null;
    private CallBackTask callbacktask = null;

    //---------------------------------------------------------------------------------------------
    // method

    /**
     * コンストラクタ
     */
    AsyncLockerTask(Context context, String sortSetting, String page) {
        mContext = context;
        mSortSetting = sortSetting;
        mPage = page;
    }

    /**
     * 実行
     */
    public void execute() {

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mContext.getString(R.string.ONKMessageDownloadingYourMusicLockerList));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // アクセストークン、シークレットトークンの取得用クラスのインスタンスを取得します。
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(mContext);

        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting on the
        // default serial executor. The array order must match the indices read in doInBackground:
        // token, secret, sort, page, country.
        new LockerAsync().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{
                        accountInfoUtil.getCachedOMDAccessToken(),
                        accountInfoUtil.getCachedOMDSecretToken(),
                        mSortSetting,
                        mPage,
                        accountInfoUtil.getCachedOMDCountry()
                }
        );
    }

    /**
     * Locker SDK API実行用AsyncTask
     */
    private class LockerAsync extends AsyncTask<String, Void, SDILockerRequest.Result> {

        /**
         * Locker API実行
         *
         * @param string アクセストークン、シークレットトークン、ソート設定、ページ、国
         * @return SDILockerRequest.Result
         */
        @Override
        protected SDILockerRequest.Result doInBackground(String... string) {

            // locker リスト取得API
            String token = string[0];
            String sec = string[1];
            String sort = string[2];
            String page = string[3];
            String country = string[4];

            SDILockerRequest.Result result = null;

            try {
                // getSdiAPI returns the static field set in DownloaderActivity.onCreate, so that
                // activity must have been created first.
                result = DownloaderActivity.getSdiAPI().locker().getLocker(token, sec, sort, page, country);
            } catch (Exception e) {
                // An exception leaves result null, which onPostExecute treats the same as a failed
                // request.
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Locker リスト取得完了後にoverrideされる処理です。
         *
         * @param result 結果情報
         */
        @Override
        protected void onPostExecute(SDILockerRequest.Result result) {

            // Runs on the UI thread, and the dialog is dismissed whatever the outcome.
            progressDialog.dismiss();

            SDILocker sdiLocker = null;
            // Only SUCCESS yields a locker. A null result or any other code passes null to the
            // callback, so callers must handle null.
            if (result != null && result.getResultCode() == SDILockerRequest.ResultCode.SUCCESS) {
                sdiLocker = result.getSDILocker();
            }
            if (callbacktask != null) callbacktask.CallBack(sdiLocker);
        }
    }

    /**
     * コールバックリスナー設定
     *
     * @param task
     */
    void setOnCallBack(CallBackTask task) {
        // Holds one listener; a later call replaces the earlier one.
        callbacktask = task;
    }

    /**
     * コールバックリスナ
     */
    static class CallBackTask {
        /**
         * The default does nothing; callers subclass and override it.
         */
        public void CallBack(SDILocker sdiLocker) {
            // オーバーライドして使う
        }
    }
}
