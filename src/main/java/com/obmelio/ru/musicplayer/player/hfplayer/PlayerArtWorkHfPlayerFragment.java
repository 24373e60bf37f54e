/*
 * Shows the track the bound player service is playing. The screen has the album art with its
 * previous and next neighbours, scrolling title and artist text, a format line, a seek bar with
 * elapsed and remaining time, and buttons for play, skip, repeat, shuffle, equalizer, lyrics and
 * add-to-playlist. onCreate starts binding to the service. Once onServiceConnected has the
 * playlist player, refreshOnResume starts the seek timer and marquee threads, registers a player
 * callback and redraws everything, and onPause undoes this. Player callbacks route to the refresh
 * methods. Lyrics and info child fragments are stacked in content_fragment and switched according
 * to the state held statically on PlayerArtWorkHfPlayerActivity.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmelio.AudioTrackInfo;
import com.obmelio.HDLibrary;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.player.MusicPlayerInfoEntity;
import com.obmelio.ru.musicplayer.player.SkipButtonOnTouchListener;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistCompletedMessage;
import com.obmelio.ru.musicplayer.playlist.AddPlaylistDialogFragment;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.view.CustomVolumeBar;
import com.obmelio.ru.musicplayer.view.MarqueeView;
import com.obmelio.ru.musicplayer.widget.ScrollAlbumArtLayout;
import com.obmelio.ru.musicplayer.widget.VerticalFlickableLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Serves as its own ServiceConnection to obtain the playlist player, and as the add-to-playlist
 * dialog's selection callback.
 */
