/*
 * Hosts the full-screen player screen, which swaps three fragments (player, queue list, lyrics)
 * inside the R.id.fragment container and keeps album art, action bar icon and USB dialogs in step
 * with a bound playback service. onCreate starts an asynchronous bind. Once connected,
 * onServiceBind stores the IPlaylistPlayer and runs the same refresh that onResume runs, because
 * the first onResume usually comes before the binder exists. The static PLAYER_FRAGMENT_STATE
 * records which fragment is on screen: the back-stack listener and changeQueueListFragment write
 * it, and restoreFragment reads it to rebuild the view after the activity is recreated. Listeners
 * are registered and removed in pairs across lifecycle callbacks: the music callback and
 * preference listener in resume/pause, the USB listener in start/stop.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.analytics.AbsAppAnalytics;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.DownloadMusicBaseFragmentActivity;
import com.obmelio.ru.musicplayer.app.MediaRouterDialogFragment;
import com.obmelio.ru.musicplayer.app.UsbDeviceOpenErrorDialogFragment;
import com.obmelio.ru.musicplayer.app.UsbHostInitializeDialogFragment;
import com.obmelio.ru.musicplayer.equalizer.dap.obmelio.EqualizerActivity;
import com.obmelio.ru.musicplayer.player.PlayerConst;
import com.obmelio.ru.musicplayer.player.dap.obmelio.QueueListFragment;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

import java.util.List;
import java.util.Timer;

import unnamed.nolog;

public class PlayerArtWorkHfPlayerActivity extends DownloadMusicBaseFragmentActivity implements
        QueueListFragment.IPlayerActivity {
    /**
     * Only onCreate changes this state here, moving it from UNDEFINED to PLAYER; it is exposed
     * through static accessors for other classes.
     */
    public static enum ArtWorkPlayerFragmentState {
        UNDEFINED,
        PLAYER,
        INFO,
        LYRICS,
        LYRICS_FROM_INFO,
    }
    /**
     * Names the fragment currently shown in the container; STATE_UNDEFINED and STATE_PLAYER both
     * restore the player fragment.
     */
    public static enum PlayerFragmentState {
        STATE_UNDEFINED,
        STATE_PLAYER,
        STATE_LYRICS,
        STATE_QUEUE,
    }
    private static final String TAG = "PlayerArtWorkHfActivity";
    public static final String TAG_PLAYER_FRAGMENT = "PlayerArtWorkHFplayerFragment";
    public static final String TAG_QUEUELIST_FRAGMENT = "QueueListFragment";
    public static final String TAG_LYRICS_FRAGMENT = "LyricsFragment";
    public static final String TAG_PLAYER_INFO_FRAGMENT = "PlayerArtWorkInfoFragment";
    public static final String TAG_PLAYER_LYRICS_FRAGMENT = "PlayerArtWorkLyricsFragment";
    private static final String USB_HOST_INIT_DIALOG_FRAGMENT_TAG = "progress";

    /**
     * Both states are static, so they outlive a single activity instance and are still set when
     * the activity is recreated in the same process.
     */
    private static ArtWorkPlayerFragmentState ARTWORK_PLAYER_FRAGMENT_STATE
        = ArtWorkPlayerFragmentState.UNDEFINED;
    /**
     * Read by restoreFragment to decide which fragment to show after recreation, so it must be
     * updated on every fragment switch.
     */
    private static PlayerFragmentState PLAYER_FRAGMENT_STATE
        = PlayerFragmentState.STATE_UNDEFINED;

    /**
     * The USB-initialising dialog currently added, or null when none is; showDeviceInitDialog adds
     * a dialog only while this is null, so at most one is tracked at a time.
     */
    DialogFragment mDialogFragment = null;
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper; USB
     * listener events and the download dialog are pushed through it to touch UI there.
     */
    private Handler mHandler = new Handler();
    private android.widget.ImageView m_imgview_current_album_art;
    private boolean mIsUsbDeviceOpenError = false;
    /**
     * Set from the launching intent or saved state; when true, the next refresh with a bound
     * player starts playback once and then clears it.
     */
    private boolean mIsListSelect = false;
    private ApplicationUiUtility mUiUtility;
    private AlertDialog mAlertDialog;
    private Timer mTimer;

    /**
     * True from a successful bindToService call until onDestroy unbinds, which guards against
     * unbinding twice.
     */
    private boolean mIsBound = false;
    private IPlaylistPlayer mBinder;
    /**
     * Binding is asynchronous, so every use of mBinder elsewhere checks it for null until this
     * callback has run.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a service binder implementing IPlayerService is accepted; anything else leaves
            // mBinder null and the activity stays unbound.
            if (service != null && service instanceof IPlayerService) {
                mBinder = ((IPlayerService) service).getPlaylistPlayer();
                mIsBound = true;
                onServiceBind();
            } else {
                String message = "cannot connect(" + name.toShortString() + ").";
                nolog.log();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Returns true, so any view it is attached to consumes every touch event and nothing under it
     * receives them.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return true;
        }
    };

    /**
     * Shows the initialising dialog while the USB host sets up a device and dismisses it when
     * setup ends.
     */
    private final UsbHost.UsbHostListener mUsbHostListener = new UsbHost.UsbHostListener() {
        @Override
        public void onBeginInitializingDevice(final UsbHost host) {
            // The work is posted to the main thread, and state loss is allowed because the event
            // can arrive after the activity's state has been saved.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDeviceInitDialog(true);
                }
            });
        }

        @Override
        public void onEndInitializingDevice(final UsbHost host) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDeviceInitDialog(true);
                }
            });
        }
    };
    /**
     * Runs after each back-stack change and brings the action bar and PLAYER_FRAGMENT_STATE in
     * line with whichever fragment is now visible.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener
        = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // getShowFragment returns the first non-hidden fragment, so when two fragments are
            // visible the result depends on the manager's list order.
            Fragment fragment = getShowFragment();
            PlayerFragmentState playerFragmentState = getPlayerFragmentState();
            if (fragment instanceof PlayerArtWorkHfPlayerFragment) {
                showActionBar(true);
                if (playerFragmentState != PlayerFragmentState.STATE_PLAYER) {
                    setPlayerFragmentState(PlayerFragmentState.STATE_PLAYER);
                }
            } else if (fragment instanceof QueueListFragment) {
                showActionBar(true);
                if (playerFragmentState != PlayerFragmentState.STATE_QUEUE) {
                    setPlayerFragmentState(PlayerFragmentState.STATE_QUEUE);
                }
            } else if (fragment instanceof LyricsFragment) {
                showActionBar(true);
                if (playerFragmentState != PlayerFragmentState.STATE_LYRICS) {
                    setPlayerFragmentState(PlayerFragmentState.STATE_LYRICS);
                }
            } else {
                // No visible fragment, or an unrecognised one, hides the action bar.
                showActionBar(false);
            }
        }
    };
    /**
     * The back icon in the action bar first unwinds one fragment; only when nothing can be popped
     * does it close the activity, using the slide-down exit animation.
     */
    private View.OnClickListener mBackIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // popBackStackImmediate returns false on an empty back stack, which is the signal to
            // finish.
            if (!getSupportFragmentManager().popBackStackImmediate()) {
                finish();
                overridePendingTransition(0, R.anim.slide_bottom_and_fade_out_exit);
            }
        }
    };

    /**
     * Chooses what to do from the notification type. Type 6 shows the USB open-error dialog, types
     * 1 and 2 reload the album art, and type 3 reloads it only while bound. Any other type is
     * ignored.
     */
    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(MusicPlayer musicPlayer, int notificationType) {
            String message = "PlayerArtWorkHfPlayerActivity notificationType = "
                    + notificationType;
            nolog.log();

            if (notificationType == 6) {
                // True allows state loss, so the dialog commit does not throw if the callback
                // arrives after onSaveInstanceState.
                onUsbDeviceOpenError(true);
            } else if (notificationType == 1
                    || notificationType == 2) {
                refreshAlbumArtImage(true);
            } else if (notificationType == 3) {
                if (mBinder == null) {
                    return;
                }
                refreshAlbumArtImage(false);
            }
        }
    };
    /**
     * Registered only between onResume and onPause. It reacts to one preference key and repaints
     * the album art mask over the player fragment.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener m_sharedPreferenceChangeListener
        = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null) {
                return;
            }

            // The key is compared case-insensitively against the string resource; a null key,
            // which some platform versions send when preferences are cleared, is ignored above.
            if (key.equalsIgnoreCase(getString(R.string.key_setting_is_show_jacket_picture_v2))) {
                mainArtworkMaskViewUpdate();
            }
        }
    };

    /**
     * Adds the fragment on top of the container instead of replacing anything, and hides the
     * player fragment, so back restores the player with its state intact.
     */
    private void changeFragment(Fragment nextFragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment, nextFragment, tag);
        // Putting the transaction on the back stack is what lets the back key and back icon undo
        // it and trigger mBackStackChangedListener.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setCustomAnimations(
                R.anim.fade_in_fast, R.anim.fade_out_fast,
                R.anim.fade_in_fast, R.anim.fade_out_fast);
        fragmentTransaction.show(nextFragment);

        Fragment fragment = fragmentManager.findFragmentByTag(TAG_PLAYER_FRAGMENT);
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
        fragmentTransaction.commit();
    }

    /**
     * Toggles the queue list. If it is visible, popping the back stack removes it and the
     * back-stack listener resets the state; otherwise it is pushed and the state is set to
     * STATE_QUEUE at once.
     */
    private void changeQueueListFragment() {
        if (isQueueListVisible()) {
            getSupportFragmentManager().popBackStack();
        } else {
            changeFragment(new QueueListFragment(), TAG_QUEUELIST_FRAGMENT);
            setPlayerFragmentState(PlayerFragmentState.STATE_QUEUE);
        }
    }

    public void changeAlbumArtScrollEnable(boolean enable) {

    }

    @Override
    public void changeJacketPiscureMaskColor(int newColor) {
        mUiUtility.setJacketPictureOnMaskColor(newColor);
        mUiUtility.changeJacketPictureMaskColor();
    }

    /**
     * Volume keys go to the player fragment first, but only while it exists and is not hidden; if
     * it does not consume the key, normal handling (such as the system volume) applies.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Fragment playerArtWorkHFplayerFragment
                    = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_FRAGMENT);
                if (playerArtWorkHFplayerFragment instanceof PlayerArtWorkHfPlayerFragment
                        && !playerArtWorkHFplayerFragment.isHidden()) {
                    if (((PlayerArtWorkHfPlayerFragment) playerArtWorkHFplayerFragment)
                            .dispatchKeyEventPlayer(event)) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uses the framework FragmentManager, not the support one, because
     * UsbHostInitializeDialogFragment is an android.app.DialogFragment.
     */
    private void dismissDeviceInitDialog(boolean allowingStateLoss) {
        final android.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            nolog.log();
            return;
        }

        if (mDialogFragment != null) {
            // Allowing state loss avoids an exception after the state is saved. The strict path
            // runs pending transactions so the dialog is gone before this method returns.
            if (allowingStateLoss) {
                mDialogFragment.dismissAllowingStateLoss();
            } else {
                mDialogFragment.dismiss();
                fragmentManager.executePendingTransactions();
            }
            // Clearing the reference lets the next showDeviceInitDialog create a fresh dialog.
            mDialogFragment = null;
        }
    }

    /**
     * Returns null until the service is bound; otherwise it asks the album art cache for the
     * current item's art, limited to maxWidthOrHeight.
     */
    public Drawable getCurrentAlbumArt(View view, int maxWidthOrHeight) {
        if (mBinder == null) {
            return null;
        }
        MediaItem mediaItem = mBinder.getCurrentItem();

        return AlbumArtCacheManager.getAlbumArtDrawable(this, mediaItem, maxWidthOrHeight, null);
    }

    public static ArtWorkPlayerFragmentState getArtworkPlayerFragmentState() {
        return ARTWORK_PLAYER_FRAGMENT_STATE;
    }

    public static PlayerFragmentState getPlayerFragmentState() {
        return PLAYER_FRAGMENT_STATE;
    }

    /**
     * Returns null when every fragment is hidden or none is added.
     */
    private Fragment getShowFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        List<Fragment> fragments = fragmentManager.getFragments();
        // Entries can be null in the manager's list after fragments are removed, so they are
        // skipped.
        for (Fragment fragment : fragments) {
            if (fragment != null && !fragment.isHidden()) {
                return fragment;
            }
        }

        return null;
    }

    /**
     * Visible means the fragment is added under its tag and not hidden; a missing fragment counts
     * as not visible.
     */
    private boolean isLyricsExtVisible() {
        Fragment lyrics = getSupportFragmentManager().findFragmentByTag(TAG_LYRICS_FRAGMENT);

        return lyrics != null && !lyrics.isHidden();
    }

    private boolean isQueueListVisible() {
        Fragment queue = getSupportFragmentManager().findFragmentByTag(TAG_QUEUELIST_FRAGMENT);

        return queue != null && !queue.isHidden();
    }

    /**
     * Does nothing if the player fragment is absent or is not a PlayerArtWorkHfPlayerFragment.
     */
    private void mainArtworkMaskViewUpdate() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PLAYER_FRAGMENT);
        if (fragment != null && fragment instanceof PlayerArtWorkHfPlayerFragment) {
            ((PlayerArtWorkHfPlayerFragment) fragment).refreshAlbumArtMask();
        }
    }

    /**
     * Runs once the binder arrives. It restores USB dialog state and registers the USB listener,
     * which onStart could not do while unbound, then performs the resume refresh.
     */
    private void onServiceBind() {
        if (mBinder == null) {
            return;
        }
        // USB state 3 only sets a flag here; refreshOnResume shows the error dialog from it and
        // then clears it.
        if (mBinder.getUsbState() == 3) {
            mIsUsbDeviceOpenError = true;
        }
        final int usbHostState = mBinder.getUsbState();
        final boolean usbRequestedPermission = mBinder.isRequestedPermission();
        // The initialising dialog is shown only for USB state 1 with a permission request pending;
        // any other combination dismisses a leftover dialog.
        if (usbHostState == 1 && usbRequestedPermission) {
            showDeviceInitDialog(true);
        } else {
            dismissDeviceInitDialog(true);
        }

        mBinder.registerUsbHostListener(mUsbHostListener);
        refreshOnResume(true);
    }

    /**
     * Ensures exactly one open-error dialog. It closes the media-router dialog and any previous
     * error dialog before adding a new instance under the class-name tag.
     */
    private void onUsbDeviceOpenError(boolean allowingStateLoss) {

        final android.app.FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            nolog.log();
            return;
        }

        // すべての表示されたダイアログを削除
        MediaRouterDialogFragment mediaRouterDialogFragment = (MediaRouterDialogFragment)
                fragmentManager.findFragmentByTag(MediaRouterDialogFragment.class.getName());
        if (mediaRouterDialogFragment != null) {
            if (allowingStateLoss) {
                mediaRouterDialogFragment.dismissAllowingStateLoss();
            } else {
                mediaRouterDialogFragment.dismiss();
                fragmentManager.executePendingTransactions();
            }
        }

        UsbDeviceOpenErrorDialogFragment usbDeviceOpenErrorDialogFragment
                = (UsbDeviceOpenErrorDialogFragment) fragmentManager.findFragmentByTag(
                        UsbDeviceOpenErrorDialogFragment.class.getName());
        if (usbDeviceOpenErrorDialogFragment != null) {
            if (allowingStateLoss) {
                usbDeviceOpenErrorDialogFragment.dismissAllowingStateLoss();
            } else {
                usbDeviceOpenErrorDialogFragment.dismiss();
                fragmentManager.executePendingTransactions();
            }
        }

        // USBデバイスのオープンに失敗したことを通知するダイアログを表示
        usbDeviceOpenErrorDialogFragment = UsbDeviceOpenErrorDialogFragment.newInstance();

        String tag = UsbDeviceOpenErrorDialogFragment.class.getName();

        if (allowingStateLoss) {
            fragmentManager.beginTransaction()
                    .add(usbDeviceOpenErrorDialogFragment, tag)
                    .commitAllowingStateLoss();
        } else {
            usbDeviceOpenErrorDialogFragment.show(fragmentManager, tag);
            fragmentManager.executePendingTransactions();
        }
        // Not cancelable, so the back key or a touch outside the dialog does not dismiss it.
        usbDeviceOpenErrorDialogFragment.setCancelable(false);
    }

    /**
     * Reloads the current item's art into the image view and then refreshes the action bar icon.
     * It returns early when unbound.
     */
    private void refreshAlbumArtImage(boolean isPlaystart) {
        if (mBinder == null) {
            return;
        }
        MediaItem mediaItem = mBinder.getCurrentItem();

        int m_imgview_current_albumart_width_height = 3;
        // Synchronises on the activity, so concurrent refreshes replace the drawable one at a
        // time.
        synchronized (this) {
            Drawable albumart = AlbumArtCacheManager.getAlbumArtDrawable(getApplicationContext(),
                    mediaItem, m_imgview_current_albumart_width_height, null);
            m_imgview_current_album_art.setImageDrawable(albumart);
            setActionBarIcon();
        }
    }

    /**
     * Shared by onResume (strict commits) and onServiceBind (state loss allowed). It re-registers
     * the player callback, applies one-shot flags, and repaints the art and its mask.
     */
    private void refreshOnResume(boolean allowingStateLoss) {
        if (mBinder == null) {
            return;
        }
        registerMusicPlayerCallback();

        // The flag is cleared before play() so a later resume does not restart playback.
        if (mIsListSelect) {
            mIsListSelect = false;
            mBinder.play();
        }

        // Consumes the error flag set in onServiceBind, so the dialog is shown once per detection.
        if (mIsUsbDeviceOpenError) {
            mIsUsbDeviceOpenError = false;
            onUsbDeviceOpenError(allowingStateLoss);
        }

        refreshAlbumArtImage(false);
        mainArtworkMaskViewUpdate();
    }

    private void registerMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.addMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * Used after recreation. It hides every restored fragment, then shows, or adds if it is
     * missing, only the one PLAYER_FRAGMENT_STATE names. Example: with STATE_LYRICS and no lyrics
     * fragment, player and queue stay hidden and a new LyricsFragment is added.
     */
    private void restoreFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tr = fm.beginTransaction();

        List<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                tr.hide(fragment);
            }
        }

        Fragment queue = fm.findFragmentByTag(TAG_QUEUELIST_FRAGMENT);
        Fragment player = fm.findFragmentByTag(TAG_PLAYER_FRAGMENT);
        Fragment lyrics = fm.findFragmentByTag(TAG_LYRICS_FRAGMENT);

        PlayerFragmentState playerFragmentState = getPlayerFragmentState();
        switch (playerFragmentState) {
            case STATE_QUEUE:
                if (queue != null) {
                    tr.show(queue);
                } else {
                    tr.add(R.id.fragment, new QueueListFragment(), TAG_QUEUELIST_FRAGMENT);
                }
                break;
            case STATE_LYRICS:
                if (lyrics != null) {
                    tr.show(lyrics);
                } else {
                    tr.add(R.id.fragment, new LyricsFragment(), TAG_LYRICS_FRAGMENT);
                }
                break;
            // STATE_PLAYER and STATE_UNDEFINED both land here, so the player is the fallback view.
            default:
                if (player != null) {
                    tr.show(player);
                } else {
                    tr.add(R.id.fragment, new PlayerArtWorkHfPlayerFragment(), TAG_PLAYER_FRAGMENT);
                }
                break;
        }
        tr.commit();
    }

    /**
     * Writes shared static state; every instance of this activity sees the change.
     */
    public static void setPlayerFragmentState(PlayerFragmentState newPlayerFragmentState) {
        PLAYER_FRAGMENT_STATE = newPlayerFragmentState;
    }

    public static void setArtworkPlayerFragmentState(ArtWorkPlayerFragmentState artWorkPlayerFragmentState) {
        ARTWORK_PLAYER_FRAGMENT_STATE = artWorkPlayerFragmentState;
    }

    /**
     * Non-bitmap drawables and null are returned unchanged. Bitmaps are rescaled to exactly
     * newWidth by newHeight, so the aspect ratio is not kept.
     */
    public Drawable scaleImage(Drawable image, int newWidth, int newHeight) {
        if (image == null || !(image instanceof BitmapDrawable)) {
            return image;
        }

        // Passing false disables filtering, so scaling is nearest-neighbour and faster but
        // blockier.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) image).getBitmap(), newWidth, newHeight, false);
        return new BitmapDrawable(getResources(), scaledBitmap);
    }

    /**
     * Picks the back icon from what is visible. The queue list gets the back arrow, lyrics gets
     * the close button, and anything else gets the down arrow.
     */
    @Override
    public void setActionBarIcon() {
        Drawable actionBarBackIcon;
        // The queue is checked first, so it wins if both queue and lyrics are visible.
        if (isQueueListVisible()) {
            actionBarBackIcon =
                    getResources().getDrawable(R.drawable.action_bar_back_icon_image);
        } else if (isLyricsExtVisible()) {
            actionBarBackIcon =
                    getResources().getDrawable(R.drawable.selector_btn_close_hfplayer);
        } else {
            actionBarBackIcon =
                    getResources().getDrawable(R.drawable.selector_btn_down_hfplayer);
        }

        mUiUtility.setActionBarIcon(actionBarBackIcon);
    }

    /**
     * Both managers must exist and the support manager must not be destroyed. Adding a dialog to a
     * dying activity would fail, so those cases only log and return.
     */
    private void showDeviceInitDialog(boolean allowingStateLoss) {
        final android.app.FragmentManager fragmentManager = getFragmentManager();
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (fragmentManager == null || supportFragmentManager == null) {
            nolog.log();
            return;
        }
        if (supportFragmentManager.isDestroyed()) {
            nolog.log();
            return;
        }
        // Skips creation when a dialog is already tracked, so repeated begin events from the USB
        // listener do not stack dialogs.
        if (mDialogFragment == null) {
            DialogFragment dialogFragment = UsbHostInitializeDialogFragment.newInstance();
            if (allowingStateLoss) {
                fragmentManager.beginTransaction()
                        .add(dialogFragment, USB_HOST_INIT_DIALOG_FRAGMENT_TAG)
                        .commitAllowingStateLoss();
            } else {
                dialogFragment.show(fragmentManager, USB_HOST_INIT_DIALOG_FRAGMENT_TAG);
                fragmentManager.executePendingTransactions();
            }
            mDialogFragment = dialogFragment;
        }
    }

    /**
     * getActionBar is used without a null check, so the activity theme must provide an action bar.
     */
    public void showActionBar(boolean isVisible) {
        if (isVisible) {
            getActionBar().show();
        } else {
            getActionBar().hide();
        }
    }

    private void unregisterMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * Back first closes the navigation drawer if it is open; only when closeDrawerLayout reports
     * nothing closed does normal back handling run, with the slide-down exit.
     */
    @Override
    public void onBackPressed() {
        if ((mUiUtility.closeDrawerLayout())) {
        } else {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.slide_bottom_and_fade_out_exit);
        }
    }

    /**
     * Order matters here. The bind starts first, the UI utility needs the content view and mask
     * colours before use, and the back-stack listener is attached before any fragment transaction
     * so later pops are tracked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns whether the bind request was accepted; mBinder itself arrives later in
        // mConnection.
        mIsBound = BindServiceUtil.bindToService(this, mConnection);
        setClassName("MusicPlayerActivity");

        this.setContentView(R.layout.activity_player_art_work_hfplayer);

        mUiUtility = ApplicationUiUtility.getInstance(this);
        mUiUtility.onActivityCreated();

        mUiUtility.setJacketPictureOnMaskColor(
                getResources().getColor(R.color.layout_color_001_alpha_49));
        mUiUtility.setJacketPictureOffMaskColor(
                getResources().getColor(R.color.layout_color_001_alpha_72));
        mUiUtility.setMaskViewId(R.id.view_mask);

        Drawable actionBarBackIcon =
                getResources().getDrawable(R.drawable.selector_btn_down_hfplayer);
        mUiUtility.setActionBarIcon(actionBarBackIcon, mBackIconClickListener);

        m_imgview_current_album_art = (android.widget.ImageView) findViewById(R.id.image_view_current_album_art);
        // The screen is locked to portrait, so rotation does not recreate the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(mBackStackChangedListener);

        // On a fresh launch the player fragment is added and the list-select flag comes from the
        // intent. On recreation the flag comes from the saved bundle and the fragments the system
        // restored are re-shown by restoreFragment.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment, new PlayerArtWorkHfPlayerFragment(), TAG_PLAYER_FRAGMENT);
            fragmentTransaction.commit();

            mIsListSelect = getIntent().getBooleanExtra(PlayerConst.IS_LIST_SELECT, false);

            // Because the state is static, a value left by an earlier instance is kept; only
            // UNDEFINED is promoted to PLAYER.
            if (getArtworkPlayerFragmentState() == ArtWorkPlayerFragmentState.UNDEFINED) {
                setArtworkPlayerFragmentState(ArtWorkPlayerFragmentState.PLAYER);
            }
            setPlayerFragmentState(PlayerFragmentState.STATE_PLAYER);
        } else {
            mIsListSelect = savedInstanceState.getBoolean(PlayerConst.IS_LIST_SELECT, false);
            restoreFragment();
        }

        AbsAppAnalytics.analyticsInstance(this).logEventPlayerUiMode(2);
    }

    /**
     * The action bar icon is reset to the down arrow on each menu creation, and the mask is
     * repainted, since the menu can be built after onResume.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_player_hfplayer, menu);
        mUiUtility.setActionBarIcon(getResources().getDrawable(
                R.drawable.selector_btn_down_hfplayer));

        mainArtworkMaskViewUpdate();

        menu.setGroupVisible(R.id.menu_invisible_queuelist, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The player callback is removed before unbinding so the service stops calling into a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        unregisterMusicPlayerCallback();

        if(mIsBound) {
            BindServiceUtil.unbindFromService(this, mConnection);
            mIsBound = false;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }

        super.onDestroy();
        mUiUtility.onActivityDestroy();
    }

    /**
     * Reuses a single AlertDialog. If it is already showing, the new title and message are
     * dropped; otherwise they are applied and showing is posted to the main thread.
     */
    @Override
    public void onDownloadTaskPaused(String title, String message) {
        boolean isShowNecessary = false;
        if (mAlertDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // no operation.
                        }
                    });
            mAlertDialog = dialog.create();
            isShowNecessary = true;
        } else {
            if (!mAlertDialog.isShowing()) {
                mAlertDialog.setTitle(title);
                mAlertDialog.setMessage(message);
                isShowNecessary = true;
            }
        }
        if (isShowNecessary) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted show runs later, so it is skipped if the activity is finishing by
                    // then, since showing a dialog on a finishing activity can fail.
                    if (!isFinishing()) {
                        mAlertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * A new intent while bound starts a USB device search again, but only for USB state 1 with a
     * permission request pending.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String message = "onNewIntent(" + intent + ")";
        nolog.log();
        if (mBinder == null) {
            return;
        }

        final int usbHostState = mBinder.getUsbState();
        final boolean usbRequestedPermission = mBinder.isRequestedPermission();
        if (usbHostState == 1 && usbRequestedPermission) {
            mBinder.searchDevices(usbRequestedPermission);
        }
    }

    /**
     * Handles the drawer toggle, the queue toggle and the equalizer screen. It always returns the
     * superclass result, even for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.item_open_menu:
                mUiUtility.toggleDrawerView();
                break;
            case R.id.item_player_fragment_quelist:
                changeQueueListFragment();
                break;
            case R.id.item_player_fragment_eq:
                Intent intent = new Intent();
                intent.setClass(this, EqualizerActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Undoes what onResume set up: the player callback, UI utility pause and the preference
     * listener. It also cancels any running timer.
     */
    @Override
    public void onPause() {
        super.onPause();

        unregisterMusicPlayerCallback();
        mUiUtility.onActivityPause();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(m_sharedPreferenceChangeListener);
    }

    /**
     * Before the first bind completes, refreshOnResume returns early; onServiceBind then performs
     * the same refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume(false);
        mUiUtility.onActivityResume();

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(m_sharedPreferenceChangeListener);
    }

    /**
     * Saves the one-shot list-select flag so a pending play survives recreation before the service
     * binds.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(PlayerConst.IS_LIST_SELECT, mIsListSelect);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * When the service is not yet bound this returns early, and onServiceBind does the same dialog
     * check and listener registration instead.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mBinder == null) {
            return;
        }
        final int usbHostState = mBinder.getUsbState();
        final boolean usbRequestedPermission = mBinder.isRequestedPermission();
        if (usbHostState == 1 && usbRequestedPermission) {
            showDeviceInitDialog(false);
        } else {
            dismissDeviceInitDialog(false);
        }

        mBinder.registerUsbHostListener(mUsbHostListener);
    }

    /**
     * Paired with onStart and onServiceBind, which register the USB listener; it is removed
     * whenever the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mBinder != null) {
            mBinder.unregisterUsbHostListener(mUsbHostListener);
        }
    }
}
