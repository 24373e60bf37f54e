/*
 * Hosts the downloader screen and switches between a login fragment and a purchase-list fragment
 * depending on stored credentials. It binds to LocalDownloaderService to hear about paused or
 * failed downloads and turns those events into error dialogs. onCreate binds the service and
 * builds the toolbar and shared UI helper. Each onResume re-registers the pause and Wi-Fi
 * listeners and re-runs the credential check, and onPause removes the listeners again. Logout goes
 * through a confirmation dialog whose OK button calls this activity's onClick, which wipes stored
 * credentials and shows the login fragment. Service callbacks and dialogs are posted to mHandler
 * so the fragment work runs on the thread that created the activity.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obmelio.DownloaderService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.downloader.AccountInfoUtility;
import com.obmelio.ru.musicplayer.downloader.IDownloaderFragmentChange;
import com.obmelio.ru.musicplayer.downloader.LocalDownloaderService;
import com.obmelio.ru.musicplayer.downloader.WifiStateObserver;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;

public class DownloaderActivity extends AppCompatActivity
        implements ServiceConnection, DialogInterface.OnClickListener, IDownloaderFragmentChange {

	private static final String TAG	= DownloaderActivity.class.getSimpleName();

    /**
     * changeFragment looks the login fragment up by the literal "LoginFragment" but adds it under
     * this constant. Both must keep the same text, or an existing login fragment is not found and
     * gets replaced again on every call.
     */
    private static final String TAG_LOGIN_FRAGMENT		    = "LoginFragment";
    private static final String TAG_PURCHASELIST_FRAGMENT	= "PurchaseListFragment";

    private ApplicationUiUtility mUiUtility;
    private AccountInfoUtility mAccountInfoUtil;

    /**
     * Last fragment type passed to changeFragment: -1 before any, 0 for login, 1 for the purchase
     * list.
     */
    private int		mFragment	= -1;
	private Toolbar mToolbar;
	private Handler mHandler	= new Handler();

    //サービスとのやりとり
    private LocalDownloaderService.LocalBinder mBinder	= null;
    /**
     * Set from bindService's return value so doUnbindService only unbinds when a bind was actually
     * accepted.
     */
    private boolean			    mIsBound	= false;
	private DownloaderService   mService	= null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 音量の制御を音楽音量にする
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// For a non-Japanese locale the activity closes before binding or inflating anything.
		// onDestroy still runs, and its mIsBound and null checks keep it from touching what was
		// never set up.
		if (!Commons.isJapanese()) {
			finish();
			return ;
		}

        // The binder arrives later in onServiceConnected, which registers the pause listener
        // itself.
        doBindService();

        mAccountInfoUtil = AccountInfoUtility.getAccountInfoUtil(this);

        setContentView(R.layout.activity_v2_downloader);

        // Toolbar
	    mToolbar = (Toolbar) findViewById(R.id.toolbar);
	    mToolbar.setNavigationIcon(R.drawable.hfp17_pio_p_149);
	    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
			    finish();
		    }
	    });
	    mToolbar.inflateMenu(R.menu.activity_v2_downloader);
	    mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
			    switch (item.getItemId()) {
				    case R.id.menu_more: {
					    if (mUiUtility != null) {
						    mUiUtility.toggleDrawerView();
					    }
					    break;
				    }
				    // The drawer is closed first so it is not left open behind the logout
				    // confirmation.
				    case R.id.menu_logout: {
					    mUiUtility.closeDrawerLayout();
					    doLogout();
					    break;
				    }
			    }
			    return true;
		    }
	    });

        // 各UIパーツに対して共通の処理のみを行うユーティリティクラスのセットアップ
        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();
	}

    @Override
	protected void onResume() {
        super.onResume();

        // ApplicationUiUtilityオブジェクトの更新
        if (mUiUtility != null) {
            mUiUtility.onActivityResume();
        }

        // On the first resume the binder may not have arrived yet; on later resumes this adds back
        // the listener that onPause removed.
        if (mBinder != null) {
            mBinder.registerDownloadPausedListener(mListener);
        }

        WifiStateObserver.registerWifiStateChangedListener(listener);

	    // Runs on every resume, so credentials cleared while the activity was in the background
	    // send the user back to login.
	    checkAuthInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();

        if (mUiUtility != null) {
            mUiUtility.onActivityPause();
        }

		if(mBinder != null){
			mBinder.unregisterDownloadPausedListener(mListener);
		}
		WifiStateObserver.removeWifiStateChangedListener(listener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		doUnbindService();

        if (mUiUtility != null) {
            mUiUtility.onActivityDestroy();
        }
	}


    private String getUserIdFromCash() {
        return mAccountInfoUtil.getCachedUserId();
    }

    private String getPasswordFromCash() {
        return mAccountInfoUtil.getCachedPassword();
    }

    /**
     * Only a saved id that equals "" wipes the preferences; a null id fails equals("") and is
     * returned without clearing anything.
     */
    private String getUserId_2() {
        String userId = mAccountInfoUtil.getSavedUserId();
        if ("".equals(userId)) {
            mAccountInfoUtil.removePreferences();
        }
        return userId;
    }
    private String getPassword() {
        String password = mAccountInfoUtil.getSavedPassword();
        if ("".equals(password)) {
            mAccountInfoUtil.removePreferences();
        }
        return password;
    }

    /**
     * 認証の管理
     * キャッシュ 無いとき　 自動ログイン falseのとき ログインフラグメントを表示
     * キャッシュ 無いとき　 自動ログイン trueのとき ログインフラグメントを表示しない
     * キャッシュ ある時には ログインフラグメントを表示しない
     */
    private void checkAuthInfo() {
        // The cache is checked first, then saved credentials only if auto-login is on. Example: a
        // cached id and password with mFragment at -1 switch to the purchase list. With mFragment
        // already 0, neither branch switches, and the final check is skipped too, so an open login
        // screen is never replaced from here.
        String userIdCach = getUserIdFromCash();
        String passwordCach = getPasswordFromCash();

        // 一度ログインに成功している
        if (!TextUtils.isEmpty(userIdCach) && !TextUtils.isEmpty(passwordCach) && mFragment != 0) {
            changeFragment(1);
            return;
        } else {
            // Reading the saved values can itself clear the stored preferences when either one is
            // empty.
            if (SettingManager.getSharedManager().getDownloadAutoLogin()) {

                String userId = getUserId_2();
                String password = getPassword();
                if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)  && mFragment != 0) {
                    changeFragment(1);
                    return;
                }
            }
        }

        // Reaching this point means no usable credentials were found, or login is already showing.
        // The check stops an existing login fragment from being replaced.
        if (mFragment != 0) {
            changeFragment(0);
        }
    }

    /**
     * フラグメントの切り替え
     */
    @Override
    public void changeFragment(int fragmentType) {

        // Each type replaces the content only when its fragment is not already in the manager.
        // Otherwise an empty transaction is still committed and mFragment is still updated, and a
        // type other than 0 or 1 changes only mFragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transation = fragmentManager.beginTransaction();
        Fragment loginFragment = fragmentManager.findFragmentByTag("LoginFragment");
        Fragment purchaseListFragment = fragmentManager.findFragmentByTag(TAG_PURCHASELIST_FRAGMENT);

        if (fragmentType == 0) {
            if (loginFragment == null) {
                transation.replace(R.id.content_fragment, new LoginFragment(), TAG_LOGIN_FRAGMENT);
            }

        } else if (fragmentType == 1) {
            if (purchaseListFragment == null) {
                PurchaseListFragment fragment = new PurchaseListFragment();
                // The user name is passed only when a login fragment is found in the manager.
                // Opening from cached credentials with no login fragment present gives the
                // purchase list no arguments.
                if (loginFragment instanceof LoginFragment) {
                    String name = ((LoginFragment) loginFragment).getUserName();

                    Bundle args = new Bundle();
                    //ログインのユーザー名を設定
                    args.putString("PurchaseListFagment.PARAM_USER_NAME_KEY", name);
                    fragment.setArguments(args);
                }

                transation.replace(R.id.content_fragment, fragment, TAG_PURCHASELIST_FRAGMENT);
            }
        }

        // commitAllowingStateLoss lets this run from handler callbacks after the state may have
        // been saved; such a change can be lost if the activity is then recreated.
        transation.commitAllowingStateLoss();
        mFragment = fragmentType;
    }

    private void backToLoginFragment() {
        AccountInfoUtility infoUtil  = AccountInfoUtility.getAccountInfoUtil(DownloaderActivity.this);
        // Both the cached and the saved credentials are cleared, so the next checkAuthInfo cannot
        // jump straight back to the purchase list.
        infoUtil.clearCachedAccountInfo();
        infoUtil.removePreferences();

        changeFragment(0);
    }

    private void hideInputFormWindow() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(DownloaderActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void setToolbarText(String text, String subText) {
	    if (mToolbar != null) {
		    mToolbar.setTitle(text);
		    mToolbar.setTitleTextAppearance(this, R.style.AppToolBarTitleStyle);
		    mToolbar.setSubtitle(subText);
		    mToolbar.setSubtitleTextAppearance(this, R.style.AppToolBarSubTitleStyle);
	    }
    }

	protected void setLogoutMenuIconVisible(boolean visible) {
		if (mToolbar != null) {
			Menu menu = mToolbar.getMenu();
			MenuItem logout = menu.findItem(R.id.menu_logout);
			logout.setVisible(visible);
		}

	}
	
	private void doBindService() {
		// BIND_AUTO_CREATE starts the service if needed. mIsBound becomes true once the bind
		// request is accepted.
		mIsBound = bindService(new Intent(this, LocalDownloaderService.class), this, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		
		if (mIsBound) {
			// Detach existing connection.
			unbindService(this);
			mIsBound = false;
		}
	}

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set here as well as in doBindService, so unbinding in onDestroy also covers a connection
        // made this way.
        mIsBound = true;
        mBinder = (LocalDownloaderService.LocalBinder) service;
        // This covers the case where the binder arrives after onResume has already run.
        mBinder.registerDownloadPausedListener(mListener);
        mService = mBinder.getService();

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mBinder != null) {
            mBinder.unregisterDownloadPausedListener(mListener);
        }
    }

	@Override
	public void onBackPressed() {
		// drawerが開いていれば閉じる
		if (mUiUtility.closeDrawerLayout()) {
			return;
		}

		super.onBackPressed();
	}

	/**
	 * Unlike the two download dialogs, this one takes its OK listener from the hosting activity,
	 * which here is DownloaderActivity itself. Its onClick then performs the logout.
	 */
	public static class LogoutConfDialogFragment extends DialogFragment {

		private static final String DIALOG_TAG = LogoutConfDialogFragment.class.getSimpleName();

		public static DialogFragment get(int titleMessageId, int messageId) {

			DialogFragment fragment = new LogoutConfDialogFragment();

			Bundle bundle = new Bundle();

			bundle.putInt("title",   titleMessageId);
			bundle.putInt("message", messageId);

			fragment.setArguments(bundle);

			return fragment;
		}

		private DialogInterface.OnClickListener mListener = null;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			if (activity instanceof DialogInterface.OnClickListener) {
				mListener = (DialogInterface.OnClickListener) activity;
			}
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			String title = "";
			String message = "";

			Bundle bundle = getArguments();
			if (bundle != null) {
				int titleResId = bundle.getInt("title");
				int messageResId = bundle.getInt("message");
				title = getString(titleResId);
				message = getString(messageResId);
			}

			return new AlertDialog.Builder(getContext())
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, mListener)
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This handler serves only the logout confirmation; OK clears the account and returns to
		// login.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			backToLoginFragment();
		}
	}

    @Override
    public void startPlayerActivity() {
        Intent intent = mUiUtility.getPlayerActivityClass();
        // With FLAG_ACTIVITY_CLEAR_TOP, a player activity already in the task is brought forward
        // and the activities above it are finished, instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PlayerConst.IS_LIST_SELECT, true);
        startActivity(intent);
    }

    private void doLogout() {
	    final DialogFragment dialog = LogoutConfDialogFragment.get(
                R.string.ONKTitleSignOut,
                R.string.ONKMessageConfirmSignOut);
	    // The transaction is posted rather than run directly, so the dialog is added after the
	    // current menu click callback returns.
	    mHandler.post(new Runnable() {

		    @Override
		    public void run() {
			    FragmentManager manager = getSupportFragmentManager();
			    if (manager != null) {
				    manager.beginTransaction()
						    .add(dialog, LogoutConfDialogFragment.DIALOG_TAG)
						    .commitAllowingStateLoss();
			    }
		    }
	    });
    }

    private WifiStateObserver.OnWifiStateChangedListener listener = new WifiStateObserver.OnWifiStateChangedListener() {
        @Override
        public void onWifiStateChanged() {
        }
    };

    /**
     * Both callbacks only choose resource ids and then post to mHandler, leaving all UI work to
     * onDownloadTaskPaused on the handler's thread.
     */
    private LocalDownloaderService.DownloadPausedListener mListener = new LocalDownloaderService.DownloadPausedListener() {

        @Override
        public void onDownloadPauseListener(boolean disableOverCellularDownload) {
            final int titleResId = R.string.ONKTitleDownloadError;
            // true selects the Wi-Fi-only message and false the general network error; both use
            // the download error title.
            final int messageResId = disableOverCellularDownload ?
                    R.string.ONKMessageDownloadOverWifiOnlyError:
                    R.string.ONKMessageDownloadNetworkError;
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    onDownloadTaskPaused(titleResId, messageResId);
                }
            });

        }

        @Override
        public void onDownloadTaskFailed(int cause) {
            // A cause of 0 shows nothing. Any other value not listed below falls to default.
            // Example: a cause of -1 gives ONKTitleConnectionError with
            // ONKMessageCanNotConnectServer. Every branch overwrites the initial title.
            if (cause == 0) {
                return;
            }
            int ttResId = R.string.ONKTitleDownloadError;
            int msResId;
            switch (cause) {
                default:
                {
                    ttResId = R.string.ONKTitleConnectionError;
                    msResId = R.string.ONKMessageCanNotConnectServer;
                    break;
                }
                // サーバー高負荷
                case -10005:
                {
                    ttResId = R.string.ONKTitleDownloadError;
                    msResId = R.string.ONKMessageServerLoad;
                    break;
                }
                // メンテナンス中
                case -10006:
                {
                    ttResId = R.string.ONKTitleConnectionError;
                    msResId = R.string.ONKMessageMaintenance;
                    break;
                }
                // 認証エラー
                case -10000:
                {
                    // The handler runs posts in order, so the return to login is queued before the
                    // error dialog post below. The login fragment is therefore requested first.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            backToLoginFragment();
                        }
                    });
                    ttResId = R.string.ONKTitleAuthError;
                    msResId = R.string.ONKMessageAuthError;
                    break;
                }
                // ダウンロード回数超過
                case -10001:
                {
                    ttResId = R.string.ONKTitleDownloadError;
                    msResId = R.string.ONKMessageDownloadCountLimit;
                    break;
                }
            }

            // Final copies are needed because the anonymous Runnable can only capture effectively
            // final locals.
            final int titleResId = ttResId;
            final int messageResId = msResId;
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    onDownloadTaskPaused(titleResId, messageResId);
                }
            });
        }
    };

    private void onDownloadTaskPaused(final int titleResId, final int messageResId) {
        // When NotifyErrorDialogFragment reports a dialog already showing, the new error is
        // dropped rather than queued.
        boolean isShowing = NotifyErrorDialogFragment.isShowing();

        if (!isShowing) {
            final DialogFragment dialog = NotifyErrorDialogFragment.get(titleResId, messageResId);
            // The dialog is built at once, but it is added in a later handler turn so the
            // transaction happens outside the current callback.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    FragmentManager manager = getSupportFragmentManager();
                    if (manager != null) {
                        manager.beginTransaction()
                                .add(dialog, "ErrorNotifyDialogFragment")
                                .commitAllowingStateLoss();
                    }
                }
            });

        }
    }

}
