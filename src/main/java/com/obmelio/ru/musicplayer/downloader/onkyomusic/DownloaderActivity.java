/*
 * Runs the downloader screen. It binds to LocalObmelioMusicService, builds the static SDIApi that
 * the async login and locker tasks use, and swaps one container between a login fragment and a
 * list fragment. onCreate sets up the toolbar, the API and both fragments. onResume runs
 * checkAuthInfo, which shows the list when tokens are cached, or when auto-login is on and email,
 * password and country are saved; otherwise it shows login. The fragments call back through
 * mFragmentChange to switch modes or open the player. Logout asks for confirmation, then clears
 * the stored and cached account data and returns to login.
 */
package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;

import uk.co.braratra.android.sdk.api.SDIApi;
import uk.co.braratra.android.sdk.util.SDIServerUtil;

/**
 * OnkyomusicDownloaderタブメイン画面
 */
public class DownloaderActivity extends AppCompatActivity
        implements ServiceConnection {
    /**
     * Hosts the login and list fragments in one container and binds to LocalObmelioMusicService.
     * mFragment records which fragment was last placed.
     */
    private AccountInfoUtility mAccountInfoUtil;
    /**
     * Created as the activity is constructed, so it posts to the main thread; doLogout uses it to
     * defer the dialog transaction.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards doUnbindService so unbindService runs only after a successful bind. It is set from
     * bindService's result and again in onServiceConnected.
     */
    private boolean mIsBound = false;

    /**
     * Static so the async tasks can reach it through getSdiAPI. It stays null until an onCreate
     * gets past the early finish, and each such onCreate replaces it.
     */
    private static SDIApi mSdiApi;

    /**
     * Both are set in onServiceConnected and used in onDestroy to reach the download manager.
     */
    LocalObmelioMusicService.LocalBinder mBinder = null;
    LocalObmelioMusicService mService = null;

    /**
     * Updated by every changeFragment call. Once it is LOGIN, checkAuthInfo never moves to the
     * list itself; only the fragments can do that through mFragmentChange.
     */
    IObmelioMusicDownloaderFragmentChange.FragmentMode mFragment = IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_NONE;
    /**
     * Each is created once in onCreate and reused on every switch.
     */
    private LoginFragment mLoginFragment = null;
    private ListFragment mListFragment = null;

    private Toolbar mToolbar;
    private ApplicationUiUtility mUiUtility;

    /***********************************************
     * returns the consumer key
     * @return consumer key (Pair of consumer key and consumer key secret)
     ***********************************************/
    public static Pair<String, String> GetCosumerKey() {
        // The first value is the consumer key and the second the secret, the order OauthConsumer
        // receives in onCreate.
        return new Pair<String, String>("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
    }

    /***********************************************
     * フラグメントレイアウト変更
     * @param mode フラグメントモード
     ***********************************************/
    private void changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode mode) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Any other mode, including NONE, commits an empty transaction but is still recorded as
        // the current mode.
        if (mode == IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN) {
            transaction.replace(R.id.content_fragment, mLoginFragment);
        }else if (mode == IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LIST) {
            transaction.replace(R.id.content_fragment, mListFragment);
        }
        // commitAllowingStateLoss does not throw when called after the state has been saved, such
        // as from a dialog click. The change may then be lost if the activity is restored.
        transaction.commitAllowingStateLoss();

        // モード保持
        mFragment = mode;
    }

    /**
     * 認証済（認証情報あり）が否かを調べる
     */
    private void checkAuthInfo() {
        /*
         * アクセストークン・シークレットトークンの取得
         */
        String loginAccessToken = this.getAccessTokenFromCash();
        // Example: with tokens cached and mode NONE, the first branch shows the list. With tokens
        // cached but mode LOGIN, control falls through to the auto-login check.
        String loginSecretToken = this.getSecretTokenFromCash();
        if (!loginAccessToken.isEmpty() && !loginSecretToken.isEmpty() && mFragment != IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN) {
            // トークンの保持が有：ListFragment
            changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LIST);

        } else if (SettingManager.getSharedManager().getOMDDownloadAutoLogin()) {
            // 自動ログインがONの場合
            // メールアドレス保存の有無
            String loginEmailAddress = this.getEmailAddress();
            String loginPassword = this.getPassword();
            String loginCountory = this.getCountry();
            // Each getter clears the stored account preferences when its own value is empty, so a
            // partly saved set is wiped while it is read.
            if (!loginEmailAddress.isEmpty() && !loginPassword.isEmpty() && !loginCountory.isEmpty() && mFragment != IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN) {
                // メールアドレスの保持が有りと判断：ListFragment
                mFragmentChange.changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LIST);
            }else{
                // mLoginFragment stays null when onCreate returned early, and the activity is
                // finished in that case.
                if (mLoginFragment == null){
                    finish();
                }
                // Skips replacing the login fragment again on every resume.
                if (mFragment != IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN){
                    changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN);
                }
            }
        } else {
            if (mLoginFragment == null){
                finish();
            }
            //　画面遷移
            if (mFragment != IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN){
                changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN);
            }
        }
    }

    /**
     * Service Bind
     */
    private void doBindService() {
        // LocalServiceにバインドする作業を行うメソッド
        Intent intent = new Intent(this, LocalObmelioMusicService.class);
        // mIsBound is set from the bind result, so an unbind requested before the connection
        // arrives still runs.
        mIsBound = bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * ログアウト処理
     */
    private void doLogout() {
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only OK acts. Saved preferences are removed before the cache is cleared, and the
                // login screen is shown last.
                if(which == AlertDialog.BUTTON_POSITIVE){
                    // 保存されている e-mailと password を削除する
                    mAccountInfoUtil.removeOMDPreferences();

                    // キャッシュより削除
                    mAccountInfoUtil.clearCachedOMDAccountInfo();

                    // LoginFragmentへ遷移
                    changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode.FLAGMENT_MODE_LOGIN);

                }
            }
        };
        // get() returns a DialogFragment, hence the cast. The listener is set on the instance, not
        // in the arguments.
        LogoutConfDialogFragment dialog = (LogoutConfDialogFragment) LogoutConfDialogFragment.get(getString(R.string.ONKTitleSignOut), getString(R.string.ONKMessageConfirmSignOut));
        dialog.setPositiveClickListener(l);
        // Posted so the transaction runs on a later pass of the main loop. commitAllowingStateLoss
        // keeps it from throwing if the state is already saved.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .add(dialog, LogoutConfDialogFragment.DIALOG_TAG)
                            .commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * LocalServiceの開始を行う
     */
    private void doStartService() {

        // Below API 26 the service is not started here; the bind with BIND_AUTO_CREATE is what
        // creates it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android 7.1以下の場合の処理（無視
            return;

        } else {
            // Android 8.0 以上の処理

            try {
                Intent intent = new Intent(this, LocalObmelioMusicService.class);
                // On API 26+ startService can throw IllegalStateException while the app is in the
                // background; both exceptions are only logged.
                startService(intent);

            } catch (SecurityException e) {
                e.printStackTrace();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Service unBind
     */
    private void doUnbindService() {
        // 状態が"Bind状態"であればUnbindする
        if(mIsBound) {
            // Resetting the flag makes a second call a no-op.
            unbindService(this);
            mIsBound = false;
        }
    }

    /**
     * Saves e-mail address.
     *
     * @param emailAddress e-mail address
     * @param password     パスワード
     * @param shopId      国
     */
    public void saveAuthInfo(String emailAddress, String password, String shopId) {
        // Persists the credentials that getEmailAddress, getPassword and getCountry read back for
        // auto-login.
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(this);

        accountInfoUtil.putOMDEmailAddress(emailAddress);
        accountInfoUtil.putOMDPassword(password);
        accountInfoUtil.putOMDCountry(shopId);
    }

    /**
     * 取得した認証情報（アクセストークン、シークレットキー、国）をキャッシュする。
     */
    public void cacheAuthInfo(String accessToken, String secretToken, String shopId) {
        AccountInfoUtility accountInfoUtil = AccountInfoUtility.getAccountInfoUtil(this);

        // Fills the cache that checkAuthInfo and AsyncLockerTask.execute read tokens and country
        // from.
        accountInfoUtil.doCacheOMDAccessToken(accessToken);
        accountInfoUtil.doCacheOMDSecretToken(secretToken);
        accountInfoUtil.doCacheOMDCountry(shopId);
    }

    /**
     * 取得したアクセストークンをキャッシュから取得する。
     */
    private String getAccessTokenFromCash() {
        return mAccountInfoUtil.getCachedOMDAccessToken();
    }

    /**
     * 取得したシークレットトークンをキャッシュから取得する。
     */
    private String getSecretTokenFromCash() {
        return mAccountInfoUtil.getCachedOMDSecretToken();
    }

    /**
     * Gets saved e-mail address.
     *
     * @return e-mail address
     */
    public String getEmailAddress() {
        // An empty address clears all stored account preferences as a side effect before the empty
        // string is returned.
        String emailAddress = mAccountInfoUtil.getSavedOMDEmailAddress();
        if (emailAddress.isEmpty()) {
            mAccountInfoUtil.removeOMDPreferences();
        }
        return emailAddress;
    }

    /***********************************************
     * Gets saved password.
     *
     * @return password パスワード
     ***********************************************/
    public String getPassword() {
        // Same clearing rule as getEmailAddress, applied to the password.
        String password = mAccountInfoUtil.getSavedOMDPassword();
        if (password.isEmpty()) {
            mAccountInfoUtil.removeOMDPreferences();
        }
        return password;
    }

    /***********************************************
     * Gets saved country.
     *
     * @return country 国
     ***********************************************/
    public String getCountry() {
        // Same clearing rule, applied to the country.
        String country = mAccountInfoUtil.getSavedOMDCountry();
        if (country.isEmpty()) {
            mAccountInfoUtil.removeOMDPreferences();
        }
        return country;
    }

    /***********************************************
     * SDIApi Get
     *
     * @return SDIApi
     ***********************************************/
    public static SDIApi getSdiAPI(){
        // Returns null until onCreate has built the API.
        return mSdiApi;
    }

    /***********************************************
     * onCreate
     * @param savedInstanceState Bundle
     ***********************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 音量キーで音楽ストリームの音量を調整する
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // For a Japanese locale or a recreated instance, the activity finishes before any setup
        // below. mUiUtility and mService stay null, and onDestroy checks both, while mIsBound
        // stays false so no unbind is attempted.
        if (Commons.isJapanese() || savedInstanceState != null){
            finish();
            return;
        }

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Starting before binding means that on API 26+ the service is both started and bound.
        doStartService();
        doBindService();

        // Must be set before onResume runs checkAuthInfo, which reads tokens through it.
        mAccountInfoUtil = AccountInfoUtility.getAccountInfoUtil(this);
        setContentView(R.layout.activity_obmelio_music_downloader);

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(R.drawable.hfp17_pio_p_149);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            mToolbar.inflateMenu(R.menu.activity_onkyomusic_downloader);
            mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    final int itemId = menuItem.getItemId();
                    // Local copy of the field for use inside the listener.
                    ApplicationUiUtility mUiUtil = mUiUtility;
                    switch (itemId) {
                        case R.id.menu_logout:
                            // The drawer is closed before the confirmation dialog is posted.
                            mUiUtil.closeDrawerLayout();
                            doLogout();
                            break;
                        case R.id.menu_more:
                            // Only the drawer toggle checks for null here.
                            if (mUiUtil != null) {
                                mUiUtil.toggleDrawerView();
                            }
                            break;
                    }
                    // Returns true for every item, so ids not handled above are consumed as well.
                    return true;
                }
            });
        }

        // Volleyを使ってHttpリクエストを送ります
        // RequestQueueを用意
        RequestQueue requestQueue =
                Volley.newRequestQueue(getApplicationContext());
        //オーセンティケーションクラスの生成
        SDIServerUtil.OauthConsumer auth = new SDIServerUtil.OauthConsumer(
                DownloaderActivity.GetCosumerKey());

        // APIリクエストクラス生成
        mSdiApi = new SDIApi(this, requestQueue, auth);

        // onActivityCreated is paired with the pause, resume and destroy calls in the lifecycle
        // methods below.
        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();

        // Both fragments get mFragmentChange so they can switch fragments or start the player
        // through this activity.
        mLoginFragment = new LoginFragment();
        mLoginFragment.setmFragmentChange(mFragmentChange);

        mListFragment = new ListFragment();
        mListFragment.setmFragmentChange(mFragmentChange);

    }

    /***********************************************
     * onDestroy
     ***********************************************/
    @Override
    public void onDestroy() {
        super.onDestroy();

        // mService is non-null only if the connection arrived. The download manager's context is
        // cleared before unbinding.
        if (mService != null) {
            LocalObmelioMusicService.MusicDownloadManager manager = mService.getmMusicDownloadManager();
            if (manager != null) {
                manager.setmContext(null);
            }
        }

        // Does nothing if the bind never succeeded.
        doUnbindService();

        if (mUiUtility != null) {
            mUiUtility.onActivityDestroy();
        }
    }

    /***********************************************
     * onPause
     ***********************************************/
    @Override
    protected void onPause() {
        super.onPause();
        if (mUiUtility != null) {
            mUiUtility.onActivityPause();
        }
    }

    /***********************************************
     * onResume
     ***********************************************/
    @Override
    protected void onResume() {
        super.onResume();
        if (mUiUtility != null) {
            mUiUtility.onActivityResume();
        }
        // Runs on every resume, so returning to the screen checks the stored login state again.
        checkAuthInfo();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Serviceと接続できたときに呼び出される
        // 接続したServiceのmBinderを取得
        // Status：Bind状態
        mIsBound = true;
        // The cast requires an in-process service whose onBind returns LocalBinder.
        mBinder = (LocalObmelioMusicService.LocalBinder) service;
        mService = mBinder.getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Serviceとの切断時に呼び出される
    }

    /**
     * フラグメント変更リスナ
     */
    private final IObmelioMusicDownloaderFragmentChange mFragmentChange = new IObmelioMusicDownloaderFragmentChange() {
        @Override
        public void changeFragment(IObmelioMusicDownloaderFragmentChange.FragmentMode mode) {
            // Delegates to the outer method, so fragment changes from the fragments also update
            // mFragment.
            DownloaderActivity.this.changeFragment(mode);
        }

        @Override
        public void startPlayerActivity() {
            Intent intent = mUiUtility.getPlayerActivityClass();
            // CLEAR_TOP brings an existing player activity to the front and removes any activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(PlayerConst.IS_LIST_SELECT, true);

            startActivity(intent);

        }
    };

    /**
     * Confirmation dialog used by doLogout; OK runs the listener given through
     * setPositiveClickListener.
     */
    public static class LogoutConfDialogFragment extends DialogFragment {

        private static final String DIALOG_TAG = "LogoutConfDialogFragment";
        private static final String KEY_TITLE = "title";
        private static final String KEY_MESSAGE = "message";
        private DialogInterface.OnClickListener mListener = null;

        /**
         * Title and message go into the arguments Bundle, where onCreateDialog reads them back.
         */
        public static DialogFragment get(String title, String message) {
            DialogFragment dialogFragment = new LogoutConfDialogFragment();
            Bundle data = new Bundle();
            data.putString(KEY_TITLE, title);
            data.putString(KEY_MESSAGE, message);
            dialogFragment.setArguments(data);
            return dialogFragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Empty defaults apply when no arguments were set.
            String title = "";
            String message = "";
            Bundle data = getArguments();
            if (data != null) {
                title = data.getString(KEY_TITLE);
                message = data.getString(KEY_MESSAGE);
            }
            // The cancel button has no listener, so it only dismisses the dialog.
            return new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, mListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        /**
         * Must be called before the dialog is created, since onCreateDialog reads mListener when
         * it builds the buttons.
         */
        public void setPositiveClickListener(DialogInterface.OnClickListener listener) {
            mListener = listener;
        }
    }

    /**
     * Does nothing when the layout has no toolbar. The title and subtitle styles are applied again
     * on each call.
     */
    protected void setToolbarText(String title, String subTitle) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
            mToolbar.setTitleTextAppearance(this, R.style.AppToolBarTitleStyle);
            mToolbar.setSubtitle(subTitle);
            mToolbar.setSubtitleTextAppearance(this, R.style.AppToolBarSubTitleStyle);
        }
    }

    protected void setLogoutMenuIconVisible(boolean show) {
        if (mToolbar != null) {
            // Finds the logout item in the menu inflated onto the toolbar in onCreate.
            mToolbar.getMenu().findItem(R.id.menu_logout).setVisible(show);
        }
    }
}
