/*
 * Shows a login form for the downloader, validates the member ID and password, and authenticates
 * them through a bound local downloader service. onCreate binds the service only when
 * Commons.isJapanese() is true, the ServiceConnection then stores the service, and doAuthOnly runs
 * only once both are in place. A login click checks both fields and runs an auth task behind a
 * cancellable spinner. The task callback either shows an error dialog, or stores the user name,
 * asks the host activity for fragment 1, caches the credentials, persists them when the save box
 * is checked, and clears the form. Error dialogs are added through a Handler post with
 * commitAllowingStateLoss.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obmelio.DownloaderService;
import com.obmelio.DownloaderServiceV3;
import com.obmelio.jp.library.onkdownloader.v3.AuthResponse;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderConstants;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.downloader.LocalDownloaderService;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

/**
 * ログインフラグメント
 */
public class LoginFragment extends Fragment
{
    private static final String TAG = "LoginFragment";

    /* アカウントID、パスワード入力警告等表示エラー */
    public static class InputErrorDialogFragment extends DialogFragment
    {
        /* ダイアログのタグ */
        protected static final String DIALOG_TAG = "InputErrorDialogFragment";

        /* ダイアログのインスタンスを取得 */
        public static DialogFragment get(final int titleId, final int messageId, final int inputTitleId)
        {
            // The IDs travel in the argument bundle rather than in fields, so the framework still
            // has them when it rebuilds the dialog after recreation.
            DialogFragment dialog = new InputErrorDialogFragment();
            Bundle data = new Bundle();
            data.putInt("title"  , titleId );
            data.putInt("message", messageId);
            data.putInt("input"  , inputTitleId);
            dialog.setArguments(data);
            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Without arguments the dialog shows an empty title and message.
            String title   = "";
            String message = "";
            Bundle args = getArguments();
            if (args != null)
            {
                int titleId   = args.getInt("title");
                int messageId = args.getInt("message");
                int inputId   = args.getInt("input");

                title   = getString(titleId);
                // The message resource is used as a format string, and the name of the offending
                // field (the user ID or password resource) is inserted into it.
                message = String.format(getString(messageId), getString(inputId));
            }
            // OK has no listener, so pressing it only dismisses the dialog.
            return new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }

    /* ****************************************************************************************** */
    /* MARK:member - variable */
    /* ****************************************************************************************** */
    /** 会員IDテキスト入力フィールド */
    private EditText mMemberIdEdit = null;
    /** パスワードテキスト入力フィールド */
    private EditText mPasswordEdit = null;
    /** アカウント保存チェックボックス */
    private CheckBox mSaveAccountCheckBox = null;
    /** ユーザーネーム */
    private String mUserName;
    /** ダウンロードサービス */
    private DownloaderService mDownloadService = null;
    /** サービスがバインド済かの状態保持 */
    private boolean mIsBound = false;
    /** ハンドラ */
    private Handler mHandler = new Handler();

