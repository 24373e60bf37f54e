/*
 * Shows lyrics for the playlist player's current track in a LyricsView, with text-size buttons and
 * a button that opens an activity-level LyricsFragment. onCreate binds to the player service.
 * onServiceConnected and onResume hand the view a LyricsMediaController and, while resumed,
 * register a player callback that onPause and onDestroy remove. updateLyricsPlayMode starts the
 * view only while neither this fragment nor its parent is hidden, the player is playing and the
 * lyrics are synchronized, and stops it otherwise. onHiddenChanged also toggles flick on a parent
 * player fragment, locking it while these lyrics are visible.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.lyrics.LyricsMediaController;
import com.obmelio.ru.musicplayer.lyrics.LyricsUtil;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.view.LyricsView;

/**
 * PlayerArtWorkLyricsFragment
 */
public class PlayerArtWorkLyricsFragment
        extends Fragment
        implements ServiceConnection
		,LyricsView.OnLyricsModeChangeListener
{
    private final static String TAG = "PlayerArtWorkLyricsFragment";

    //-------------------------------------------------------
    // attribute (service)
    //-------------------------------------------------------
    private IPlaylistPlayer mBinder;
    private boolean mIsDefaultModeFlag = false;
    /**
     * True only after a connection that supplied a non-null player, and false after disconnection
     * or destroy; it guards the direct mBinder calls in the lifecycle methods.
     */
    private boolean mIsBound = false;
    private boolean mBindRequested = false;

    //-------------------------------------------------------
    // attribute
    //-------------------------------------------------------
    private LyricsView mLyricsView;
    /**
     * Visible only while the lyrics are in SYNC mode.
     */
    private ImageButton mPetitlyricsIcon;

	private ImageButton m_imgbtn_lyrics_extension;
	private ImageButton m_imgbtn_lyrics_textsize_large; // font L
	private ImageButton m_imgbtn_lyrics_textsize_medium; // font M
	private ImageButton m_imgbtn_lyrics_textsize_small; // font S

    //-------------------------------------------------------
    // override methods
    //-------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bind result is kept in mBindRequested, so onDestroy unbinds even before a
        // connection. mIsBound comes only from onServiceConnected.
        mBindRequested = BindServiceUtil.bindToService(getContext(), this);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_art_work_lyrics_hfplayer, container, false);
        // Must run before onViewCreated, which restores the text size through the buttons found
        // here.
        initControls(v); // initialize members
        return v;
    }

    @Override
    public void onDestroy() {
		// Each step checks its own flag, because callback removal needs a connected player while
		// unbinding needs only a successful bind request.
		if (mIsBound) {
			mBinder.removeMusicPlayerCallback(mMusicPlayerCallback);
			mIsBound = false;
		}
		if (mBindRequested) {
			BindServiceUtil.unbindFromService(getContext(), this);
			mBindRequested = false;
		}

        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        debugLog("onHiddenChanged() hidden[" + hidden + "]");

		Fragment fragment = getParentFragment();
		if(fragment != null) {
			if (hidden) {
				// This tag matches the TAG under which the info fragment removes itself.
				Fragment f = fragment.getChildFragmentManager().findFragmentByTag("PlayerArtWorkInfoFragment");
				if(f != null) { // keep flick locked while the info fragment is shown
					if (fragment instanceof PlayerArtWorkHfPlayerFragment) {
						PlayerArtWorkHfPlayerFragment playerFragment = (PlayerArtWorkHfPlayerFragment)fragment;
						playerFragment.setFlickEnable(false);
					}
				} else {
					if (fragment instanceof PlayerArtWorkHfPlayerFragment) {
						PlayerArtWorkHfPlayerFragment playerFragment = (PlayerArtWorkHfPlayerFragment)fragment;
						playerFragment.setFlickEnable(true);
					}
				}
			}	else {
				if (fragment instanceof PlayerArtWorkHfPlayerFragment) {
					PlayerArtWorkHfPlayerFragment playerFragment = (PlayerArtWorkHfPlayerFragment)fragment;
					playerFragment.setFlickEnable(false);
				}
			}
		}

        updateLyricsPlayMode();

        if (null != mLyricsView && null != mBinder) {
            if (!hidden) {
                // refresh media item when shown
                mLyricsView.setMediaItem(mBinder.getCurrentItem());
            }
        }
    }

	@Override
	public void onLyricsModeChanged(LyricsView view) {
		LyricsView.LyricsType type = view.getLyricsMode();

		switch (type) {
			case SYNC:
				mPetitlyricsIcon.setVisibility(View.VISIBLE);
				break;
			default:
				mPetitlyricsIcon.setVisibility(View.INVISIBLE);
				break;
		}

		updateLyricsPlayMode();
	}

    @Override
    public void onPause() {
        // The view is stopped whether or not a player is bound; the callback is removed only when
        // one is.
        if (mIsBound) {
            mBinder.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
        stopLyricsView();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs only when already connected; otherwise onServiceConnected does this work when the
        // connection arrives. A new LyricsMediaController is built on each resume.
        if (mIsBound) {
            mBinder.addMusicPlayerCallback(mMusicPlayerCallback);
            // refresh lyrics
            refreshLyrics();

            if (null != mLyricsView) {
                mLyricsView.setMediaPlayer(new LyricsMediaController(mBinder));
            }
        }

        super.onResume();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service != null && service instanceof IPlayerService) {
            final IPlayerService playerService = (IPlayerService) service;
            mBinder = playerService.getPlaylistPlayer();

            // The flag becomes true only when the service actually supplies a player.
            if (mBinder != null) {
                mIsBound = true;
            }

            if (mIsBound) {
                if (null != mLyricsView) {
                    mLyricsView.setMediaPlayer(new LyricsMediaController(this.mBinder));
                }

                // Registers only when resumed, so the callback is added once. If the fragment is
                // not yet resumed, onResume registers it later.
                if (isResumed()) {
                    mBinder.addMusicPlayerCallback(mMusicPlayerCallback);

                    //  refresh lyrics
                    refreshLyrics();
                }
            }
        } else {
            debugLog("cannot connect(" + name.toShortString() + ").");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared, so the lifecycle methods stop calling the player while mBinder
        // keeps its last value.
        mIsBound = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the saved text size now that initControls has found the size buttons.
        updateLyricsTextSize();

		FragmentActivity activity  = getActivity();

		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			// Adds the activity-level LyricsFragment once, reusing one already found by tag. It is
			// hidden unless the activity's fragment state is STATE_LYRICS.
			Fragment f = fm.findFragmentByTag("LyricsFragment");
			FragmentTransaction transaction = fm.beginTransaction();
			if (null == f) {
				f = new LyricsFragment();
				transaction.add(R.id.fragment, f, "LyricsFragment");
			}

			if(PlayerArtWorkHfPlayerActivity.getPlayerFragmentState() != PlayerArtWorkHfPlayerActivity.PlayerFragmentState.STATE_LYRICS){
                transaction.hide(f);
			}
			transaction.commit();
		}
	}

    //-------------------------------------------------------
    // listeners
    //-------------------------------------------------------
    // MusicPlayer listener
    private final IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(MusicPlayer sender, int msgid) {
            switch (msgid) {
                case 1:
                case 2: {
                    // track changed
                    debugLog("music player track did chaged(" + msgid + ")");
                    refreshLyrics();
                }
                break;

                case 0: {
                    // play status changed
                    updateLyricsPlayMode();
                }
                break;

                default:
                    //Nothing
                    break;
            }
        }
    };

    //-------------------------------------------------------
    // methods : privates
    //-------------------------------------------------------
    /**
     * Initialize this fragment.
     */
    private void initControls(View view) {
        /* lyrics list */
        mLyricsView = (LyricsView) view.findViewById(R.id.Lyrics);
		mLyricsView.setOnLyricsModeChangeListener(this);

        /* Petit Lyrics */
        mPetitlyricsIcon = (ImageButton) view.findViewById(R.id.petitlyricsIcon);
        // The icon and the extension button are null-checked. The three size buttons are used
        // directly, here and in updateLyricsTextSize.
        if(null != mPetitlyricsIcon) {
            mPetitlyricsIcon.setOnClickListener(new LyricsUtil.SimpleOnClickListener());
            mPetitlyricsIcon.setVisibility(View.INVISIBLE);
        }

		/* for extension */
		m_imgbtn_lyrics_extension = (ImageButton) view.findViewById(R.id.lyrics_extension);
		if (null != m_imgbtn_lyrics_extension) {
			m_imgbtn_lyrics_extension.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLiricsExtension();
				}
			});
		}

		/* text size(Large size) */
		m_imgbtn_lyrics_textsize_large = (ImageButton) view.findViewById(R.id.lyrics_text_size_large);
		m_imgbtn_lyrics_textsize_large.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each size button sets itself to level 1 and the other two to 0, then applies
				// size 2, 1 or 0 for large, medium or small with the flag true.
				// updateLyricsTextSize passes false instead.
				m_imgbtn_lyrics_textsize_large.setImageLevel(1);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(0);
				m_imgbtn_lyrics_textsize_small.setImageLevel(0);

				LyricsFragment.setTextSizeToLyricsView(mLyricsView, 2, true);
			}
		});

		/* text size(Medium size) */
		m_imgbtn_lyrics_textsize_medium = (ImageButton) view.findViewById(R.id.lyrics_text_size_medium);
		m_imgbtn_lyrics_textsize_medium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_imgbtn_lyrics_textsize_large.setImageLevel(0);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(1);
				m_imgbtn_lyrics_textsize_small.setImageLevel(0);

				LyricsFragment.setTextSizeToLyricsView(mLyricsView, 1, true);
			}
		});

		/* text size(Small size) */
		m_imgbtn_lyrics_textsize_small = (ImageButton) view.findViewById(R.id.lyrics_text_size_small);
		m_imgbtn_lyrics_textsize_small.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_imgbtn_lyrics_textsize_large.setImageLevel(0);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(0);
				m_imgbtn_lyrics_textsize_small.setImageLevel(1);

				LyricsFragment.setTextSizeToLyricsView(mLyricsView, 0, true);
			}
		});
    }

    /**
     * Counts as hidden if this fragment or its direct parent is hidden; fragments further up are
     * not checked.
     */
    private boolean isHiddenCheck() {
        if (isHidden()) {
            return true;
        }

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment.isHidden()) {
            debugLog("Parent Fragment is hidden.");
            return true;
        }
		return false;
    }

    private boolean isLyricsTypeSync() {
        return (null != this.mLyricsView) && (this.mLyricsView.getLyricsMode() == LyricsView.LyricsType.SYNC);
    }

    private boolean isMusicPlayerPlaying() {
        // playback state 1: playing
        return (null != this.mBinder) && (this.mBinder.getPlaybackState() == 1);
    }

    /**
     * Re-evaluates play mode first. It then gives the view the current item only when the view and
     * player exist and nothing is hidden; otherwise onHiddenChanged supplies the item once the
     * lyrics are shown.
     */
    public final void refreshLyrics() {
        updateLyricsPlayMode();

        if (null != mLyricsView && null != mBinder && !isHiddenCheck()) {
			debugLog("refreshLyrics() call setMediaItem");
			mLyricsView.setMediaItem(mBinder.getCurrentItem());
        } else {
			debugLog("could not refresh lyrics.");
        }
    }

	/**
	 * Shows the activity-level LyricsFragment and hides the fragment tagged
	 * "PlayerArtWorkHFplayerFragment". A newly created LyricsFragment is added and committed in
	 * its own transaction. A second transaction carries the show and hide, and it goes on the back
	 * stack, so popping it reverses both.
	 */
	private void startLiricsExtension() {
		FragmentActivity activity = getActivity();
		if(activity == null){
			debugLog("activity is null");
			return;
		}

		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("LyricsFragment");
		FragmentTransaction transaction = fm.beginTransaction();
		if(f == null){
			f = new LyricsFragment();
			transaction.add(R.id.fragment, f, "LyricsFragment");
			transaction.commit();
			transaction = fm.beginTransaction();
		}

		transaction.addToBackStack(null);
		transaction.show(f);
		f = fm.findFragmentByTag("PlayerArtWorkHFplayerFragment");
		if(f != null) {
			transaction.hide(f);
		}
		transaction.commit();
	}

    private void startLyricsView() {
        if (null != mLyricsView) {
            mLyricsView.start();
        }
    }

    private void stopLyricsView() {
        if (null != mLyricsView) {
            mLyricsView.stop();
        }
    }

    /**
     * Runs the view only when all three conditions hold. Synced lyrics while paused, or unsynced
     * lyrics while playing, both stop it.
     */
    private void updateLyricsPlayMode() {
        boolean stateHidden = isHiddenCheck();
        boolean stateMusicPlayerPlaying = isMusicPlayerPlaying();
        boolean stateLyricsTypeSync = isLyricsTypeSync();

        if (!stateHidden && stateMusicPlayerPlaying && stateLyricsTypeSync) {
            startLyricsView();
        } else {
            stopLyricsView();
        }
    }

	/**
	 * Reads the saved size, applies it with the flag false and sets the matching button to level
	 * 1. Any size other than 1 or 2 sets the small button. A stored 5, for example, shows small
	 * selected while the view still receives 5.
	 */
	public void updateLyricsTextSize() {
		int size = LyricsUtil.getTextSize(getActivity());

		LyricsFragment.setTextSizeToLyricsView(mLyricsView, size, false);

		// text size: 0 small, 1 medium, 2 large
		switch (size) {
			case 1:
				m_imgbtn_lyrics_textsize_small.setImageLevel(0);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(1);
				m_imgbtn_lyrics_textsize_large.setImageLevel(0);
				break;
			case 2:
				m_imgbtn_lyrics_textsize_small.setImageLevel(0);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(0);
				m_imgbtn_lyrics_textsize_large.setImageLevel(1);
				break;
			default:
				m_imgbtn_lyrics_textsize_small.setImageLevel(1);
				m_imgbtn_lyrics_textsize_medium.setImageLevel(0);
				m_imgbtn_lyrics_textsize_large.setImageLevel(0);
				break;
		}
	}

    //-------------------------------------------------------------------------------
    // methods : static
    //-------------------------------------------------------------------------------
    private static void debugLog(String message) {}
}
