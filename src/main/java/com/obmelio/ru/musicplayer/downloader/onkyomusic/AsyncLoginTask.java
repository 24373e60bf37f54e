/*
 * Signs in with email, password and shop id through the SDK on a background thread, while an
 * indeterminate progress dialog blocks touches outside it. execute() shows the dialog and starts
 * an inner AsyncTask with the three values. The background step calls the static SDIApi from
 * DownloaderActivity, and the UI-thread completion dismisses the dialog and passes the raw result
 * to the callback. Unlike the locker task, the result is not checked here: it is null if the call
 * threw, and otherwise carries whatever result code the SDK returned.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obmelio.ru.musicplayer.R;

import uk.co.braratra.android.sdk.api.request.login.SDILoginUserRequest;

/**
 * Loginをバックグラウンドでするクラス
 */
class AsyncLoginTask {
    private Context mContext = null;
    private String mEmailAddress = "";          // コンストラクタ引数
    private String mPassword = "";              // コンストラクタ引数
    private String mShopId = "";                // コンストラクタ引数
    private ProgressDialog progressDialog = null;

    private CallBackTask callbacktask = null;

    //---------------------------------------------------------------------------------------------
    // method

    /**
     * コンストラクタ
     */
    AsyncLoginTask(Context context, String emailAddress, String password, String shopId) {
        mContext = context;
        mEmailAddress = emailAddress;
        mPassword = password;
        mShopId = shopId;
    }

    /**
     * 実行
     */
    public void execute() {

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mContext.getString(R.string.ONKMessageSignInObmelioMusic));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // Plain execute() uses AsyncTask's default executor, unlike the locker task's thread pool.
        // The array order must match the indices read in doInBackground: email, password, shop.
        new LoginUserAsync().execute(
                new String[]{
                        mEmailAddress,
                        mPassword,
                        mShopId
                }
        );
    }

    /**
     * Login SDK API実行用AsyncTask
     */
    private class LoginUserAsync extends AsyncTask<String, Void, SDILoginUserRequest.Result> {

        /**
         * Login API実行
         *
         * @param string メールアドレス、パスワード、ショップID
         * @return SDILoginUserRequest.Result
         */
        @Override
        protected SDILoginUserRequest.Result doInBackground(String... string) {

            // login ユーザーアカウント認証API
            String email = string[0];
            String pass = string[1];
            String shop = string[2];

            SDILoginUserRequest.Result result = null;

            // Any exception is logged and leaves result null for the callback to handle.
            try {
                // Depends on DownloaderActivity.onCreate having set the static SDIApi.
                result = DownloaderActivity.getSdiAPI().login().execute(email, pass, shop);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Login 認証完了後にoverrideされる処理です。
         *
         * @param result 結果情報
         */
        @Override
        protected void onPostExecute(SDILoginUserRequest.Result result) {

            // The dialog is dismissed on the UI thread before the callback sees the result.
            progressDialog.dismiss();

            // The result is forwarded unchecked, so the callback must test for null and for the
            // result code.
            if (callbacktask != null) callbacktask.CallBack(result);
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
        public void CallBack(SDILoginUserRequest.Result result) {
            // オーバーライドして使う
        }
    }
}