    /* ****************************************************************************************** */
    /* MARK:override */
    /* ****************************************************************************************** */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        nolog.isLoggingEnabled();
        super.onCreate(savedInstanceState);
        if(!Commons.isJapanese())
        {
        	return;
        }
        // When the check above fails, the service is never bound, so mIsBound stays false and
        // doAuthOnly does nothing on login.
        doBindService();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        /* メインレイアウトビュー */
        View rootView =
                inflater.inflate(R.layout.fragment_downloader_login, container, false);
        /* 画面構成 */
        initLayout(rootView);
        /* キャッシュ済みのユーザーIDを設定 */
        if (mMemberIdEdit != null)
        {
            // Prefills from the AccountInfoUtility cache, or with an empty string when no activity
            // is attached; the password field below is filled the same way.
            mMemberIdEdit.setText(getUserId());
        }
        /* キャッシュ済みのパスワードを設定 */
        if (mPasswordEdit != null)
        {
            mPasswordEdit.setText(getPassword());
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Toolbar text and logout visibility are set only when the host is DownloaderActivity; any
        // other host keeps its own toolbar.
        if (activity instanceof DownloaderActivity)
        {
            String titleText = "";
            String titleDescription = "";
            titleText = getString(R.string.ONKTitleDownloader);
            titleDescription = getString(R.string.ONKTitleAcountInput);
            DownloaderActivity downActivity = (DownloaderActivity)activity;
            downActivity.setToolbarText(titleText, titleDescription);
            /* ログアウトボタンを非表示 */
            downActivity.setLogoutMenuIconVisible(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Unbinds only when mIsBound is true and an activity is still attached. mIsBound is set
        // as soon as the bind request is accepted.
        doUnbindService();
        super.onDestroy();
    }

    /* ****************************************************************************************** */
    /* MARK:method */
    /* ****************************************************************************************** */
    public String getUserName() {
        // Null until an auth call returns status 0, after which it holds the AuthUserName value
        // from that response.
        return mUserName;
    }


    /* ****************************************************************************************** */
    /* MARK:method - private */
    /* ****************************************************************************************** */
    /**
     * 初期化処理
     * @param rootView： 画面構成ビュー
     */
    private void initLayout(View rootView)
    {
        /* アカウント登録ボタン設定 */
        Button entryButton = (Button) rootView.findViewById(R.id.appAccountInput_button_entry);
        /* ボタンにイベントリスナーをセット */
        entryButton.setOnClickListener(mEntryButtonClickListener);

        /* 会員ID入力フィールド取得 */
        mMemberIdEdit = (EditText) rootView.findViewById(R.id.appAccountInput_editText_address);
        /* 取得して会員ID入力フィールドにフォーカスをセット */
        mMemberIdEdit.requestFocus();

        /* パスワート入力フィールド取得 */
        mPasswordEdit = (EditText) rootView.findViewById(R.id.appAccountInput_editText_password);

        /* アカウント保存チェックボックス */
        mSaveAccountCheckBox =
                (CheckBox) rootView.findViewById(R.id.appAccountInput_checkBox_saveAccount);
        /* チェックを外した状態に設定 */
        mSaveAccountCheckBox.setChecked(false);

        /* ログインボタン設定 */
        Button loginButton = (Button) rootView.findViewById(R.id.appAccountInput_button_login);
        /* ボタンにイベントリスナーをセット */
        loginButton.setOnClickListener(loginButtonClickListener);
    }

    /** アカウント登録用ページへ遷移するボタンのクリックイベント */
    private View.OnClickListener mEntryButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            /* ブラウザでアカウント登録ページを表示 */
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                // Does nothing when the fragment is detached, since launching the browser needs an
                // activity.
                Commons.startBrowserActivity(activity, R.string.ONKStringUrlAbouteObmelioMusicEntry);
            }
        }
    };