public class PlayerArtWorkHfPlayerFragment extends Fragment implements
        ServiceConnection, AddPlaylistDialogFragment.OnSelectedPlaylist {

    static final String TAG = "PlayerArtWorkHfFragment";

    private ScrollAlbumArtLayout m_imgview_album_art_layout;
    private View m_view_album_art_mask;
    private MarqueeView m_marqueeview_title;
    private MarqueeView m_marqueeview_artist;
    private TextView m_txtview_format;
    private ImageView m_imgview_play_toggle;
    private ImageButton m_imgbtn_left;
    private ImageButton m_imgbtn_right;
    private ImageButton m_imgbtn_eq_toggle;
    private ImageButton m_imgbtn_repeat;
    private ImageButton m_imgbtn_shuffle;
    private ImageButton m_imgbtn_lyrics;
    private ImageButton m_imgbtn_add_playlist;
    private TextView m_txtview_play_time;
    private TextView m_txtview_duration_time;
    /**
     * Max is the track duration in milliseconds and progress is the play time in milliseconds, so
     * a progress value can be passed straight to seek.
     */
    private SeekBar mSeekbar = null;
    /**
     * Non-null only between startTimer and stopTimer; the null check keeps startTimer from
     * creating a second timer.
     */
    private Timer mPlayTimeUpdateTimer = null;

    /**
     * Replaced by setContentInfo with four entries in a fixed order (format, original rate, output
     * format, output rate), which setContentInfo reads by index 0 to 3.
     */
    private List<MusicPlayerInfoEntity> m_list = new ArrayList<MusicPlayerInfoEntity>();
    /**
     * Cached current item used for the title, artist and album text; refreshed on service connect,
     * on resume and on callback types 1 and 2.
     */
    private MediaItem m_currentItem;

    /**
     * Created on the thread that constructs the fragment, so posted marquee work runs on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Latest pending marquee restart; initMarqueeViews removes it so a restart scheduled for the
     * previous track does not fire after new text is set.
     */
    private Runnable mRunnable = null;
    private MarqueeView.SCROLL_STATUS mArtistScrollStatus = MarqueeView.SCROLL_STATUS.UNDEF;
    private MarqueeView.SCROLL_STATUS mTitleScrollStatus = MarqueeView.SCROLL_STATUS.UNDEF;

    /**
     * Delay in milliseconds before marquees that have reached WAIT are restarted.
     */
    private int WAIT_TIME = 5000;
    private IPlaylistPlayer mBinder;
    private AudioManager mAudioManager = null;
    private int mPreVolume = 0;
    /**
     * True while a binding exists; onDestroy unbinds only when set and then clears it, so unbind
     * happens at most once.
     */
    private boolean mIsBound = false;
    /**
     * Set at the end of onViewCreated; onServiceConnected refreshes the UI only when this is true,
     * because the views do not exist before then.
     */
    private boolean mIsViewCreated = false;

    /**
     * Written by refreshAlbumArtImage and read by refreshAlbumArtMask; true also when no art
     * drawable was found.
     */
    boolean mIsDefaultBitmap;
    /**
     * Play order seen at the last art refresh; the difference to the current order picks the slide
     * direction.
     */
    private int mPreviousPlayOrder;

    /**
     * Bundle key that carries the queue index from the add button through the dialog back to
     * onSelectedPlaylist.
     */
    private static final String PARAM_QUEUE_LIST_INDEX_KEY =
            "PlayerArtWorkFragment.PARAM_QUEUE_LIST_INDEX_KEY";

    /**
     * Levels passed to setImageLevel; each button's drawable chooses its on or off look by level.
     */
    private static final int TOGGLE_EQ_IMAGE_LEVEL_OFF = 0;
    private static final int TOGGLE_EQ_IMAGE_LEVEL_ON = 1;
    private static final int TOGGLE_LYRICS_IMAGE_LEVEL_OFF = 0;
    private static final int TOGGLE_LYRICS_IMAGE_LEVEL_ON = 1;
    private static final int TOGGLE_SHUFFLE_IMAGE_LEVEL_OFF = 0;
    private static final int TOGGLE_SHUFFLE_IMAGE_LEVEL_ON = 1;

    private static final int TOGGLE_PLAY_IMAGE_LEVEL = 0;
    private static final int TOGGLE_PAUSE_IMAGE_LEVEL = 1;

    /**
     * Seek bar and time text refresh period in milliseconds.
     */
    private static final long SEEK_BAR_UPDATE_PERIOD = 500;
    private VerticalFlickableLayout mFlickableLayout;
    private CustomVolumeBar m_volume_bar;

    /**
     * The body is empty, so every debugLog call does nothing, although Java still builds its
     * string argument.
     */
    private static void debugLog(String str) {
    }

    /**
     * Single worker thread created at priority 3, below Thread.NORM_PRIORITY; the executor is shut
     * down in onDestroy.
     */
    private ScheduledThreadPoolExecutor m_scheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    final Thread thread = new Thread(r);
                    thread.setPriority(3);
                    return thread;
                }
            });

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress from the timer also lands here with fromUser false; only a drag by the
            // user seeks.
            if (fromUser) {
                final MediaItem currentItem = PlayerCommon.getCurrentItem();

                if (mBinder == null) {
                    return;
                }
                if (currentItem != null) {
                    // The progress is already in milliseconds because the bar's max was set to
                    // duration_sec * 1000.
                    mBinder.seek(progress);
                }
            }

            // After a user seek the time is read back from the player rather than taken from
            // progress.
            final int play_time = getPlayTime();

            refreshPlayTimeText(play_time);
        }
    };

    /**
     * Turns milliseconds into whole seconds by integer division and shows the remaining time with
     * a leading minus. Example: 83500 ms gives 83 s; with a 200 s duration the remaining text is
     * "-" plus the formatted 117 s.
     */
    private void refreshPlayTimeText(final int play_time) {
        if (mBinder == null) {
            return;
        }

        int play_time_sec = play_time / 1000;

        m_txtview_play_time.setText(PlayerCommon.changeDurationToTime(play_time_sec));

        int duration_sec = 0;

        MediaItem item = mBinder.getCurrentItem();
        if (item != null) {
            duration_sec = (int) PlayerCommon.getCurrentItemDuration(item);
        }

        long remain_sec = 0;
        // Clamps the remaining time to 0 when play time runs past the rounded duration, so no
        // negative time is shown.
        if (duration_sec >= play_time_sec) {
            remain_sec = duration_sec - play_time_sec;
        }

        m_txtview_duration_time.setText("-"
                + PlayerCommon.changeDurationToTime(remain_sec));
    }

    /**
     * Opens the info fragment over the art and switches the activity state to INFO; flick-to-close
     * is disabled so swipes on the info view do not finish the activity.
     */
    private ScrollAlbumArtLayout.onAlbumArtClickListener
            mAlbumArtClickListener
            = new ScrollAlbumArtLayout.onAlbumArtClickListener() {
        @Override
        public void onAlbumArtClicked() {

            // Ignores clicks while not resumed, so no fragment transaction is committed while the
            // fragment is in the background.
            if (isResumed() == false) {
                debugLog("this tab is not Resumed.");
                return;
            }
            debugLog("Album Art clicked");
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            final int container = R.id.content_fragment;
            final String tag = "PlayerArtWorkInfoFragment";
            final Fragment fragment = new PlayerArtWorkInfoFragment();
            // Uses add instead of replace, so the art stays underneath; restoreFragmentState and
            // changeLiricsFragment find the fragment by this tag.
            transaction.add(container, fragment, tag);
            transaction.commit();
            PlayerArtWorkHfPlayerActivity.
                    setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity
                            .ArtWorkPlayerFragmentState.INFO);
            setFlickEnable(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binding starts here, so the connection can arrive before or after the view exists;
        // mIsViewCreated and the checks in onResume cover both orders.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Records whether binding was started, which decides whether onDestroy unbinds.
        mIsBound = BindServiceUtil.bindToService(getContext(), this);

        if (mAudioManager == null) {
            mAudioManager = (AudioManager)
                    getContext().getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_player_art_work_hfplayer,
                container, false);

        initControls(view);

        return view;
    }

    /**
     * Caches the views and wires their listeners. The lyrics button and the two flickable layouts
     * are null-checked because the layout may lack them; the other views are used without checks.
     */
    private void initControls(View view) {
        m_imgbtn_left = (ImageButton) view.findViewById(R.id.imageButton_skipBack);
        m_imgbtn_right = (ImageButton) view.findViewById(R.id.imageButton_skip);
        m_imgbtn_eq_toggle = (ImageButton) view.findViewById(R.id
                .imageButton_player_fragment_eq_toggle);
        m_imgbtn_eq_toggle.setOnClickListener(new EqModeButtonOnClickListener());
        m_imgbtn_repeat = (ImageButton) view.findViewById(R.id.imageButton_player_fragment_repeat);
        m_imgbtn_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickEqBarRepeat();
            }
        });
        m_imgbtn_shuffle = (ImageButton) view.findViewById(R.id
                .imageButton_player_fragment_shuffle);
        m_imgbtn_shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickShuffleButton();
            }
        });
        m_imgbtn_add_playlist = (ImageButton) view.findViewById(R.id.imageButton_player_fragment_add_playlist);
        m_imgbtn_add_playlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAddPlaylistButton();
            }
        });
        m_imgbtn_lyrics = (ImageButton) view.findViewById(R.id
                .imageButton_player_fragment_lyrics);
        // Toggles the lyrics fragment first, so the button image reflects the state that toggle
        // just set.
        if (m_imgbtn_lyrics != null) {
            m_imgbtn_lyrics.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    changeLiricsFragment();

                    setLyricsButtonBackground();
                }
            });
        }

        m_imgview_album_art_layout = (ScrollAlbumArtLayout) view
                .findViewById(R.id.player_layout_albumart);
        m_imgview_album_art_layout.setOnAlbumArtClickListener(mAlbumArtClickListener);
        m_imgview_album_art_layout.setScrollEnable(true);
        m_view_album_art_mask = view.findViewById(R.id.view_art_work_mask);

        final MarqueeView.onMarqueeViewListener listener = makeMarqueeViewListener();

        m_marqueeview_title = (MarqueeView) view.findViewById(R.id.marqueeView_player_fragment_title);
        m_marqueeview_title.setOnMarqueeViewListener(listener);
        m_marqueeview_artist = (MarqueeView) view.findViewById(R.id
                .marqueeView_player_fragment_artist);
        m_marqueeview_artist.setOnMarqueeViewListener(listener);

        m_txtview_format = (TextView) view.findViewById(R.id.textView_player_fragment_format);
        m_txtview_play_time = (TextView) view.findViewById(R.id.text_view_play_time);
        m_txtview_duration_time = (TextView) view.findViewById(R.id.text_view_duration_time);
        m_imgview_play_toggle = (ImageView) view.findViewById(R.id.imageButton_play);
        m_imgview_play_toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the service connects are ignored.
                if (mBinder != null) {
                    playToggle();
                }
            }
        });

        mSeekbar = (SeekBar) view.findViewById(R.id.seekbar);
        mSeekbar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // Both flick layouts share one fling listener, but only this one is kept, because
        // setFlickEnable switches only it.
        mFlickableLayout = (VerticalFlickableLayout) view.findViewById(R.id.album_art_layout);
        if (mFlickableLayout != null) {
            mFlickableLayout.setOnFlingListener(mOnFlingListener);
        }

        VerticalFlickableLayout flickableLayout = (VerticalFlickableLayout)
                view.findViewById(R.id.flickable_layout);
        if (flickableLayout != null) {
            flickableLayout.setOnFlingListener(mOnFlingListener);
        }

        // Receives volume key events forwarded through dispatchKeyEventPlayer.
        m_volume_bar = (CustomVolumeBar) view.findViewById(R.id.volume_bar);
    }

    private EQSettingManager getEqSettingManager() {
        return EQSettingManager.getSharedManager();
    }

    /**
     * Cycles the repeat mode. Example: 2 becomes 0, and any value other than 0 or 1 also becomes
     * 0. The button image is not touched here; setRepeatButton redraws it on callback type 4 or on
     * resume.
     */
    private void clickEqBarRepeat() {
        if (mBinder == null) {
            return;
        }

        int current_repeat_mode = mBinder.getRepeatMode();
        int new_repeat_mode;

        // cycle the repeat mode 0 -> 1 -> 2 -> 0
        switch (current_repeat_mode) {
            case 0:
                new_repeat_mode = 1;
                break;
            case 1:
                new_repeat_mode = 2;
                break;
            default:
                new_repeat_mode = 0;
                break;
        }

        // 設定値保存と再生自体のモード設定変更
        SettingManager.getSharedManager().setRepeatMode(new_repeat_mode);
        // The setting is saved before the player changes mode.
        mBinder.setRepeatMode(new_repeat_mode);
    }

    /**
     * Flips shuffle in the settings and then in the player; the button image is redrawn by
     * setShuffleButtonBackground on callback type 3 or on resume.
     */
    private void clickShuffleButton() {
        if (mBinder == null) {
            return;
        }

        boolean current_shuffle_mode = mBinder.getShuffleMode();
        boolean new_shuffle_mode = (current_shuffle_mode == false);

        // 設定値保存と再生自体のモード設定変更
        SettingManager.getSharedManager().setShuffle(new_shuffle_mode);
        mBinder.setShuffleMode(new_shuffle_mode);
    }

    /**
     * Flips the equalizer mode. Unlike repeat and shuffle, it sets the button image immediately
     * instead of waiting for a callback, and it changes the player before saving the setting.
     */
    private class EqModeButtonOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (mBinder == null) {
                return;
            }

            boolean currentEqMode = mBinder.getEqualizerMode();
            boolean newEqMode = (currentEqMode == false);

            // 再生自体のモード設定変更
            mBinder.setEqualizerMode(newEqMode);

            setEqModeButtonBackground(newEqMode);

            // 設定値保存
            SettingManager.getSharedManager().setEqualizer(newEqMode);
        }
    }

    /**
     * The dialog's transaction goes on the back stack under a fixed name, so Back pops it;
     * DialogFragment.show commits the transaction.
     */
    private final void showAddToPlayListDialog(final Bundle args) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        final String backStackName = "PopbackStack_FirstDialog";
        transaction.addToBackStack(backStackName);

        AddPlaylistDialogFragment.get(args).show(transaction, "AddPlaylistDialogFragment");
    }

    /**
     * Captures the current track index when the dialog opens. The index travels in the arguments,
     * so onSelectedPlaylist adds that track even if playback has moved on; with no queue the index
     * is 0.
     */
    private void clickAddPlaylistButton() {
        if (mBinder == null) {
            return;
        }

        int index = 0;
        MediaItemList queue = mBinder.getCurrentQueue();
        if (queue != null) {
            // The read lock is released in finally, so an exception from getCurrentTrack does not
            // leave the queue locked.
            try {
                queue.rdLock();
                index = queue.getCurrentTrack();
            } finally {
                queue.unlock();
            }
        }

        Bundle args = new Bundle();
        args.putInt(PARAM_QUEUE_LIST_INDEX_KEY, index);
        showAddToPlayListDialog(args);
    }

    /**
     * Set the "lyrics" background at the "lyrics display" button.
     *
     * <P><DL>
     * <DT>Processing content:</DT>
     *   <DD>
     *   <OL>
     *       <LI>Set the "lyrics" background on the "lyrics display" button.</LI>
     *   </OL>
     *   </DD>
     * </DL>
     * </P>
     */
    private void setLyricsButtonBackground() {
        // The button shows on only in LYRICS and LYRICS_FROM_INFO; PLAYER and INFO show off.
        final PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState state
                = PlayerArtWorkHfPlayerActivity.getArtworkPlayerFragmentState();
        if (m_imgbtn_lyrics != null) {
            switch (state) {
                case LYRICS:
                case LYRICS_FROM_INFO:
                    m_imgbtn_lyrics.setImageLevel(TOGGLE_LYRICS_IMAGE_LEVEL_ON);
                    break;
                default:
                    m_imgbtn_lyrics.setImageLevel(TOGGLE_LYRICS_IMAGE_LEVEL_OFF);
                    break;
            }
        }
    }

    /**
     * Change the lyrics display Fragment.
     *
     * <P><DL>
     * <DT>Processing content:</DT>
     *   <DD>
     *   <OL>
     *       <LI>Get the state of the player artwork Fragment.</LI>
     *       <LI>Get the lyrics display Fragment.</LI>
     *       <LI>Carry out the Fragment switching processing, based on the result of the above.</LI>
     *   </OL>
     *   </DD>
     * </DL>
     * </P>
     */
    private void changeLiricsFragment() {
        // Expects the lyrics fragment created hidden in onViewCreated. Opening maps PLAYER to
        // LYRICS and INFO to LYRICS_FROM_INFO, hiding the info fragment. Closing maps LYRICS to
        // PLAYER and LYRICS_FROM_INFO to INFO, re-showing a hidden info fragment. Flick enabling
        // is not changed here.
        final PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState state
                = PlayerArtWorkHfPlayerActivity.getArtworkPlayerFragmentState();
        final FragmentManager fm = getChildFragmentManager();
        Fragment fragmentLyrics = fm.findFragmentByTag("PlayerArtWorkLyricsFragment");
        FragmentTransaction transaction = fm.beginTransaction();

        // display <-> undisplay
        if (fragmentLyrics.isHidden()) {
            transaction.show(fragmentLyrics);
            // change player artwork Fragment state
            switch (state) {
                case PLAYER:
                    // player artwork -> lyrics
                    PlayerArtWorkHfPlayerActivity
                            .setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity
                                    .ArtWorkPlayerFragmentState.LYRICS);
                    break;
                case INFO:
                    // info -> lyrics from info
                    PlayerArtWorkHfPlayerActivity
                            .setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity
                                    .ArtWorkPlayerFragmentState.LYRICS_FROM_INFO);
                    // The info fragment is hidden, not removed, so closing the lyrics can show it
                    // again in the same state.
                    Fragment infoFragment = fm.findFragmentByTag("PlayerArtWorkInfoFragment");
                    if (infoFragment != null) {
                        transaction.hide(infoFragment);
                    }
                    break;
                default:
                    break;
            }
            transaction.commit();
        } else {
            transaction.hide(fragmentLyrics);
            // Change the state of the player artwork Fragment.
            Fragment infoFragment = null;
            switch (state) {
                case LYRICS:
                    // lyrics -> player artwork
                    PlayerArtWorkHfPlayerActivity
                            .setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity
                                    .ArtWorkPlayerFragmentState.PLAYER);
                    // In LYRICS the info fragment is normally absent or visible, so the show below
                    // runs only if a hidden one exists.
                    infoFragment = fm.findFragmentByTag("PlayerArtWorkInfoFragment");
                    break;
                case LYRICS_FROM_INFO:
                    // lyrics from info -> info
                    PlayerArtWorkHfPlayerActivity
                            .setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity
                                    .ArtWorkPlayerFragmentState.INFO);
                    infoFragment = fm.findFragmentByTag("PlayerArtWorkInfoFragment");
                    break;
                default:
                    break;
            }

            if ((infoFragment != null) && infoFragment.isHidden()) {
                transaction.show(infoFragment);
            }

            transaction.commit();
        }
    }

    /**
     * Dispatches player events by type code. Type 9 refreshes like a track change but keeps the
     * cached m_currentItem; unknown types are ignored.
     */
    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(MusicPlayer player, int type) {
            if (type == 0) {
                // playback state changed
                final int state = player.getPlaybackState();
                refreshPlayButtonImage(state);
                // Play state changes redraw the art without animation.
                refreshAlbumArtImage(false);
            } else if (type == 1 || type == 2) {
                // track changed
                debugLog("music player track did chaged(" + type + ")");

                if (mBinder == null) {
                    return;
                }
                // The cache must be updated before refreshOnTrackChange, because setContentInfo
                // reads m_currentItem.
                m_currentItem = mBinder.getCurrentItem();

                refreshOnTrackChange();
                refreshAlbumArtImage(true);
            } else if (type == 3) {
                // shuffle changed

                if (mBinder == null) {
                    return;
                }

                MediaItemList queue = mBinder.getCurrentQueue();
                if (queue != null) {
                    try {
                        queue.rdLock();
                        // Records the reshuffled play order, so the refresh below finds
                        // currentOrder equal to mPreviousPlayOrder. Example: order 7 recorded and
                        // read again gives direction 0, and the reorder is not treated as a step.
                        mPreviousPlayOrder = queue.getCurrentPlayOrder();
                    } finally {
                        queue.unlock();
                    }
                }
                refreshAlbumArtImage(false);
                setShuffleButtonBackground();
            } else if (type == 4) {
                // repeat changed
                setRepeatButton();
            } else if (type == 9) {
                refreshOnTrackChange();
                refreshAlbumArtImage(true);
            }
        }
    };

    /**
     * A vertical fling closes the activity with no enter animation and a slide-down fade-out exit.
     */
    private VerticalFlickableLayout.IOnFlingListener mOnFlingListener =
            new VerticalFlickableLayout.IOnFlingListener() {
                @Override
                public void onFling() {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, R.anim
                            .slide_bottom_and_fade_out_exit);
                }
            };

    private void setShuffleButtonBackground() {
        if (mBinder == null) {
            return;
        }

        // The image follows the player's current mode, not the saved setting.
        boolean currentShuffleMode = mBinder.getShuffleMode();

        if (m_imgbtn_shuffle != null) {
            if (currentShuffleMode) {
                m_imgbtn_shuffle.setImageLevel(TOGGLE_SHUFFLE_IMAGE_LEVEL_ON);
            } else {
                m_imgbtn_shuffle.setImageLevel(TOGGLE_SHUFFLE_IMAGE_LEVEL_OFF);
            }
        }
    }

    private void setEqModeButtonBackground(boolean embraceModeSw) {
        if (m_imgbtn_eq_toggle != null) {
            if (embraceModeSw == true) {
                m_imgbtn_eq_toggle.setImageLevel(TOGGLE_EQ_IMAGE_LEVEL_ON);
            } else {
                m_imgbtn_eq_toggle.setImageLevel(TOGGLE_EQ_IMAGE_LEVEL_OFF);
            }
        }
    }

    /**
     * Reads the state after toggling, so the button changes at once instead of waiting for
     * callback type 0.
     */
    public void playToggle() {
        if (mBinder == null) {
            return;
        }
        int current_state = mBinder.getPlaybackState();
        mBinder.playToggle();
        refreshPlayButtonImage(mBinder.getPlaybackState());
    }

    @Override
    public void onPause() {
        // Counterpart of refreshOnResume: stops the seek timer and marquee threads and unregisters
        // the callback, so nothing updates the UI while paused.
        super.onPause();

        stopTimer();
        stopThread();
        unregisterMusicPlayerCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((PlayerArtWorkHfPlayerActivity)getActivity()).changeAlbumArtScrollEnable(true);
        ((PlayerArtWorkHfPlayerActivity) getActivity())
                .changeJacketPiscureMaskColor(getResources()
                        .getColor(R.color.layout_color_001_alpha_49));
        if (m_imgview_album_art_layout != null) {
            // If the service is not connected yet, onServiceConnected passes the binder later.
            if (mBinder != null) {
                m_imgview_album_art_layout.setBinder(mBinder);
            }
        }

        // Does nothing until the binder exists; onServiceConnected calls it again once the view
        // has been created.
        refreshOnResume();
    }

    /**
     * Brings every control in line with the player. m_currentItem is refreshed before
     * setContentInfo reads it, and the skip touch listeners are rebuilt with the current player.
     * startTimer is guarded against doubling when both onResume and onServiceConnected run this.
     */
    private void refreshOnResume() {
        if (mBinder == null) {
            return;
        }
        startTimer();
        startThread();
        m_currentItem = mBinder.getCurrentItem();
        if (m_currentItem != null) {
            // Sets the bar's max only when there is a current item; otherwise the previous max
            // stays.
            setSeekBarValueForTrack();
        }
        registerMusicPlayerCallback();
        int state = mBinder.getPlaybackState();
        refreshPlayButtonImage(state);
        setEqModeButtonBackground(mBinder.getEqualizerMode());
        setRepeatButton();
        setShuffleButtonBackground();
        setLyricsButtonBackground();
        setContentInfo();
        setTouchListener();
        refreshAlbumArtImage(false);
    }

    /**
     * Only the album_art_layout view is switched; flickable_layout keeps catching flings.
     */
    public void setFlickEnable(boolean inEnable) {
        mFlickableLayout.setIsCatchFlick(inEnable);
    }

    private void refreshOnTrackChange() {
        setContentInfo();
        setSeekBarValueForTrack();
    }

    /**
     * Redraws the current art and preloads the neighbour art. Slide direction: current minus
     * previous order of 1 gives 2, of -1 gives 1, and anything else gives 0. Example: 4 to 5 gives
     * 2, 4 to 3 gives 1, 4 to 9 gives 0. Animated calls pass true as the second argument only when
     * the order did not change.
     */
    private void refreshAlbumArtImage(boolean isAnimate) {
        if (mBinder == null) {
            return;
        }

        int currentOrder = 0;
        int prevOrder = -1;
        int nextOrder = -1;
        MediaItem currentItem = mBinder.getCurrentItem();
        MediaItem prevItem = null;
        MediaItem nextItem = null;

        MediaItemList queue = mBinder.getCurrentQueue();
        if (queue != null) {
            // Orders and items are read under one read lock, so current, previous and next come
            // from the same queue state.
            queue.rdLock();
            try {
                currentOrder = queue.getCurrentPlayOrder();
                prevOrder = queue.getPrevTrack();
                prevItem = PlayerCommon.getTagParsedMediaItem(queue.get(prevOrder));
                nextOrder = queue.getNextTrack(true);
                nextItem = PlayerCommon.getTagParsedMediaItem(queue.get(nextOrder));
            } finally {
                queue.unlock();
            }
        }

        // Serializes concurrent calls, so neighbour art, current art, mPreviousPlayOrder and
        // mIsDefaultBitmap change together.
        synchronized (this) {

            Drawable prevAlbumArt = null;
            // A negative previous or next order leaves that neighbour's art null.
            if (prevOrder >= 0) {
                prevAlbumArt = AlbumArtCacheManager.getAlbumArtDrawable(getContext(),
                prevItem, 2, null);
            }
            Drawable nextAlbumArt = null;
            if (nextOrder >= 0) {
                nextAlbumArt = AlbumArtCacheManager.getAlbumArtDrawable(getContext(),
                nextItem, 2, null);
            }
            m_imgview_album_art_layout.setPrevAndNextAlbumArt(prevAlbumArt, nextAlbumArt);

            Drawable currentAlbumArt = AlbumArtCacheManager.getAlbumArtDrawable(getContext(),
                    currentItem, 2, null);

            int direction = 0;
            if (currentOrder - mPreviousPlayOrder == 1) {
                direction = 2;
            } else if (currentOrder - mPreviousPlayOrder == -1) {
                direction = 1;
            }
            if (isAnimate) {
                if (mPreviousPlayOrder != currentOrder) {
                    //次または前に進む
                    m_imgview_album_art_layout.setCurrentAlbumArt(
                            currentAlbumArt, false, true, direction);
                } else {
                    //キューが変わった
                    m_imgview_album_art_layout.setCurrentAlbumArt(
                            currentAlbumArt, true, true, direction);
                }
            } else {
                 m_imgview_album_art_layout.setCurrentAlbumArt(currentAlbumArt, false, false, direction);
            }
            // Stored after use, so the next call measures the step from this order.
            mPreviousPlayOrder = currentOrder;

            if (currentAlbumArt != null) {
                // The cast requires the cache to return a BitmapDrawable.
                Bitmap jacketPicture = ((BitmapDrawable) currentAlbumArt).getBitmap();
                mIsDefaultBitmap = AlbumArtCacheManager.isDefaultBitmap(
                        jacketPicture, 2);
            } else {
                debugLog("drawable is null");
                // Missing art is treated like the default picture, which hides the mask.
                mIsDefaultBitmap = true;
            }

            refreshAlbumArtMask();
        }
    }

    /**
     * The mask is visible only when the art is not the default picture and the jacket picture
     * setting is on.
     */
    public void refreshAlbumArtMask() {
        if (m_view_album_art_mask == null) {
            return;
        }

        if (mIsDefaultBitmap) {
            m_view_album_art_mask.setVisibility(View.INVISIBLE);
        } else if (SettingManager.getSharedManager().isShowJacketPicture() == false) {
            m_view_album_art_mask.setVisibility(View.INVISIBLE);
        } else {
            m_view_album_art_mask.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlayButtonImage(int state) {
        // State 1 shows the pause image; every other state shows play.
        if (state == 1) {
            m_imgview_play_toggle.setImageLevel(TOGGLE_PAUSE_IMAGE_LEVEL);
        } else {
            m_imgview_play_toggle.setImageLevel(TOGGLE_PLAY_IMAGE_LEVEL);
        }
    }

    private void setRepeatButton() {
        if (mBinder == null) {
            return;
        }

        // The mode doubles as the image level; values outside 0 to 2 leave the image unchanged.
        int repeat_mode = mBinder.getRepeatMode();
        switch (repeat_mode) {
            case 0:
            case 1:
            case 2:
                m_imgbtn_repeat.setImageLevel(repeat_mode);
                break;
            default:
                break;
        }
    }

    private void registerMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.addMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    private void unregisterMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * Rebuilds the child fragments from the activity's stored state after view creation.
     * Flick-to-close is enabled only in PLAYER. In PLAYER the transaction is committed only when
     * the lyrics must be hidden; the other states always commit.
     */
    private void restoreFragmentState() {
        // the state is held by the Activity
        final PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState state
                = PlayerArtWorkHfPlayerActivity.getArtworkPlayerFragmentState();
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment lyricsFragment, infoFragment;
        lyricsFragment = fragmentManager.findFragmentByTag("PlayerArtWorkLyricsFragment");
        infoFragment = fragmentManager.findFragmentByTag("PlayerArtWorkInfoFragment");
        switch (state) {
            case PLAYER:
                if (lyricsFragment != null) {
                    if (!lyricsFragment.isHidden()) {
                        transaction.hide(lyricsFragment);
                        transaction.commit();
                    }
                }
                setFlickEnable(true);
                break;
            case INFO:
                if (lyricsFragment != null) {
                    if (!lyricsFragment.isHidden()) {
                        transaction.hide(lyricsFragment);
                    }
                }

                if (infoFragment == null) {
                    transaction.add(R.id.content_fragment, new PlayerArtWorkInfoFragment(),
                            "PlayerArtWorkInfoFragment");
                }
                transaction.commit();
                setFlickEnable(false);
                break;
            case LYRICS:
                if (lyricsFragment != null) {
                    if (lyricsFragment.isHidden()) {
                        transaction.show(lyricsFragment);
                    }
                } else {
                    transaction.add(R.id.content_fragment, new PlayerArtWorkLyricsFragment(),
                            "PlayerArtWorkLyricsFragment");
                }
                transaction.commit();
                setFlickEnable(false);
                break;
            case LYRICS_FROM_INFO:
                if (lyricsFragment != null) {
                    if (lyricsFragment.isHidden()) {
                        transaction.show(lyricsFragment);
                    }
                } else {
                    // The lyrics fragment is added here only if onViewCreated's fragment is
                    // missing.
                    transaction.add(R.id.content_fragment, new PlayerArtWorkLyricsFragment(),
                            "PlayerArtWorkLyricsFragment");
                }

                if (infoFragment != null) {
                    if (!infoFragment.isHidden()) {
                        transaction.hide(infoFragment);
                    }
                } else {
                    // In LYRICS_FROM_INFO a missing info fragment is created hidden, so closing
                    // the lyrics can return to it.
                    infoFragment = new PlayerArtWorkInfoFragment();
                    transaction.add(R.id.content_fragment, infoFragment,
                            "PlayerArtWorkInfoFragment");
                    transaction.hide(infoFragment);
                }
                transaction.commit();
                setFlickEnable(false);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the title, the "artist - album" line and the format line. Returns early when detached,
     * because the string helpers need an activity.
     */
    private void setContentInfo() {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            debugLog("setContentInfo : activity is null");
            return;
        }

        //Artist CenterView + 区切り文字表示用
        String artist = Commons.getMediaItemArtistName(activity, m_currentItem);
        String title = Commons.getMediaItemTitle(activity, m_currentItem);
        String album = Commons.getMediaItemAlbumTitle(activity, m_currentItem);

        // Clears running marquees and any pending restart before the new text is set.
        initMarqueeViews();

        m_marqueeview_title.setTextCenter(title);

        StringBuilder sb = new StringBuilder();
        sb.append(artist);
        sb.append(" - ");
        sb.append(album);

        m_marqueeview_artist.setTextCenter(sb.toString());
        // Scrolling starts from a posted runnable, after the text calls above have returned.
        startMarquee();

        AudioTrackInfo audioTrackInfo = mBinder.getLatestAudioTrackInfo();

        m_list = getMusicInfoList();

        // getMusicInfoList always returns four entries, so indexes 0 to 3 exist.
        final String displayedFormat = m_list.get(0).getValue();
        final String originalSamplingRate = m_list.get(1).getValue();
        final String outputFormat = m_list.get(2).getValue();
        final String samplingRate = m_list.get(3).getValue();

        if (audioTrackInfo != null) {
            audioTrackInfo.getDisplayedFormat();
        }

        // Format line is "format rate / outputformat rate". With no track info all four values are
        // "---", which gives "------ / ------"; with track info each rate carries a leading space.
        StringBuilder sb2 = new StringBuilder();
        sb2.append(displayedFormat);
        sb2.append(originalSamplingRate);
        sb2.append(" / ");
        sb2.append(outputFormat);
        sb2.append(samplingRate);

        m_txtview_format.setText(sb2.toString());
    }

    /**
     * Returns four entries in fixed order. Despite the names, bitDepth holds the original sampling
     * rate text and up_bitDepth the output format text; each value stays "---" without a binder or
     * track info.
     */
    @NonNull
    private List<MusicPlayerInfoEntity> getMusicInfoList() {
        final String DEFAULT_TEXT = "---";

        AudioTrackInfo trackInfo = null;
        String format = DEFAULT_TEXT;
        String bitDepth = DEFAULT_TEXT;
        String up_bitDepth = DEFAULT_TEXT;
        String samplingRate = DEFAULT_TEXT;
        List<MusicPlayerInfoEntity> list = new ArrayList<>();

        if (mBinder != null) {
            trackInfo = mBinder.getLatestAudioTrackInfo();

            if (trackInfo != null) {
                bitDepth = " " + PlayerCommon.getOriginalSamplingRateString(trackInfo);
                samplingRate = " " + PlayerCommon.getSamplingRateString(trackInfo);
                format = PlayerCommon.getDisplayedFormatString(trackInfo.getDisplayedFormat());
                up_bitDepth = PlayerCommon.getOutputFormatString(trackInfo);
            }
        }


        //MusicPlayerInfoEntity 0
        MusicPlayerInfoEntity entity = new MusicPlayerInfoEntity();
        entity.setTitle(getString(R.string.ONKTitleFormat));
        entity.setValue(format);
        list.add(entity);

        //MusicPlayerInfoEntity 1
        MusicPlayerInfoEntity entity2 = new MusicPlayerInfoEntity();
        entity2.setTitle(getString(R.string.ONKTitleSampleRate));
        entity2.setValue(bitDepth);
        list.add(entity2);

        //MusicPlayerInfoEntity 2
        MusicPlayerInfoEntity entity4 = new MusicPlayerInfoEntity();
        entity4.setTitle("outputformat");
        entity4.setValue(up_bitDepth);
        list.add(entity4);
        //MusicPlayerInfoEntity 3
        MusicPlayerInfoEntity entity3 = new MusicPlayerInfoEntity();
        entity3.setTitle("outputrate");
        entity3.setValue(samplingRate);
        list.add(entity3);

        return list;
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so no callback reaches the fragment after the service is unbound.
        unregisterMusicPlayerCallback();

        if (mIsBound) {
            BindServiceUtil.unbindFromService(getContext(), this);
            mIsBound = false;
        }
        mAudioManager = null;
        super.onDestroy();

        // The executor is shut down after super.onDestroy; this does not interrupt a running task.
        schedulerShutdown();

    }

    private void schedulerShutdown() {
        m_scheduler.shutdown();
    }

    /**
     * The Handler field is created with the TimerTask, on the thread calling startTimer, so
     * setSeekBarValue runs on that thread's looper rather than the timer thread. The first run is
     * immediate, then every 500 ms; Timer(false) is a non-daemon thread.
     */
    public void startTimer() {
        if (mPlayTimeUpdateTimer == null) {
            mPlayTimeUpdateTimer = new Timer(false);
            mPlayTimeUpdateTimer.schedule(new TimerTask() {
                android.os.Handler mHandler = new android.os.Handler();

                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setSeekBarValue();
                        }
                    });
                }
            }, 0, SEEK_BAR_UPDATE_PERIOD);
        }
    }

    public void stopTimer() {
        if (mPlayTimeUpdateTimer != null) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and startTimer
            // builds a new one.
            mPlayTimeUpdateTimer.cancel();
            mPlayTimeUpdateTimer = null;
        }
    }

    private void setSeekBarValue() {
        // Posted updates can run after the view is destroyed; this check skips them.
        if (this.getView() != null) {
            int playTime = getPlayTime();
            mSeekbar.setProgress(playTime);
            refreshPlayTimeText(playTime);
        }
    }

    /**
     * Sets the bar range from the current track. Example: a 245 s item gives max 245000 and
     * progress equal to the play time in milliseconds. The duration is truncated to whole seconds
     * by the int cast.
     */
    private void setSeekBarValueForTrack() {
        if (this.getView() == null) {
            return;
        }

        if (mBinder == null) {
            return;
        }

        int play_time = getPlayTime();
        int play_time_sec = play_time / 1000;
        int duration_sec = 0;

        MediaItem item = mBinder.getCurrentItem();
        if (item != null) {
            duration_sec = (int) PlayerCommon.getCurrentItemDuration(item);
        }

        mSeekbar.setMax(duration_sec * 1000);
        mSeekbar.setProgress(play_time);

        m_txtview_play_time.setText(PlayerCommon.changeDurationToTime(play_time_sec));

        long remain_sec = 0;
        // Same clamp as refreshPlayTimeText: remaining time never goes below 0.
        if (duration_sec >= play_time_sec) {
            remain_sec = duration_sec - play_time_sec;
        }

        m_txtview_duration_time.setText("-"
                + PlayerCommon.changeDurationToTime(remain_sec));
    }

    /**
     * Returns 0 without a binder or without latest track info, even when the player has a
     * position; callers treat the result as milliseconds.
     */
    private int getPlayTime() {
        if (mBinder == null) {
            return 0;
        }

        AudioTrackInfo trackInfo = mBinder.getLatestAudioTrackInfo();
        int play_time = 0;
        if (trackInfo != null) {
            play_time = mBinder.getCurrentPlaybackTime();
        }
        return play_time;
    }

    private void setTouchListener() {
        if (mBinder == null) {
            debugLog("setTouchListener : player is null");
            return;
        }

        // Each refresh installs new listeners bound to the current player, replacing the old ones;
        // false is back and true is forward.
        m_imgbtn_left.setOnTouchListener(new SkipButtonOnTouchListener(getContext(),
                mBinder.getPlayer(), false));
        m_imgbtn_right.setOnTouchListener(new SkipButtonOnTouchListener(getContext(),
                mBinder.getPlayer(), true));
    }

    private void updatePlayerLyricsState() {
        final PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState state = PlayerArtWorkHfPlayerActivity.getArtworkPlayerFragmentState();
        // Only refreshes the lyrics when they are on screen, in LYRICS or LYRICS_FROM_INFO.
        if ((state == PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState.LYRICS_FROM_INFO)
                || (state == PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState.LYRICS)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            PlayerArtWorkLyricsFragment lyricsFragment = (PlayerArtWorkLyricsFragment)
                    fragmentManager.findFragmentByTag("PlayerArtWorkLyricsFragment");
            if (lyricsFragment != null) {
                lyricsFragment.updateLyricsTextSize();
                lyricsFragment.refreshLyrics();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        debugLog("onHiddenChanged called. hidden[" + hidden + "]");
        // Refreshes the lyrics text size and content when this fragment becomes visible again.
        if (!hidden) {
            updatePlayerLyricsState();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        Fragment lyricsFragment = fm.findFragmentByTag("PlayerArtWorkLyricsFragment");
        FragmentTransaction transaction = fm.beginTransaction();

        // After recreation the child fragment manager restores the tagged fragment, so the lyrics
        // fragment is added, hidden, only once.
        if (lyricsFragment == null) {
            final Fragment fragment = new PlayerArtWorkLyricsFragment();
            transaction.add(R.id.content_fragment, fragment,
                    "PlayerArtWorkLyricsFragment");
            transaction.hide(fragment);
            transaction.commit();
            // Runs the add now, so restoreFragmentState can find the lyrics fragment by tag.
            fm.executePendingTransactions();
        }

        restoreFragmentState();
        mIsViewCreated = true;
    }

    /**
     * Forwards volume up and down to the volume bar and returns its result; other keys, or a
     * missing bar, return false so the caller handles them.
     */
    public boolean dispatchKeyEventPlayer(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (m_volume_bar != null) {
                    return m_volume_bar.dispatchKeyEventFromActivity(event);
                }
                break;
            default:
        }
        return false;
    }

    @Override
    public void onSelectedPlaylist(Long playlistId, String playlistName, Bundle args) {
        if (mBinder == null) {
            debugLog("onSelectedPlaylist : player is null");
            return;
        }

        MediaItem item = null;

        MediaItemList queue = mBinder.getCurrentQueue();
        // Without args the index is 0, and Bundle.getInt also gives 0 when the key is missing.
        int index = 0;
        if (args != null) {
            index = args.getInt(PARAM_QUEUE_LIST_INDEX_KEY);
        }
        if (queue != null) {
            try {
                queue.rdLock();
                // Reads the stored index, not the current track, so the track that was current
                // when the dialog opened is added.
                item = queue.get(index);
            } finally {
                queue.unlock();
            }
        }

        if (item == null) {
            debugLog("onSelectedPlaylist : mediaItem is null");
            return;
        }

        final AddPlaylistCompletedMessage completedMessage =
                new AddPlaylistCompletedMessage(getContext(), playlistName);

        // The completion message is built with the playlist name for the library to report when
        // the add finishes.
        HDLibrary.getSharedLibrary()
                .addContentsToPlaylist(playlistId, item, completedMessage);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any binder that is not an IPlayerService is ignored, and the fragment stays unconnected.
        if ((service == null) || !(service instanceof IPlayerService)) {
            debugLog("cannot connect(" + name.toShortString() + ").");
            return;
        }
        mBinder = ((IPlayerService) service).getPlaylistPlayer();
        mIsBound = true;
        if (mBinder != null) {
            m_currentItem = mBinder.getCurrentItem();
        }
        if (m_imgview_album_art_layout != null) {
            m_imgview_album_art_layout.setBinder(mBinder);
        }
        // Refreshes only once the views exist; otherwise onResume does it.
        if(mIsViewCreated) {
            refreshOnResume();
        }
    }

    /**
     * Empty, so mBinder keeps its last value after a disconnect.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    private void initMarqueeViews() {
        // Cancels the latest scheduled restart only; restarts posted before it stay queued.
        mHandler.removeCallbacks(mRunnable);
        if (m_marqueeview_title != null) {
            m_marqueeview_title.initMarqueeView();
        }
        if (m_marqueeview_artist != null) {
            m_marqueeview_artist.initMarqueeView();
        }
    }

    /**
     * Called from onPause so the marquee threads do not run while the fragment is paused.
     */
    private void stopThread() {
        if (m_marqueeview_title != null) {
            m_marqueeview_title.stopThread();
        }
        if (m_marqueeview_artist != null) {
            m_marqueeview_artist.stopThread();
        }
    }

    /**
     * Called from refreshOnResume together with startTimer.
     */
    private void startThread() {
        if (m_marqueeview_title != null) {
            m_marqueeview_title.startThread();
        }
        if (m_marqueeview_artist != null) {
            m_marqueeview_artist.startThread();
        }
    }

    private void startMarquee() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (m_marqueeview_title != null) {
                    m_marqueeview_title.startMarquee();
                }
                if (m_marqueeview_artist != null) {
                    m_marqueeview_artist.startMarquee();
                }
            }
        });
    }

    /**
     * Listener shared by both marquees. When neither status is UNDEF or SCROLLING, it posts a
     * restart after WAIT_TIME (5000 ms). Each qualifying change posts again, and mRunnable keeps
     * only the latest one posted.
     */
    private MarqueeView.onMarqueeViewListener makeMarqueeViewListener() {
        return new MarqueeView.onMarqueeViewListener() {
            @Override
            public void onScrollStatusChanged() {

                if (m_marqueeview_artist != null) {
                    mArtistScrollStatus = m_marqueeview_artist.getScrollStatus();
                }

                if (m_marqueeview_title != null) {
                    mTitleScrollStatus = m_marqueeview_title.getScrollStatus();
                }

                if ((mArtistScrollStatus != MarqueeView.SCROLL_STATUS.UNDEF)
                        && (mArtistScrollStatus != MarqueeView.SCROLL_STATUS.SCROLLING)
                        && (mTitleScrollStatus != MarqueeView.SCROLL_STATUS.UNDEF)
                        && (mTitleScrollStatus != MarqueeView.SCROLL_STATUS.SCROLLING)) {
                    mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Statuses are checked again when the runnable runs, so only views
                            // still in WAIT restart.
                            if ((mArtistScrollStatus == MarqueeView.SCROLL_STATUS.WAIT)
                                    && (m_marqueeview_artist != null)) {
                                m_marqueeview_artist.restartMarquee();
                            }
                            if ((mTitleScrollStatus == MarqueeView.SCROLL_STATUS.WAIT)
                                    && (m_marqueeview_title != null)) {
                                m_marqueeview_title.restartMarquee();
                            }
                        }
                    };
                    mHandler.postDelayed(mRunnable, WAIT_TIME);
                }
            }
        };
    }
}
