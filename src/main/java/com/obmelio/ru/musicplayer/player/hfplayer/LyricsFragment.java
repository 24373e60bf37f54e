/*
 * Shows the current track's title, artist and album, a seek bar with elapsed and remaining time,
 * play and skip buttons, and a LyricsView sized by three buttons. The player service is bound in
 * onCreate, and its IPlaylistPlayer may arrive before or after the view exists, so
 * onServiceConnected and onViewCreated both attach a LyricsMediaController, and onServiceConnected
 * reruns the resume refresh if the fragment is already resumed. While resumed, a 500 ms timer
 * refreshes the seek bar on the main thread and a registered player callback refreshes track info
 * or play state; onPause undoes both. Lyrics run only while visible, playing (state 1) and in sync
 * mode.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.lyrics.LyricsMediaController;
import com.obmelio.ru.musicplayer.lyrics.LyricsUtil;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.view.LyricsView;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.nolog;

public class LyricsFragment extends Fragment
        implements ServiceConnection, LyricsView.OnLyricsModeChangeListener
{
    private static final String TAG = "LyricsFragment";

    /**
     * Drawable levels for the play-toggle image: level 1 (pause) is shown while the player reports
     * state 1, and level 0 otherwise.
     */
    private static final int TOGGLE_PLAY_IMAGE_LEVEL = 0;
    private static final int TOGGLE_PAUSE_IMAGE_LEVEL = 1;
    /**
     * Image levels for the three text-size buttons; updateLyricsTextSize and the click handlers
     * keep exactly one button at the ON level.
     */
    public static final int TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF = 0;
    public static final int TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON = 1;

    private ImageButton m_imgbtn_play_toggle;
    private ImageButton m_imgbtn_skip;
    private ImageButton mImageButtionLyricsTextsizeLarge;
    private ImageButton mImageButtionLyricsTextsizeMedium;
    private ImageButton mImageButtionLyricsTextsizeSmall;

    private LyricsView mLyricsView;
    private ImageView mImageViewLyricsIcon;

    private TextView m_txtview_title;
    private TextView m_txtview_artist;
    private TextView m_txtview_album;
    private SeekBar mSeekbar;
    private TextView m_txtview_play_time;
    private TextView m_txtview_duration_time;

    /**
     * Player interface from the bound service. It is null until onServiceConnected, and the
     * methods that use it return early or fall back to 0 while it is null.
     */
    private IPlaylistPlayer mBinder;
    /**
     * Non-null only while a timer is scheduled; startTimer checks it so that it never schedules a
     * second timer.
     */
    private Timer mPlayTimeUpdateTimer = null;
    /**
     * Records whether bindToService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean mIsBound = false;
    private boolean mIsViewCreated = false;

    private ApplicationUiUtility mUiUtility;

    /**
     * Text sizes in dip for levels 0, 1 and 2 (small, medium, large); the LINE_SPACE constants
     * below give the matching line spacing.
     */
    private static final float LYRICS_TEXT_SIZE_DP_SMALL  = 12.0f;
    private static final float LYRICS_TEXT_SIZE_DP_MEDIUM = 14.5f;
    private static final float LYRICS_TEXT_SIZE_DP_LARGE  = 17.0f;
    private static final float LYRICS_LINE_SPACE_DP_SMALL  = 28.0f;
    private static final float LYRICS_LINE_SPACE_DP_MEDIUM = 32.0f;
    private static final float LYRICS_LINE_SPACE_DP_LARGE  = 38.0f;
    /**
     * Milliseconds between seek-bar refreshes while the timer runs.
     */
    private static final long SEEK_BAR_UPDATE_PERIOD = 500;


    /**
     * Despite the parameter name, callers pass whole seconds. For example, 125 gives "02:05", and
     * minutes never roll over into hours, so 3725 gives "62:05".
     */
    private String changeDurationToTime(long milliSec) {
        String changedTime = "";
        long minutes = milliSec / 60;
        long seconds = milliSec % 60;
        String strMinutes = String.format("%02d", minutes);
        String strSeconds = String.format("%02d", seconds);
        changedTime = strMinutes + ":" + strSeconds;
        return changedTime;
    }

    /**
     * Maps level 1 to medium and level 2 to large; level 0 and any unknown level fall back to
     * small, the same mapping getLyricsTextSize uses.
     */
    private static float getLyricsLineSpace(final int textSizeLevelIndex) {
        final float lineSpacingDp;
        switch (textSizeLevelIndex) {
        case 1:
            lineSpacingDp = LYRICS_LINE_SPACE_DP_MEDIUM;
            break;
        case 2:
            lineSpacingDp = LYRICS_LINE_SPACE_DP_LARGE;
            break;
        default:
            lineSpacingDp = LYRICS_LINE_SPACE_DP_SMALL;
            break;
        }

        return lineSpacingDp;
    }

    private static float getLyricsTextSize(final int textSizeLevelIndex) {

        final float textSizeDp;
        switch (textSizeLevelIndex) {
        case 1:
            textSizeDp = LYRICS_TEXT_SIZE_DP_MEDIUM;
            break;
        case 2:
            textSizeDp = LYRICS_TEXT_SIZE_DP_LARGE;
            break;
        default:
            textSizeDp = LYRICS_TEXT_SIZE_DP_SMALL;
            break;
        }

        return textSizeDp;
    }

    /**
     * Returns the player's current position, which callers treat as milliseconds, or 0 when there
     * is no binder or no latest audio track info.
     */
    private int getPlayTime() {
        if (mBinder == null) {
            return 0;
        }

        final int milliSec;
        if (mBinder.getLatestAudioTrackInfo() != null) {
            milliSec = mBinder.getCurrentPlaybackTime();
        }
        else {
            milliSec = 0;
        }

        return milliSec;
    }

    /**
     * Also prepares the shared ApplicationUiUtility, which onCreateOptionsMenu checks for before
     * setting the action-bar icon. The buttons and the seek bar get listeners only if the layout
     * contains them.
     */
    private void initControls(final View view) {

        mUiUtility = ApplicationUiUtility.getInstance(getActivity());
        mUiUtility.onActivityCreated();

        mUiUtility.setJacketPictureOnMaskColor(getResources().getColor(R.color.layout_color_001_alpha_49));
        mUiUtility.setJacketPictureOffMaskColor(getResources().getColor(R.color.layout_color_001_alpha_72));
        mUiUtility.setMaskViewId(R.id.view_mask);

        m_imgbtn_play_toggle = (ImageButton) view.findViewById(R.id.imageButton_lyrics_play_toggle);
        if (m_imgbtn_play_toggle != null) {
            m_imgbtn_play_toggle.setOnClickListener(mPlayToggleButtonClickListener);
        }

        m_imgbtn_skip = (ImageButton) view.findViewById(R.id.imageButton_lyrics_skip);
        if (m_imgbtn_skip != null) {
            m_imgbtn_skip.setOnClickListener(mSkipButtonClickListener);
        }

        m_txtview_title = (TextView) view.findViewById(R.id.text_view_lyrics_title);
        m_txtview_album  = (TextView) view.findViewById(R.id.text_view_lyrics_albumTitle);
        m_txtview_artist = (TextView) view.findViewById(R.id.text_view_lyrics_artist);

        mSeekbar = (SeekBar) view.findViewById(R.id.seekBar);
        if (mSeekbar != null) {
            mSeekbar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        }

        m_txtview_play_time = (TextView) view.findViewById(R.id.txt_view_play_time);
        m_txtview_duration_time = (TextView) view.findViewById(R.id.txt_view_duration);
    }

    private boolean isLyricsTypeSync() {
        return ((mLyricsView != null) && mLyricsView.getLyricsMode() == LyricsView.LyricsType.SYNC);
    }

    /**
     * This class treats playback state 1 as playing; the same value selects the pause image.
     */
    private boolean isMusicPlayerPlaying() {
        return (mBinder != null) && (mBinder.getPlaybackState() == 1);
    }

    private void refreshLyrics() {

        // While the fragment is hidden the media item is not pushed; onHiddenChanged pushes it
        // again when the fragment is shown.
        if ((mLyricsView == null) || (mBinder == null) || isHidden()) {
            nolog.isLoggingEnabled();
            return;
        }
        mLyricsView.setMediaItem(mBinder.getCurrentItem());
    }

    /**
     * The callback registered here is removed in onPause, so each resume adds it once. startTimer
     * does nothing if onResume has already started the timer.
     */
    private void refreshOnResume() {
        registerMusicPlayerCallback();
        setContentInfo();
        setSeekBarValueForTrack();
        refreshLyrics();
        updateLyricsPlayMode();
        setPlayToggleButtonBackground();

        if (mBinder == null) {
            return;
        }
        startTimer();
    }

    /**
     * Called by the player callback for states 1 and 2; it leaves the play image and the timer
     * unchanged.
     */
    private void refreshOnTrackChange() {
        setContentInfo();
        setSeekBarValueForTrack();
        refreshLyrics();
    }

    /**
     * Converts milliseconds to whole seconds for the elapsed time and shows the remaining time,
     * clamped at 0. Example: 95000 ms on a 240 s item shows "01:35", and remaining 145 is passed
     * to PlayerCommon.changeDurationToTime.
     */
    private void refreshPlayTimeText(final int milliseconds) {

        if (mBinder == null) {
            return;
        }

        final int durationSec;
        final int seconds = milliseconds / 1000;

        m_txtview_play_time.setText(changeDurationToTime(seconds));
        final MediaItem mediaItem = mBinder.getCurrentItem();
        if(mediaItem != null) {
            // The item duration is compared with elapsed seconds, so it is treated as a number of
            // seconds.
            durationSec = (int) PlayerCommon.getCurrentItemDuration(mediaItem);
        }else{
            durationSec = 0;
        }

        long remaining = durationSec - seconds;

        // Clamps the remaining time at 0 when the reported position runs past the item's duration.
        if(durationSec < seconds ){
            remaining = 0;
        }

        final String changedTime = "/ -" + PlayerCommon.changeDurationToTime(remaining);
        m_txtview_duration_time.setText(changedTime);
    }

    private void registerMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.addMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * Returns without touching the text views when there is no binder, no current item, or no
     * activity, so the previous texts stay on screen.
     */
    private void setContentInfo()   {
        if (mBinder == null) {
            return;
        }

        MediaItem currentItem = mBinder.getCurrentItem();

        if (currentItem == null) {
            return;
        }

        final FragmentActivity context = getActivity();
        if(context == null) {
            nolog.isLoggingEnabled();
            return;
        }

        String artist;
        String title;
        String album;

        artist = Commons.getMediaItemArtistName(context, currentItem);
        title = Commons.getMediaItemTitle(context, currentItem);
        album = Commons.getMediaItemAlbumTitle(context, currentItem);

        m_txtview_title.setText(title);
        m_txtview_artist.setText(artist);
        m_txtview_album.setText(album);
    }

    private void setPlayToggleButtonBackground() {
        if (mBinder == null) {
            return;
        }

        if (m_imgbtn_play_toggle != null) {
            if (mBinder.getPlaybackState() == 1) {
                m_imgbtn_play_toggle.setImageLevel(TOGGLE_PAUSE_IMAGE_LEVEL);
            }
            else {
                m_imgbtn_play_toggle.setImageLevel(TOGGLE_PLAY_IMAGE_LEVEL);
            }
        }
    }

    /**
     * Runs on the main thread from the timer. Progress is in milliseconds, which matches the
     * maximum that setSeekBarValueForTrack sets.
     */
    private void setSeekBarValue() {
        final int milliseconds = getPlayTime();
        mSeekbar.setProgress(milliseconds);
        refreshPlayTimeText(milliseconds);
    }

    /**
     * Resets the seek bar maximum to the new item's duration, so progress in milliseconds fits: a
     * 240 s item gives a max of 240000. With no current item the max is 0.
     */
    private void setSeekBarValueForTrack() {
        if(mBinder == null) {
            return;
        }

        int durationSec = 0;
        final int milliseconds = getPlayTime();
        final int seconds = milliseconds / 1000;

        final MediaItem mediaItem = mBinder.getCurrentItem();
        if(mediaItem != null) {
            durationSec = (int) PlayerCommon.getCurrentItemDuration(mediaItem);
        }
        mSeekbar.setMax(durationSec * 1000);
        // If the value changes, this reaches mSeekBarChangeListener with fromUser false, so it
        // only refreshes the time text and does not seek.
        mSeekbar.setProgress(milliseconds);

        m_txtview_play_time.setText(changeDurationToTime(seconds));

        long remaining = durationSec - seconds;
        if(durationSec < seconds ) {
            remaining = 0;
        }
        final String changedTime = "/ -" + PlayerCommon.changeDurationToTime(remaining);
        m_txtview_duration_time.setText(changedTime);
    }

    /**
     * Public and static so it can size any LyricsView. With isSaveLyricsLevel set, the level is
     * also stored through LyricsUtil; updateLyricsTextSize passes false because it applies the
     * level it has just read.
     */
    public static void setTextSizeToLyricsView(final LyricsView lyricsView,
                                               final int textSizeLevelIndex, final boolean isSaveLyricsLevel) {

        if (lyricsView == null) {
            nolog.isLoggingEnabled();
            return;
        }

        if (isSaveLyricsLevel) {
            final Context context = lyricsView.getContext();
            LyricsUtil.setTextSize(context, textSizeLevelIndex);
        }

        final float lyricsTextSize = getLyricsTextSize(textSizeLevelIndex);
        final float lyricsLineSpace = getLyricsLineSpace(textSizeLevelIndex);
        // Both size and spacing use dip units, so they scale with screen density.
        lyricsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, lyricsTextSize);
        lyricsView.setLineSpacing(TypedValue.COMPLEX_UNIT_DIP, lyricsLineSpace);
    }

    private void startLyricsView() {
        if (mLyricsView != null) {
            mLyricsView.start();
        }
    }

    private void stopLyricsView() {
        if (mLyricsView != null) {
            mLyricsView.stop();
        }
    }

    private void unregisterMusicPlayerCallback() {
        if (mBinder != null) {
            mBinder.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * Lyrics scroll only when all three conditions hold: the fragment is visible, the player is in
     * state 1 and the lyrics are in sync mode. Any other combination stops them.
     */
    private void updateLyricsPlayMode() {
        final boolean isHidden = this.isHidden();
        final boolean isMusicPlayerPlaying = isMusicPlayerPlaying();
        final boolean isTypeSync = isLyricsTypeSync();
        if (!isHidden && isMusicPlayerPlaying && isTypeSync) {
            startLyricsView();
        } else {
            stopLyricsView();
        }
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before the view exists, so mBinder may be set either before or after
        // onViewCreated.
        mIsBound = BindServiceUtil.bindToService(getContext(), this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the player menu's queue-list and equalizer items on this screen.
        menu.findItem(R.id.item_player_fragment_quelist).setVisible(false);
        menu.findItem(R.id.item_player_fragment_eq).setVisible(false);

        final Context context = getContext();
        // mUiUtility is set only in initControls, so the close icon is applied only after the view
        // has been created.
        if (context != null && mUiUtility != null) {
            final Drawable icon = context.getResources().getDrawable(R.drawable.selector_btn_close_hfplayer);
            mUiUtility.setActionBarIcon(icon);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        final View view = inflater.inflate(R.layout.fragment_player_lyrics, container, false);
        initControls(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        nolog.isLoggingEnabled();
        // The callback is normally already removed in onPause; it is removed again here before
        // unbinding, and unbinding happens only if binding succeeded.
        unregisterMusicPlayerCallback();
        if (mIsBound) {
            BindServiceUtil.unbindFromService(getContext(), this);
            mIsBound = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nolog.isLoggingEnabled();
    }
    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        debugLog("onHiddenChanged() hidden[" + hidden + "]");
        // Runs in both directions: hiding stops the lyrics, while showing may start them.
        updateLyricsPlayMode();

        if (hidden) {
            return;
        }
        // Reapplies the text size from the stored level, and sets the media item again because
        // refreshLyrics skips that step while hidden.
        updateLyricsTextSize();

        if (mLyricsView == null || mBinder == null) {
            // nothing to do.
            return;
        }
        mLyricsView.setMediaItem(mBinder.getCurrentItem());
    }

    @Override
    public void onLyricsModeChanged(final LyricsView lyricsView) {
        // The lyrics icon is shown only in sync mode, and the mode also decides whether the lyrics
        // run.
        final int visibility =  lyricsView.getLyricsMode() == LyricsView.LyricsType.SYNC ? View.VISIBLE : View.INVISIBLE;
        if (mImageViewLyricsIcon != null) {
            mImageViewLyricsIcon.setVisibility(visibility);
        }

        updateLyricsPlayMode();
    }
    @Override
    public void onPause() {
        // Mirrors onResume: the lyrics, the timer and the player callback all stop while the
        // fragment is not in the foreground.
        super.onPause();
        stopLyricsView();
        stopTimer();
        unregisterMusicPlayerCallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer starts before the refresh; the second startTimer call inside refreshOnResume
        // does nothing while a timer exists.
        startTimer();
        refreshOnResume();
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // Ignores any binder that is not an IPlayerService, which leaves mBinder null.
        if ((service == null) || (!(service instanceof IPlayerService))) {
            final String errorString = "cannot connect(" + className.toShortString() + ").";
            nolog.isLoggingEnabled();
            return;
        }

        mBinder = ((IPlayerService) service).getPlaylistPlayer();
        if (mBinder != null) {
            mIsBound = true;
        }

        if (mBinder != null) {
            // Attaches the controller only if the view already exists; otherwise onViewCreated
            // attaches it.
            if (mLyricsView != null) {
                final LyricsMediaController controller = new LyricsMediaController(mBinder);
                mLyricsView.setMediaPlayer(controller);
            }

            // If onResume ran before the binder arrived, its binder-dependent steps returned
            // early, so they are repeated here.
            if (isResumed()) {
                refreshOnResume();
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        // The binding stays registered, so mIsBound is kept for the unbind in onDestroy; mBinder
        // keeps the last player reference.
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {

        mLyricsView = ((LyricsView) view.findViewById(R.id.Lyrics));
        if (mLyricsView != null) {
            mLyricsView.setOnLyricsModeChangeListener(this);
            // Covers the case where the service connected before the view was created.
            if (mBinder != null) {
                mLyricsView.setMediaPlayer(new LyricsMediaController(mBinder));
            }
        }

        mImageViewLyricsIcon = (ImageView) view.findViewById(R.id.petitlyricsIcon);
        if (mImageViewLyricsIcon != null) {
            mImageViewLyricsIcon.setOnClickListener(
                    new LyricsUtil.SimpleOnClickListener());
            // Stays hidden until onLyricsModeChanged reports sync mode.
            mImageViewLyricsIcon.setVisibility(View.INVISIBLE);
        }

        // Each of the three buttons sets itself ON and the other two OFF, then applies and saves
        // level 2, 1 or 0 respectively.
        mImageButtionLyricsTextsizeLarge =
                ((ImageButton) view.findViewById(R.id.lyrics_text_size_large));
        mImageButtionLyricsTextsizeLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mImageButtionLyricsTextsizeLarge
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
                mImageButtionLyricsTextsizeMedium
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                mImageButtionLyricsTextsizeSmall
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                setTextSizeToLyricsView(mLyricsView, 2, true);
            }
        });

        mImageButtionLyricsTextsizeMedium =
                ((ImageButton) view.findViewById(R.id.lyrics_text_size_medium));
        mImageButtionLyricsTextsizeMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mImageButtionLyricsTextsizeLarge
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                mImageButtionLyricsTextsizeMedium
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
                mImageButtionLyricsTextsizeSmall
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                setTextSizeToLyricsView(mLyricsView, 1, true);
            }
        });

        mImageButtionLyricsTextsizeSmall =
                ((ImageButton) view.findViewById(R.id.lyrics_text_size_small));
        mImageButtionLyricsTextsizeSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mImageButtionLyricsTextsizeLarge
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                mImageButtionLyricsTextsizeMedium
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
                mImageButtionLyricsTextsizeSmall
                        .setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
                setTextSizeToLyricsView(mLyricsView, 0, true);
            }
        });

        // Must come after all three buttons are assigned, because it sets the image level of each
        // one.
        updateLyricsTextSize();
        super.onViewCreated(view, savedInstanceState);
        mIsViewCreated = true;
    }

    private static void debugLog(final String s) {
    }

    /**
     * The TimerTask, and with it its Handler, is constructed here on the calling thread. Called
     * from onResume on the main thread, setSeekBarValue is therefore posted back to that thread.
     * The first run is immediate, then it repeats every SEEK_BAR_UPDATE_PERIOD ms on a non-daemon
     * timer thread.
     */
    public void startTimer() {
        if (mPlayTimeUpdateTimer == null) {
            mPlayTimeUpdateTimer = new Timer(false);
            mPlayTimeUpdateTimer.schedule(new TimerTask() {
                private Handler mHandler = new Handler();
                @Override
                public void run() {
                    // update seekbar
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
            // A cancelled Timer cannot schedule new tasks, so the field is cleared and the next
            // startTimer builds a new one.
            mPlayTimeUpdateTimer.cancel();
            mPlayTimeUpdateTimer = null;
        }
    }

    /**
     * Reads the stored level and applies it without saving it again. Unknown levels fall into the
     * default branch and show the small button, which matches the size applied. All three buttons
     * must already be assigned.
     */
    public void updateLyricsTextSize() {
        final int textSizeLevel = LyricsUtil.getTextSize(getActivity());
        setTextSizeToLyricsView(mLyricsView, textSizeLevel, false);
        switch (textSizeLevel) {
        case 2:
            mImageButtionLyricsTextsizeSmall.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            mImageButtionLyricsTextsizeMedium.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            mImageButtionLyricsTextsizeLarge.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
            break;
        case 1:
            mImageButtionLyricsTextsizeSmall.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            mImageButtionLyricsTextsizeMedium.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
            mImageButtionLyricsTextsizeLarge.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            break;
        default:
            mImageButtionLyricsTextsizeSmall.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_ON);
            mImageButtionLyricsTextsizeMedium.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            mImageButtionLyricsTextsizeLarge.setImageLevel(TOGGLE_TEXT_SIZE_IMAGE_LEVEL_OFF);
            break;
        }
    }

    final View.OnClickListener mPlayToggleButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Reads mBinder once, so the null check and the call use the same reference.
            final IPlaylistPlayer binder = mBinder;

            if (binder == null) {
                return;
            }

            binder.playToggle();
        }
    };

    final View.OnClickListener mSkipButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final IPlaylistPlayer binder = mBinder;

            if (binder == null) {
                return;
            }

            binder.skipToNext();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {

            // If the user is changing the progress, catch it
            if (fromUser) {
                final IPlaylistPlayer binder = mBinder;

            if (binder == null) {
                return;
            }

            final MediaItem currentItem = binder.getCurrentItem();
            if (currentItem != null) {
                    binder.seek(progress);
                }
            }
            // On every change, the text is refreshed from the player's reported position rather
            // than from the progress value.
            refreshPlayTimeText(getPlayTime());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
    };

    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(final MusicPlayer musicPlayer, final int state) {

            // States 1 and 2 refresh the track info, seek bar and lyrics; state 0 refreshes only
            // the play image and whether the lyrics run; other states are ignored.
            switch (state) {
                case 1:
                case 2:
                    refreshOnTrackChange();
                    break;
                case 0:
                    setPlayToggleButtonBackground();
                    updateLyricsPlayMode();
                    break;
                default:
                    break;
            }
        }
    };
}