    /**
     * 認証処理実行
     * @param userId    ユーザーID
     * @param password  パスワード
     */
    private void doAuthOnly(final String userId, final String password, final boolean fromInput)
    {
        // Requires both an accepted bind and a connected service. Before onServiceConnected
        // arrives, or when binding was skipped in onCreate, the call returns without any feedback.
        if (mIsBound && null != mDownloadService)
        {
            final FragmentActivity activity = getActivity();
            if (null == activity)
            {
                return;
            }

            // The service is cast to DownloaderServiceV3 to reach auth. The returned task is
            // started only at the end, after its callback and the spinner are set up.
            final DownloaderServiceTask task = ((DownloaderServiceV3)mDownloadService).auth(userId, password);
            final ProgressDialog pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(getString(R.string.ONKMessageConnectToEObmelio));
            // Back cancels the spinner, and the listener below cancels the task; a touch outside
            // the dialog does not.
            pd.setCancelable(true);
            pd.setCanceledOnTouchOutside(false);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    nolog.isLoggingEnabled();

                    task.cancel();
                }
            });

            task.setCallback(new DownloaderServiceTask.IDownloaderServiceTaskListener() {
                @Override
                public void onResponseAuth(AuthResponse response) {
                    // The spinner is dismissed first on every auth response, whatever the status.
                    pd.dismiss();

                    int statusCode = response.getInt(DownloaderConstants.AuthResCode);
                    // Only -10006, -10000 and 0 are handled; any other code just leaves the
                    // spinner dismissed with no message.
                    switch (statusCode) {
                        // メンテナンス
                        case -10006:
                            // Maintenance shows a notice and leaves the stored credentials
                            // untouched.
                            showNotifyErrorDialog(R.string.ONKTitleDownloadError,
                                    R.string.ONKMessageMaintenance);
                            break;
                        // 認証エラー
                        case -10000:
                            // This variable is scoped to the whole switch block, so the success
                            // case reassigns it instead of declaring a new one.
                            FragmentActivity activity = getActivity();
                            if (null == activity)
                            {
                                return;
                            }
                            // On an auth error both the cached account info and the stored
                            // preferences are removed before the warning is shown.
                            AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(activity);
                            // ユーザ情報をクリアして警告ダイアログ表示
                            accountInfoUtil.clearCachedAccountInfo();
                            accountInfoUtil.removePreferences();
                            showNotifyErrorDialog(R.string.ONKTitleAuthError,
                                    R.string.ONKMessageAuthError);
                            break;
                        // 成功
                        case 0:
                            // Returning when detached also skips doAuthSucceed, so nothing is
                            // cached or saved.
                            activity = getActivity();
                            if (null == activity)
                            {
                                return;
                            }
                            /* ユーザー名を保存 */
                            mUserName = response.getString(DownloaderConstants.AuthUserName);
                            /* ダウンロード画面に遷移 */
                            if (activity instanceof DownloaderActivity)
                            {
                                 ((DownloaderActivity)activity).changeFragment(1);
                            }
                            // Runs after the fragment switch request. It reads the trimmed text
                            // still in the edit fields rather than the arguments of this call,
                            // then clears those fields.
                            doAuthSucceed();

                            break;
                    }
                }

                @Override
                public void onResponseGetOrderList(GetOrderListResponse response) {
                }

                @Override
                public void onResponseGetOrderInfo(GetOrderInfoResponse response) {
                }

                @Override
                public void onConnectionError(final int errorCode, final String message) {
                    // Every connection failure shows the same generic dialog; errorCode and
                    // message are not shown.
                    pd.dismiss();

                    showNotifyErrorDialog(R.string.ONKTitleConnectionError,
                            R.string.ONKMessageConnectionError);

                }

                @Override
                public void onTaskCanceled() {
                }
            });

            // The spinner is shown before execute so that any callback can dismiss it.
            pd.show();
            task.execute();
        }
    }

    /**
     * 認証成功処理
     */
    private void doAuthSucceed()
    {
        /* ログインユーザー情報をキャッシュ */
        cacheAuthInfo();
        /* アカウント保存チェックの有無で保存処理を変える */
        if (mSaveAccountCheckBox.isChecked())
        {
            /* チェックされた場合、ログインユーザー情報を保存 */
            saveAuthInfo();
            // Auto-login is switched on only together with persisting. With the box unchecked, the
            // stored values and the flag are left as they were.
            SettingManager.getSharedManager().setDownloadAutoLogin(true);
        }
        /* 入力欄をクリア */
        clearEditText();
    }

    /**
     * ログインユーザー情報をキャッシュ
     */
    private void cacheAuthInfo()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(activity);
        // Values are trimmed, matching what doAuth sent, so the cache holds the credentials that
        // just passed auth.
        accountInfoUtil.doCacheUserId(mMemberIdEdit.getText().toString().trim());
        accountInfoUtil.doCachePassword(mPasswordEdit.getText().toString().trim());
    }

    /**
     * ログインユーザー情報を保存（永続化）
     */
    private void saveAuthInfo()
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(activity);
        // Writes the same trimmed values as the cache, but through the put calls instead of the
        // cache calls.
        accountInfoUtil.putUserId(mMemberIdEdit.getText().toString().trim());
        accountInfoUtil.putPassword(mPasswordEdit.getText().toString().trim());
    }

    /**
     * ログインボタンのクリックリスナー
     */
    private View.OnClickListener loginButtonClickListener = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
            /* ソフトキーボード非表示 */
            hideInputFormWindow();

            // Each field is checked in two steps. An empty string gets the not-entered message,
            // and a string that is empty after trim, such as three spaces, gets the blank-input
            // message.
            if (mMemberIdEdit != null && mMemberIdEdit.getText() != null)
            {
                String memberId = mMemberIdEdit.getText().toString();
                /* 未入力エラーチェック */
                if (memberId.isEmpty())
                {
                    /* 未入力エラーダイアログ表示 */
                    showInputErrorDialogFragment(R.string.ONKTitleInputError,
                            R.string.ONKMessageInputError, R.string.ONKStringUserId);
                    return;
                }

                memberId = memberId.trim();
                /* 空白のみの入力チェック */
                if (memberId.isEmpty())
                {
                    /* 入力外エラーダイアログ表示 */
                    showInputErrorDialogFragment(R.string.ONKTitleInputError,
                            R.string.ONKMessageInputEmptyError,
                            R.string.ONKStringUserId);
                    return;
                }
            }

            // The password is checked only after the member ID has passed, so each click shows at
            // most one dialog.
            if (mPasswordEdit != null && mPasswordEdit.getText() != null)
            {
                String password = mPasswordEdit.getText().toString();
                /* 未入力エラーチェック */
                if (password.isEmpty())
                {
                    /* 未入力エラーダイアログ表示 */
                    showInputErrorDialogFragment(R.string.ONKTitleInputError,
                            R.string.ONKMessageInputError, R.string.ONKStringPassword);
                    return;
                }

                password = password.trim();
                /* 空白のみの入力チェック */
                if (password.isEmpty())
                {
                    /* 入力外エラーダイアログ表示 */
                    showInputErrorDialogFragment(R.string.ONKTitleInputError,
                            R.string.ONKMessageInputEmptyError,
                            R.string.ONKStringPassword);
                    return;
                }
            }
            // Reached only when neither field was empty or blank.
            doAuth();
        }
    };

    /**
     * 認証処理実行
     */
    private void doAuth()
    {
        // Surrounding spaces are removed here, so " abc " is sent as "abc".
        doAuthOnly(mMemberIdEdit.getText().toString().trim(),
                mPasswordEdit.getText().toString().trim(), true);
    }

    /**
     * カスタムダウンロードサービス実装クラスとの接続確認
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to LocalDownloaderService.LocalBinder, so the bound service must
            // return that binder type.
            mDownloadService = ((LocalDownloaderService.LocalBinder)binder).getService();
            mIsBound = true;
        }

        // This handler is empty, so mDownloadService and mIsBound keep their values after an
        // unexpected disconnect.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * サービスのバインド処理
     */
    private void doBindService()
    {
        // With no activity attached nothing is bound, and mIsBound keeps its value.
        Activity activity = getActivity();
        if (null != activity)
        {
            // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
            // asynchronously, but mIsBound records the accepted request so it can be unbound.
            mIsBound = activity.bindService(new Intent(activity, LocalDownloaderService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * サービスのバインド解除処理
     */
    private void doUnbindService()
    {
        if (mIsBound)
        {
            // If the activity is already gone, the flag stays true and the connection is not
            // released here.
            Activity activity = getActivity();
            if (null != activity)
            {
                activity.unbindService(mConnection);
                mIsBound = false;
            }
        }
    }

    /* ****************************************************************************************** */
    /* MARK:method - private/helper */
    /* ****************************************************************************************** */
    /**
     * ユーザーIDの取得
     * @return userId
     */
    private String getUserId()
    {
        FragmentActivity activity = getActivity();
        if (null == activity)
        {
            // Returns an empty ID when detached, which leaves the field blank.
            return "";
        }
        return AccountInfoUtility.getAccountInfoUtil(activity).getCachedUserId();
    }

    /**
     * パスワードの取得
     * @return password
     */
    private String getPassword()
    {
        FragmentActivity activity = getActivity();
        if (null == activity)
        {
            return "";
        }
        return AccountInfoUtility.getAccountInfoUtil(activity).getCachedPassword();
    }

    /**
     * Viewのテキストを消去
     */
    private void clearEditText()
    {
        // Also unchecks the save box, so the next login starts with saving off.
        if (mMemberIdEdit != null)
        {
            mMemberIdEdit.setText("");
        }
        if (mPasswordEdit != null)
        {
            mPasswordEdit.setText("");
        }
        if (mSaveAccountCheckBox != null)
        {
            mSaveAccountCheckBox.setChecked(false);
        }
    }

    /**
     * ソフトキーボード非表示処理
     */
    private void hideInputFormWindow()
    {
        Activity activity = getActivity();
        if (null == activity)
        {
            return;
        }

        /* ソフトキーボード非表示 */
        InputMethodManager manager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
        manager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 入力エラー用ダイアログを表示
     */
    private void showInputErrorDialogFragment(final int titleId, final int messageId,
                                              final int inputTitleId)
    {
        // The dialog is built now but added later on mHandler, after the current click callback
        // returns. commitAllowingStateLoss lets the add proceed even after the activity has saved
        // its state, and a null FragmentManager (fragment detached) drops the dialog.
        final DialogFragment dialog = InputErrorDialogFragment.get(titleId, messageId, inputTitleId);
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                FragmentManager manager = getFragmentManager();
                if (manager != null)
                {
                    manager.beginTransaction()
                            .add(dialog, InputErrorDialogFragment.DIALOG_TAG)
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * 通知エラー用ダイアログを表示
     */
    private void showNotifyErrorDialog(final int titleId, final int messageId)
    {
        /* ダイアログを表示していなければダイアログ表示 */
        if (!NotifyErrorDialogFragment.isShowing())
        {
            // NotifyErrorDialogFragment sets its static flag in onStart and clears it in
            // onDismiss, so a new error is skipped while one is on screen.
            final DialogFragment dialog = NotifyErrorDialogFragment.get(titleId, messageId);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentManager manager = getFragmentManager();
                    if (manager != null) {
                        manager.beginTransaction()
                                .add(dialog, NotifyErrorDialogFragment.DIALOG_TAG)
                                .commitAllowingStateLoss();
                    }
                }
            });
        }
    }
}
