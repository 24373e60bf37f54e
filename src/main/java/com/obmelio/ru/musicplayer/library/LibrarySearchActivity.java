/*
 * Runs the library search screen. onCreate sets up the shared ApplicationUiUtility, places a
 * LibrarySearchFragment in R.id.content_fragment on a fresh start, and binds the player service
 * with this activity as the connection. When an IPlayerService binder arrives, its IPlaylistPlayer
 * is kept and handed to fragments through getPlaylistPlayer. The playback callback and the
 * back-stack listener are attached in onResume and detached in onPause. The background album art
 * is refreshed on resume, on connection and on certain playback callbacks, and a paused download
 * is reported through one reused alert dialog.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.app.IPlaylistPlayerAvailable;
import com.obmelio.ru.musicplayer.app.IStartPlayerActivity;
import com.obmelio.ru.musicplayer.app.MusicPlayerApplication;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import unnamed.nolog;

public class LibrarySearchActivity extends DownloadMusicBaseFragmentActivity
        implements ServiceConnection, IPlaylistPlayerAvailable, IStartPlayerActivity {

    /**
     * Name of the back-stack entry that replaceBaseFragment(false) pops, inclusively; if no entry
     * carries this name, the pop does nothing.
     */
    public final static String ROOT_BACK_STACK_STATE_NAME = "search_root_back_stack_state";
    private static final String TAG = LibrarySearchActivity.class.getSimpleName();

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private Handler mHandler = new Handler();
    /**
     * A single dialog reused for every paused-download notice; it is built lazily in
     * onDownloadTaskPaused and dismissed in onDestroy if still showing.
     */
    private AlertDialog mAlertDialog;
    /**
     * Holds the result of bindToService, so onDestroy unbinds only after a successful bind, and
     * the flag is cleared so the unbind is not repeated.
     */
    private boolean mIsBound = false;
    private boolean mIsActivityCreate = false;
    private ApplicationUiUtility mUiUtility;
    /**
     * Stays null until onServiceConnected receives the player binder, so every caller of
     * getPlaylistPlayer must handle null.
     */
    private IPlaylistPlayer mPlaylistPlayer;
    /**
     * Lets onServiceConnected tell whether onResume has already passed; if it has, that method
     * attaches the callback itself.
     */
    private boolean mIsResumed = false;

    /**
     * Runs after each back-stack change; any fragment in content_fragment other than a
     * TrackListFragment gets an empty action bar title, e.g. after popping back to
     * LibrarySearchFragment.
     */
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (!(getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof TrackListFragment)) {
                setActionBarTitle("");
            }

        }
    };
    /**
     * Status 1 always refreshes the art; status 0 refreshes only when getPlaybackState() returns
     * 1; every other status is ignored.
     */
    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(MusicPlayer mp, int status) {
            if (status == 1) {
                refreshAlbumArt();
            } else if (status == 0) {
                if (mp.getPlaybackState() == 1) {
                    refreshAlbumArt();
                }
            }
        }
    };

    private void refreshAlbumArt(){
        mUiUtility.refreshBgArtWork(R.id.image_view_background);
    }

    /**
     * true replaces the content with a new search fragment and does not add it to the back stack;
     * false pops every entry down to and including ROOT_BACK_STACK_STATE_NAME.
     */
    private void replaceBaseFragment(boolean isroot) {
        if (isroot) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_fragment, new LibrarySearchFragment(), LibrarySearchFragment.class.getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            getSupportFragmentManager().popBackStack(ROOT_BACK_STACK_STATE_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    private void setActionBarTitle(String title) {
        mUiUtility.setActionBarTitle(title);
    }

    @Override
    @NonNull
    public Intent getPlayerActivityIntent() {
        return mUiUtility.getPlayerActivityClass();
    }

    @Nullable
    @Override
    public IPlaylistPlayer getPlaylistPlayer() {
        return mPlaylistPlayer;
    }

    @Override
    public void onBackPressed() {
        // A true result means the back press was used up by closing the drawer, so the activity
        // stays.
        if (mUiUtility.closeDrawerLayout()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setClassName(LibrarySearchActivity.class.getSimpleName());

        setContentView(R.layout.activity_search_list_dap);

        // mUiUtility must be set before anything else runs, since refreshAlbumArt,
        // setActionBarTitle and every lifecycle method call through it.
        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();
        mUiUtility.setMaskViewId(R.id.view_mask);
        mUiUtility.setActionBarIconVisible(true);
        mIsActivityCreate = true;
        ((MusicPlayerApplication) getApplication()).setIsSyncronizedForSearch(false);

        // On recreation the FragmentManager restores the earlier fragment itself, so adding
        // another would put a second search fragment on top.
        if (savedInstanceState == null) {
            replaceBaseFragment(true);
        }

        // This activity is the ServiceConnection, so the binder arrives later in
        // onServiceConnected, not here.
        mIsBound = BindServiceUtil.bindToService(this, this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mIsBound) {
            BindServiceUtil.unbindFromService(this, this);
            mIsBound = false;
        }

        // Dismissing a showing dialog before the window goes away avoids leaking its window.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        mUiUtility.onActivityDestroy();
    }

    /**
     * Three cases: with no dialog yet, one is built; with a hidden dialog, its text is updated;
     * with a dialog already showing, nothing changes, so the new title and message are dropped.
     * The OK listener is empty, and the button only closes the dialog.
     */
    @Override
    public void onDownloadTaskPaused(String title, String message) {
        boolean showDialog = false;
        if (mAlertDialog == null) {
            showDialog = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mAlertDialog = builder.create();
        } else if (!mAlertDialog.isShowing()) {
            showDialog = true;
            mAlertDialog.setTitle(title);
            mAlertDialog.setMessage(message);
        }
        if (showDialog) {
            // show() runs later through the handler, so this method returns before the dialog
            // appears.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAlertDialog.show();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only menu_more has an action, toggling the drawer; any other id just builds a message
        // and calls nolog.log(). The super result is returned in both cases.
        switch (id) {
            case R.id.menu_more:
                mUiUtility.toggleDrawerView();
                break;
            default:
                String str = "menu resource id(" + id + ") is unspported.";
                nolog.log();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
        mUiUtility.onActivityPause();
        // Mirrors onResume, so neither the back-stack listener nor the playback callback fires
        // while the activity is paused.
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        IPlaylistPlayer player = getPlaylistPlayer();
        if (player != null) {
            player.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsResumed = true;
        IPlaylistPlayer player = getPlaylistPlayer();
        // The player may still be null here if the service hasn't connected; onServiceConnected
        // then attaches the callback and refreshes the art.
        refreshAlbumArt();
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
        if (player != null) {
            player.addMusicPlayerCallback(mMusicPlayerCallback);
        }
        mUiUtility.onActivityResume();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The instanceof check already rejects null. Any other binder (the downloader service's,
        // bound by the base class with this same connection) goes to the base class.
        if (service != null && service instanceof IPlayerService) {
            mPlaylistPlayer = ((IPlayerService)service).getPlaylistPlayer();
            mIsBound = true;
            IPlaylistPlayer player = getPlaylistPlayer();
            // When not resumed, attaching is left to the next onResume, which reads the same
            // mPlaylistPlayer.
            if (player != null && mIsResumed) {
                player.addMusicPlayerCallback(mMusicPlayerCallback);
            }
            refreshAlbumArt();
        } else {
            String str = "cannot connect(" + className.toShortString() + ").";
            nolog.log();
            super.onServiceConnected(className, service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // The binding stays in place, so onDestroy still unbinds. mPlaylistPlayer keeps its last reference.
        super.onServiceDisconnected(className);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The application flag was set false in onCreate; if it reads true on a later start, the
        // stack is popped back to the root search state.
        if (((MusicPlayerApplication)getApplication()).getIsSyncronizedForSearch()) {
            replaceBaseFragment(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The creation flag is cleared on the first focus gain after onCreate.
        if (hasFocus) {
            if (mIsActivityCreate) {
                mIsActivityCreate = false;
            }
        }
    }
}
