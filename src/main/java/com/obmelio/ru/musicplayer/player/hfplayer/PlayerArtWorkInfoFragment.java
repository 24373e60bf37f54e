/*
 * Shows a text panel of technical and tag details for the bound playlist player's current track,
 * and closes itself when tapped. onCreate binds to the player service. Once the service is
 * connected, refreshOnResume fetches the current item, registers a player callback and redraws.
 * getMusicInfoList merges the service's latest audio track info with the item's metadata into
 * eight title/value rows, and getInfoText styles those rows into one Spannable for the single
 * TextView. The callback is removed on pause and destroy, and its track-change and track-info
 * messages redraw the panel.
 */
package com.obmelio.ru.musicplayer.player.hfplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmelio.AudioTrackInfo;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.player.MusicPlayerInfoEntity;
import com.obmelio.ru.musicplayer.service.IPlayerService;
import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;
import com.obmelio.ru.musicplayer.service.util.BindServiceUtil;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import java.util.ArrayList;
import java.util.List;

public class PlayerArtWorkInfoFragment
		extends Fragment
		implements ServiceConnection {
    /**
     * Tag under which the close handler looks this fragment up in the parent's child fragment
     * manager before removing it.
     */
    static final String TAG = "PlayerArtWorkInfoFragment";

	//-------------------------------------------------------
    // attribute
	//-------------------------------------------------------
    private View m_view_background;
    /**
     * The single view that receives the whole styled block; it is assigned in onCreateView, and
     * updateControlsForContentInfo skips drawing while getView is still null.
     */
    private TextView m_txtview_content_info;
    /**
     * Track whose metadata fills the file size, genre, composer, year and path rows; reloaded on
     * resume, on connection and on track-change messages.
     */
    private MediaItem m_currentItem;

	//-------------------------------------------------------
    // attribute (service)
	//-------------------------------------------------------
    private IPlaylistPlayer mBinder;
    private boolean mIsBound = false;
	/**
	 * Set once the view exists, so onServiceConnected redraws only when there is a text view to
	 * fill.
	 */
	private boolean mIsViewCreated = false;

	//-------------------------------------------------------
    // methods : privates
	//-------------------------------------------------------
    private Spannable getInfoText(List<MusicPlayerInfoEntity> musicInfoList) {
        if (null == getActivity()) {
            return null;
        }

        // get color id.
        final int textColorTitle = getResources().getColor(R.color.text_color_004);
        final int textColorValue = getResources().getColor(R.color.text_color_005);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        for (MusicPlayerInfoEntity entity : musicInfoList) {
            int start, end;

            // TYPEFACE(title)
            TypefaceSpan typefaceSpanTitle = new TypefaceSpan("sans-serif-light");

            // TEXT COLOR(title)
            ForegroundColorSpan typeColorSpanTitle = new ForegroundColorSpan(textColorTitle);

            // Set title.
            String title = entity.getTitle() + " : ";
            start = sb.length();
            sb.append(title);
            end = sb.length();
            // Exclusive-exclusive flags stop a span from growing over text appended right after
            // it, so the value keeps its own style instead of inheriting the title's.
            sb.setSpan(typefaceSpanTitle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(typeColorSpanTitle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // TYPEFACE(value)
            TypefaceSpan typefaceSpanValue = new TypefaceSpan("sans-serif");

            // TEXT COLOR(value)
            ForegroundColorSpan typeColorSpanValue = new ForegroundColorSpan(textColorValue);

            // Set value.
            String value = entity.getValue() + "\n";
            start = sb.length();
            sb.append(value);
            end = sb.length();
            sb.setSpan(typefaceSpanValue, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(typeColorSpanValue, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return sb;
    }

    //--------------------------------------------------
    /**
     * Get MusicPlayerInfoEntity list.
     */
    @NonNull
    private List<MusicPlayerInfoEntity> getMusicInfoList() {
        // These placeholders stay when the service is not connected, has no track info, or has no
        // current item.
        String format = "---";
        String sampling_rate = "---";
        String bit_depth = "---";
        String file_size = "---";
        String genre = "---";
        String composer = "---";
        String year = "----";
        String file_path = "----";

        List<MusicPlayerInfoEntity> list = new ArrayList<>();

        // Format, sample rate and bit depth come from the service's latest reported track info
        // rather than from the item; the callback's track-info case redraws when new info arrives.
        final AudioTrackInfo trackInfo;
        if (mBinder != null) {
            trackInfo = mBinder.getLatestAudioTrackInfo();
        } else {
            trackInfo = null;
        }

        if (null != trackInfo) {
            format = PlayerCommon.getDisplayedFormatStringEx(trackInfo);
            sampling_rate = PlayerCommon.getOriginalSamplingRateString(trackInfo);
            bit_depth = PlayerCommon.getBitDepth(trackInfo);
        }

        // Once an item exists, size, genre, composer and path are overwritten unconditionally with
        // its values.
        if(m_currentItem != null) {
            // metadata keys: 137 size, 81 genre, 91 composer, 127 year, 136 path
            long nSize =  m_currentItem.getLong(MediaItemProperty.FileSize);
            file_size = Commons.changeFileSizeUnit(nSize);
            genre = m_currentItem.getString(MediaItemProperty.Genre);
            composer = m_currentItem.getString(MediaItemProperty.Composer);
            long nYear = m_currentItem.getLong(MediaItemProperty.Year);
            // A year of zero or below keeps the four-dash placeholder, so "0" is never shown.
            if(nYear > 0) {
                year = String.valueOf(nYear);
            }
            file_path = m_currentItem.getString(MediaItemProperty.FilePath);
        }


        MusicPlayerInfoEntity entFormat = new MusicPlayerInfoEntity();
        entFormat.setTitle(getString(R.string.ONKTitleFormat));
        entFormat.setValue(format);
        list.add(entFormat);

        MusicPlayerInfoEntity entSampling_rate = new MusicPlayerInfoEntity();
        entSampling_rate.setTitle(getString(R.string.ONKTitleSampleRate));
        entSampling_rate.setValue(sampling_rate);
        list.add(entSampling_rate);

        MusicPlayerInfoEntity entBit_depth = new MusicPlayerInfoEntity();
        entBit_depth.setTitle(getString(R.string.ONKTitleQuantizationBitRate));
        entBit_depth.setValue(bit_depth);
        list.add(entBit_depth);

        MusicPlayerInfoEntity entFile_size = new MusicPlayerInfoEntity();
        entFile_size.setTitle(getString(R.string.ONKTitleFileSize));
        entFile_size.setValue(file_size);
        list.add(entFile_size);

        MusicPlayerInfoEntity entGenre = new MusicPlayerInfoEntity();
        entGenre.setTitle(getString(R.string.ONKTitleGenre));
        entGenre.setValue(genre);
        list.add(entGenre);

        MusicPlayerInfoEntity entComposer = new MusicPlayerInfoEntity();
        entComposer.setTitle(getString(R.string.ONKTitleComposer));
        entComposer.setValue(composer);
        list.add(entComposer);

        MusicPlayerInfoEntity entYear = new MusicPlayerInfoEntity();
        entYear.setTitle(getString(R.string.ONKTitleYear));
        entYear.setValue(year);
        list.add(entYear);

        MusicPlayerInfoEntity entFile_path = new MusicPlayerInfoEntity();
        entFile_path.setTitle(getString(R.string.ONKTitleFilePath));
        entFile_path.setValue(file_path);
        list.add(entFile_path);

        return list;
    }

    /**
     * Initialize control for contents info.
     */
    private void initControlsForContentInfo(View view) {
        /* background view */
        m_view_background = view.findViewById(R.id.view_background);
        m_view_background.setOnClickListener(mClickListener);

        /* scrollview */
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.ScrollView_info);
        // A ScrollView has one direct child, so child 0 is the content root that covers the
        // scrolled area.
        View scrollViewRoot = scrollView.getChildAt(0);
        scrollViewRoot.setOnClickListener(mClickListener);

        /* contents info */
        m_txtview_content_info = (TextView) view.findViewById(R.id.text_view_info_content);
    }

	//--------------------------------------------------
	/**
	 * refresh data onResume() and on service connection
	 *
	 */
	private void refreshOnResume() {
		/* get current item */
		IPlaylistPlayer playlistPlayer = mBinder;
		if (playlistPlayer == null) {
			return;
		}
		m_currentItem = playlistPlayer.getCurrentItem();

		registerMusicPlayerCallback();
		updateControlsForContentInfo();
	}

    private void registerMusicPlayerCallback() {
        IPlaylistPlayer mMusicPlayer = mBinder;
        if (mMusicPlayer != null) {
            mMusicPlayer.addMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    private void unregisterMusicPlayerCallback() {
        IPlaylistPlayer mMusicPlayer = mBinder;
        if (mMusicPlayer != null) {
            mMusicPlayer.removeMusicPlayerCallback(mMusicPlayerCallback);
        }
    }

    private void updateControlsForContentInfo() {
        if (null == getActivity()) {
            return;
        }

        View view = getView();
        if (null == view) {
            return;
        }

        final List<MusicPlayerInfoEntity> musicInfoList = getMusicInfoList();
        m_txtview_content_info.setText(getInfoText(musicInfoList));
    }

	//-------------------------------------------------------
    // override methods
	//-------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

		// The connection can arrive before or after the view exists. Both onServiceConnected and
		// onResume lead to refreshOnResume, so neither order loses the first draw.
		mIsBound = BindServiceUtil.bindToService(getContext(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_art_work_content_info_dap_obmelio, container, false);
        initControlsForContentInfo(v);

        return v;
    }

    @Override
    public void onDestroy() {
        // The callback is removed before unbinding because removal goes through mBinder, the
        // player obtained over this binding.
        unregisterMusicPlayerCallback();

		if (mIsBound) {
			BindServiceUtil.unbindFromService(getContext(), this);
			mIsBound = false;
		}

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in refreshOnResume, so a paused panel receives no player
        // messages.
        unregisterMusicPlayerCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh data
        refreshOnResume();
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only a binder that implements IPlayerService is accepted. Otherwise mBinder stays unset
		// and the refresh methods return early.
		if (service != null && service instanceof IPlayerService) {
			final IPlayerService playerService = (IPlayerService) service;
			mBinder = playerService.getPlaylistPlayer();
			mIsBound = true;

			m_currentItem = mBinder.getCurrentItem();
			
			if (mIsViewCreated) {
				// refresh data
				refreshOnResume();
			}
		} else {
			debugLog("cannot connect(" + name.toShortString() + ").");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		mIsViewCreated = true;
    }
	
	//-------------------------------------------------------
    // listeners
	//-------------------------------------------------------
    // MusicPlayer listener
    private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
        @Override
        public void callback(MusicPlayer sender, int msgid) {
            switch (msgid) {
            case 1:
            case 2:{
				// track changed
				debugLog("music player track did chaged(" + msgid + ")");

				final IPlaylistPlayer mylistPlayer = mBinder;
				if (null == mylistPlayer) {
					return;
				}
				m_currentItem = mylistPlayer.getCurrentItem();

                updateControlsForContentInfo();
            }
            break;

            // Only the track info changed, so the item is kept and the redraw picks up the new
            // format, rate and depth.
            case 9:{
                // audio track info received
                updateControlsForContentInfo();
            }
            break;

            default:
                //Nothing
                break;
            }
        }
    };

	/**
	 * listener for info view(for landscape).
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			debugLog("onClick");

			FragmentManager childFm = getParentFragment().getChildFragmentManager();
			FragmentTransaction transaction = childFm.beginTransaction();
			Fragment frg = childFm.findFragmentByTag(TAG);
			transaction.remove(frg);
			transaction.commit();

			PlayerArtWorkHfPlayerActivity.setArtworkPlayerFragmentState(PlayerArtWorkHfPlayerActivity.ArtWorkPlayerFragmentState.PLAYER);

			Fragment fragment = getParentFragment();
			if(fragment != null){
				if (fragment instanceof PlayerArtWorkHfPlayerFragment) {
					PlayerArtWorkHfPlayerFragment playerFragment = (PlayerArtWorkHfPlayerFragment)fragment;
					playerFragment.setFlickEnable(true);
				}
			}
		}
	};

	private static void debugLog(String message) {}
}
