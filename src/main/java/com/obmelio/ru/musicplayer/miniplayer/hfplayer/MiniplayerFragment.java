/*
 * Shows a compact player bar with album art, title, album and artist text, a play toggle and a
 * skip button, and opens the full player on a tap or an upward fling. onCreate binds to the player
 * service. When the connection arrives, the fragment keeps the IPlaylistPlayer, registers the
 * event callback, fills the views and attaches the skip touch listener. The callback is added in
 * onResume and removed in onPause, on disconnect and in onDestroy. onDestroy also unbinds when
 * mIsBound is set. If there is no binder or the queue is empty, playback and navigation requests
 * show a toast instead.
 */
package com.obmelio.ru.musicplayer.miniplayer.hfplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.AlbumArtCacheManager;
import com.obmelio.ru.musicplayer.player.MiniplayerSkipButtonOnTouchListener;
import com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

public class MiniplayerFragment
        extends Fragment
        implements View.OnTouchListener {
    private static final String TAG = "MiniplayerFragment";
    /**
     * Set from the bindToService result and again on connection. It stays true after a disconnect
     * so that onDestroy still unbinds.
     */
    private boolean mIsBound = false;
    private IPlaylistPlayer mBinder;
    private RelativeLayout m_relative_layout_miniplayer;
    private ImageView m_image_view_miniplayer_album_art;
    private TextView m_text_view_miniplayer_content_title;
    private TextView m_text_view_miniplayer_album_title;
    private TextView m_text_view_miniplayer_artist_title;
    private ImageButton mPlayToggleButton;
    private ImageButton mSkipButton;
    private GestureDetector mGestureDetector;
    private Toast mToast;
    /**
     * The play toggle's drawable is switched by image level: level 1 shows pause while the state
     * is 1, and level 0 shows play otherwise.
     */
    private static final int TOGGLE_PAUSE_IMAGE_LEVEL = 1;
    private static final int TOGGLE_PLAY_IMAGE_LEVEL = 0;
    private IMusicPlayerCallback mMusicPlayerCallback
            = new IMusicPlayerCallback() {
        @Override
        public void callback(
                MusicPlayer player,
                int eventType) {

            // Event 1 reloads the text and art, which also refreshes the button. Event 0 only
            // reads the playback state and updates the button.
            if (eventType == 1) {
                refreshContentInfoText();

            } else if (eventType == 0) {
                final int state = player.getPlaybackState();
                refreshPlayButtonImage(state);
            }
        }
    };

    private View.OnClickListener mPlayToggleClickListener
            = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mBinder is read once, so the null check and the calls use the same reference even if
            // a disconnect clears the field.
            final IPlaylistPlayer binder = mBinder;
            if (binder != null) {
                if (!binder.isCurrentQueueEmpty()) {
                    binder.playToggle();
                    return;
                }
            }

            // Reached when there is no binder or when the queue is empty.
            showToast();
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder service) {
            // A binder that is not an IPlayerService is logged and ignored. mBinder stays null and
            // mIsBound keeps its value from the bind call.
            if (service == null
                    || !(service instanceof IPlayerService)) {
                final String message = "cannot connect("
                        + name.toShortString() + ").";
                nolog.log();
                return;
            }

            final IPlayerService binder = (IPlayerService) service;
            mBinder = binder.getPlaylistPlayer();
            mIsBound = true;

            // The callback is registered before the views are refreshed, so later events update
            // the bar.
            registerMusicPlayerCallback();

            final IPlaylistPlayer playlistPlayer = mBinder;
            if (playlistPlayer != null) {
                refreshContentInfoText();

                final int playbackState
                        = playlistPlayer.getPlaybackState();
                refreshPlayButtonImage(playbackState);
                // Attaches the skip listener when the views already exist. If the views come
                // later, onViewCreated attaches it instead.
                setTouchListener();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays, so mIsBound is kept for onDestroy. The stale binder and its
            // callback are dropped.
            unregisterMusicPlayerCallback();
            // The callback is removed before mBinder is cleared, because the unregister helper
            // reads mBinder.
            mBinder = null;
        }
    };

    private final GestureDetector.SimpleOnGestureListener mOnGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY) {
            // Screen y grows downward, so a negative velocityY is an upward fling. Downward flings
            // are ignored.
            if (velocityY < 0) {
                startPlayerActivity();
            }
            return false;
        }

        @Override
        public boolean onSingleTapUp(
                MotionEvent e) {
            startPlayerActivity();
            return false;
        }
    };

    private void refreshContentInfoText() {
        if (mBinder == null) {
            return;
        }

        final IPlaylistPlayer binder = mBinder;
        // The button is refreshed on every text refresh, so event 1 and onResume also update it.
        refreshPlayButtonImage(binder.getPlaybackState());

        final MediaItem mediaItem = binder.getCurrentItem();
        final Context context = getContext();
        if (context == null) {
            return;
        }
        Drawable defaultAlbumArt 
                = AlbumArtCacheManager.getAlbumArtDrawable(
                        context,mediaItem,0,null);

        m_image_view_miniplayer_album_art.setImageDrawable(defaultAlbumArt);


        // When the queue is empty, these empty strings clear the labels.
        String contentTitleText = "";
        String albumTitleText = "";
        String artistTitleText = "";
        if (!binder.isCurrentQueueEmpty()) {
            contentTitleText = Commons.getMediaItemTitle(context, mediaItem);
            albumTitleText = Commons.getMediaItemAlbumTitle(context, mediaItem);
            artistTitleText = Commons.getMediaItemArtistName(context, mediaItem);
        }

        if (m_text_view_miniplayer_content_title != null) {
            m_text_view_miniplayer_content_title.setText(contentTitleText);
        }
        if (m_text_view_miniplayer_album_title != null) {
            m_text_view_miniplayer_album_title.setText(albumTitleText);
        }
        if (m_text_view_miniplayer_artist_title != null) {
            m_text_view_miniplayer_artist_title.setText(artistTitleText);
        }
    }

    private void refreshPlayButtonImage(final int state) {
        if (mPlayToggleButton == null) {
            return;
        }

        if (state == 1) {
            mPlayToggleButton.setImageLevel(TOGGLE_PAUSE_IMAGE_LEVEL);
        } else {
            mPlayToggleButton.setImageLevel(TOGGLE_PLAY_IMAGE_LEVEL);
        }
    }

    private void registerMusicPlayerCallback() {
        final IPlaylistPlayer binder = mBinder;
        if (binder != null) {
            binder.addMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    private void setTouchListener() {
        final IPlaylistPlayer binder = mBinder;
        final Context context = getContext();
        if (binder == null || context == null) {
            return;
        }

        // The skip button may be absent from the layout. In that case no listener is attached.
        if (mSkipButton != null && context != null) {
            MiniplayerSkipButtonOnTouchListener listener
                    = new MiniplayerSkipButtonOnTouchListener(
                    context,
                    binder.getPlayer(),
                    true,
                    binder);

            mSkipButton.setOnTouchListener(listener);
        }
    }

    private void showToast() {
        final Context context = getContext();
        // One Toast is reused. The first call creates it, if a context exists. Later calls reset
        // the text and show the same toast again, so rapid taps do not queue up several toasts.
        if (mToast == null) {
            if (context != null) {
                mToast = Toast.makeText(context, R.string.ONKEmptyPlaylistMessage, Toast.LENGTH_SHORT);
                mToast.show();
            }
        } else {
            mToast.setText(R.string.ONKEmptyPlaylistMessage);
            mToast.show();
        }
    }

    private void startPlayerActivity() {
        final IPlaylistPlayer binder = mBinder;

        // Opening the full player needs a bound binder with a non-empty queue.
        if (binder == null || binder.isCurrentQueueEmpty()) {
            showToast();
            return;
        }
        Intent intent = new Intent(getActivity(), PlayerArtWorkHfPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // CLEAR_TOP brings an existing player activity forward and clears the activities above it,
        // instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void unregisterMusicPlayerCallback() {
        final IPlaylistPlayer binder = mBinder;
        if (binder != null) {
            binder.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result of the bind call is stored so that onDestroy unbinds even if the connection
        // never arrives.
        mIsBound = BindServiceUtil
                .bindToService(getContext(), mConnection);
        // The gesture detector is built before any view exists, so onTouch always has one to use.
        mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_miniplayer_hfplayer,
                        container,
                        false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The callback is removed while mBinder is still set, and then the fragment unbinds.
        unregisterMusicPlayerCallback();
        if (mIsBound) {
            BindServiceUtil.unbindFromService(getContext(), mConnection);
            mIsBound = false;
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // Events are received only while the fragment is resumed. onResume registers again and
        // refreshes to catch up on changes missed while paused.
        unregisterMusicPlayerCallback();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        registerMusicPlayerCallback();
        refreshContentInfoText();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Passes touches on the root view to the detector, which starts the player activity on a
        // single tap or an upward fling.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(
            View view,
            @Nullable Bundle savedInstanceState) {
        m_relative_layout_miniplayer = (RelativeLayout) view.findViewById(R.id.layout_miniplayer);
        m_image_view_miniplayer_album_art = (ImageView) view.findViewById(R.id.image_view_art_work);
        if(m_relative_layout_miniplayer!=null){
            m_relative_layout_miniplayer.setVisibility(View.VISIBLE);
            // A null listener gives the layout no click action. View.setOnClickListener still
            // marks the layout clickable.
            m_relative_layout_miniplayer.setOnClickListener(null);
        }
        m_text_view_miniplayer_content_title = (TextView) view.findViewById(R.id.text_view_title);
        m_text_view_miniplayer_album_title = (TextView) view.findViewById(R.id.text_view_albumTitle);
        m_text_view_miniplayer_artist_title = (TextView) view.findViewById(R.id.text_view_artist);

        mPlayToggleButton
                = (ImageButton) view.findViewById(R.id.imageButton_play_toggle);
        if (mPlayToggleButton != null) {
            mPlayToggleButton.setOnClickListener(mPlayToggleClickListener);
        }
        mSkipButton = (ImageButton) view.findViewById(R.id.imageButton_skip);
        // Attaches the skip listener if the service connected before the views were created.
        // Otherwise the listener is attached on connection.
        setTouchListener();
        view.setOnTouchListener(this);

    }
}
