/*
 * Runs an equalizer screen. It builds the widgets, places a SpectrumEQControl over a
 * SpectrumEQBackGround, and keeps the now-playing labels, the seek layout and the preset list in
 * step with the shared MusicPlayer and EQSettingManager. onCreateView finds the widgets through
 * initControls, and onViewCreated adds the two spectrum views. onResume styles those views,
 * registers listeners and starts a 500 ms play-time timer; onPause unregisters them, stops the
 * timers and stores the current EQ id. Preset taps, featured-EQ results, the EQ toggle and manager
 * callbacks all end in refreshEqPresetInfo, refreshButtonState and changeSaveButtonEnabled.
 * mSpectrumControl exists only after onViewCreated, so every method that touches it relies on that
 * order.
 */
package com.obmelio.ru.musicplayer.equalizer.dap.obmelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelio.AudioTrackInfo;
import com.obmelio.IMusicPlayerCallback;
import com.obmelio.MediaItem;
import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;
import com.obmelio.ru.musicplayer.equalizer.EQTouchControl;
import com.obmelio.ru.musicplayer.equalizer.SpectrumEQBackGround;
import com.obmelio.ru.musicplayer.equalizer.SpectrumEQControl;
import com.obmelio.ru.musicplayer.equalizer.dap.EqualizerSaveDialogFragment;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;
import com.obmelio.ru.musicplayer.view.MarqueeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EqualizerFragment extends Fragment {

	/**
	 * Request code for the featured-EQ activity. onActivityResult matches on it to apply the
	 * chosen featured EQ.
	 */
	public static final int FEATURED_EQ_REQUEST_CODE = 999;

	/**
	 * Image levels for the level-list drawables on the two toggle buttons. Each button only
	 * switches between levels 0 and 1.
	 */
	private static final int TOGGLE_PLAY_IMAGE_LEVEL = 0;
	private static final int TOGGLE_PAUSE_IMAGE_LEVEL = 1;
	private static final int TOGGLE_EQ_IMAGE_LEVEL_OFF = 0;
	private static final int TOGGLE_EQ_IMAGE_LEVEL_ON = 1;

	/**
	 * Counts the marquee's WAIT pauses since refreshEqPresetInfo last reset it. The first pause
	 * schedules a restart and the second stops the thread, so a long name scrolls at most twice
	 * per refresh.
	 */
	private int mCountMarquee;
	private MediaItem mCurrentItem;
	/**
	 * Null while the play-time timer is stopped. startTimer only creates a timer when this is
	 * null, and stopTimer cancels it and sets it back to null, so at most one timer runs.
	 */
	private Timer mPlayTimeUpdateTimer = null;
	/**
	 * True between the start and stop of a user drag on the seek layout. While it is set, the
	 * periodic updates leave the seek layout alone so they do not pull the thumb away from the
	 * finger.
	 */
	private boolean mIsSeekBarUpdateFromUser;
	/**
	 * Pixel width taken from a dimension resource. isMarqueeEnable compares the measured name
	 * width with it.
	 */
	private int mPresetEQTextWidth;
	private TextView m_txtview_preset_eq;
	private TextView m_txtview_featured_eq;
	private MarqueeView m_marqueeview_preset_eq;
	private TextView m_txtview_preset_eq_name;
	private ListView m_listview_preset;
	private TextView m_txtview_eq_name;
	private TextView m_txtview_eq_author;
	private ImageView m_imgview_eq_author;
	private ImageButton m_imgbtn_play_toggle;
	private ImageButton m_imgbtn_eq_toggle;
	private TextView m_txtview_title;
	private TextView m_txtview_artist;
	private TextView m_txtview_album;
	private TextView m_txtview_play_time;
	private TextView m_txtview_duration;
	private SeekLayout m_layout_seek;
	private View m_view_gradation;
	private SpectrumEQControl mSpectrumControl;
	private SpectrumEQBackGround mBackground;
	private Handler mHandler;
	private Runnable mRunnable;
	private MenuItem mSaveMenuButton;
	/**
	 * Setting whose row "more" button opened the popup. onOptionsItemSelected deletes this setting
	 * when the delete item is chosen.
	 */
	private EQSetting mMenuSelectedEqSetting;

	private final MusicPlayer mMusicPlayer = MusicPlayer.getSharedPlayer();
	private final EQSettingManager mEqSettingManager = EQSettingManager.getSharedManager();
	private final SettingManager mSettingManger = SettingManager.getSharedManager();

	/**
	 * new Handler() binds to the Looper of the thread that constructs the fragment. Marquee
	 * restarts and startMarquee post through this handler, so they run on that thread.
	 */
	public EqualizerFragment() {
		mPlayTimeUpdateTimer = null;
		mIsSeekBarUpdateFromUser = false;
		mHandler = new Handler();
		mRunnable = null;
		mCountMarquee = 0;
		mSaveMenuButton = null;
	}

	/**
	 * Formats whole seconds as two-digit minutes and seconds. For example, 125 gives min 2 and sec
	 * 5, so "02:05". Minutes are not wrapped into hours, so 3725 gives "62:05".
	 */
	private String changeDurationToTime(final long duration) {
		final long min = (long) (duration / 60);
		final long sec = duration % 60;
		String time = String.format("%02d", min) + ":" + String.format("%02d", sec);
		return time;
	}

	/**
	 * Does nothing until onCreateOptionsMenu has stored mSaveMenuButton. After that, save is
	 * enabled only when the equalizer is on and the current type is not 3, the same test the save
	 * click listener applies.
	 */
	private void changeSaveButtonEnabled() {

		if ("hfplayer".equals("hfplayer")) {
			if (mSaveMenuButton == null) {
				return;
			}
		}else {
			return;
		}

		final EQSettingManager manager = EQSettingManager.getSharedManager();

		if (mMusicPlayer.getEqualizerMode() && manager.getCurrentEQType() != 3) {
			mSaveMenuButton.setEnabled(true);
		} else {
			mSaveMenuButton.setEnabled(false);
		}
	}

	/**
	 * Handles a tap on a preset row. The tap turns the equalizer on, loads the setting and marks
	 * the preset label as selected.
	 */
	private void clickPresetList(final View v, final int position) {

		// Remember whether the equalizer was on before this selection
		boolean beforeEqualizerMode = mMusicPlayer.getEqualizerMode();

		// Selecting a preset always turns the equalizer on
		mMusicPlayer.setEqualizerMode(true);
		SettingManager.getSharedManager().setEqualizer(true);

		final PresetEQListAdapter adapter = (PresetEQListAdapter) m_listview_preset.getAdapter();

		// selectIndex is taken before the new setting loads, so it is the row of the preset that
		// was current before the tap. It stays -1 unless the type was 2, and since position is
		// never -1 the list then stays open.
		int selectIndex = -1;
		final int currentType = getEqSettingManager().getCurrentEQType();
		if (currentType == 2) {
			selectIndex = adapter.getItemIndexOfEqID(mEqSettingManager.getCurrentEQID());
		}

		// Row 0 is the "Flat" row and loads the unsaved setting. Other rows map onto the manager's
		// preset range: with start index 4, position 2 loads index 4 + 2 - 1 = 5.
		if (position == 0) {
			loadUnsavedEQSetting();
		} else {
			loadEQSettingAtIndex(mEqSettingManager.getPresetEqStartIndex() + position - 1);
		}

		setEQCurveEnable(true);
		setEqualizerMode(true);

		if (v != null) {
			// Highlights the tapped row at once. getView repaints the highlight from the current
			// EQ id the next time the row is drawn.
			v.setBackgroundColor(getResources().getColor(R.color.layout_color_003_alpha_10));
		}

		m_txtview_featured_eq.setSelected(false);
		m_txtview_preset_eq.setSelected(true);
		setEqModeButtonBackground(true);

		// The list closes only when the user taps the preset that was already selected while the
		// equalizer was already on. Any other tap leaves the list open so the user can keep trying
		// presets.
		if (position == selectIndex && beforeEqualizerMode) {
			closeEqPresetList();
		}
	}

	private EQSettingManager getEqSettingManager() {
		return EQSettingManager.getSharedManager();
	}

	/**
	 * Casts the host to EqualizerActivity, so the fragment must be attached to that activity when
	 * this runs. The activity is told that the list is hidden.
	 */
	private void hideEQListView() {
		m_listview_preset.setVisibility(View.INVISIBLE);

		((EqualizerActivity) getActivity()).setIsShowPresetEQList(false);
	}

	/**
	 * Must run before any method that reads these view fields. onCreateView calls it on the
	 * freshly inflated root.
	 */
	private void initControls(final View v) {

		m_txtview_preset_eq = (TextView) v.findViewById(R.id.text_view_preset_eq);
		m_txtview_featured_eq = (TextView) v.findViewById(R.id.text_view_featured_eq);
		m_txtview_preset_eq_name = (TextView) v.findViewById(R.id.text_view_preset_eq_name);
		m_marqueeview_preset_eq = (MarqueeView) v.findViewById(R.id.marqueeView_preset_eq_name);

		mPresetEQTextWidth = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_preset_eq_width);

		// Each time the marquee reports WAIT, the counter rises. At the first pause a restart is
		// posted after 5000 ms; at the second the marquee thread stops.
		m_marqueeview_preset_eq.setOnMarqueeViewListener(new MarqueeView.onMarqueeViewListener() {

			@Override
			public void onScrollStatusChanged() {
				final MarqueeView.SCROLL_STATUS status = m_marqueeview_preset_eq.getScrollStatus();
				if (status == MarqueeView.SCROLL_STATUS.WAIT) {
					mCountMarquee++;
					if (mCountMarquee >= 2) {
						stopThread();
					} else {
						mRunnable = new Runnable() {
							@Override
							public void run() {
								if (status == MarqueeView.SCROLL_STATUS.WAIT && m_marqueeview_preset_eq != null) {
									m_marqueeview_preset_eq.restartMarquee();
								}
							}
						};
						// The restart runs on mHandler after a 5000 ms pause at the end of a
						// scroll.
						mHandler.postDelayed(mRunnable, 5000);
					}
				}
			}
		});

		m_txtview_eq_name = (TextView) v.findViewById(R.id.text_view_eq_name);
		m_txtview_eq_author = (TextView) v.findViewById(R.id.text_view_eq_author_name);
		m_imgview_eq_author = (ImageView) v.findViewById(R.id.image_view_eq_author);
		m_txtview_title = (TextView) v.findViewById(R.id.textView_player_fragment_title);
		m_txtview_artist = (TextView) v.findViewById(R.id.textView_player_fragment_artist);
		m_txtview_album = (TextView) v.findViewById(R.id.textView_player_fragment_albumTitle);
		m_imgbtn_play_toggle = (ImageButton) v.findViewById(R.id.imageButton_equalizer_fragment_play_toggle);
		m_imgbtn_play_toggle.setOnClickListener(new PlayToggleButtonOnClickListener());

		setPlayToggleButtonBackground();

		// The equalizer toggle button may be absent from the layout
		m_imgbtn_eq_toggle = (ImageButton) v.findViewById(R.id.imageButton_equalizer_fragment_eq_toggle);
		if (m_imgbtn_eq_toggle != null) {
			m_imgbtn_eq_toggle.setOnClickListener(new EqModeButtonOnClickListener());
			setEqModeButtonBackground(mMusicPlayer.getEqualizerMode());
		}

		m_txtview_play_time = (TextView) v.findViewById(R.id.textView_play_time);
		m_txtview_duration = (TextView) v.findViewById(R.id.textView_duration);
		m_view_gradation = (View) v.findViewById(R.id.view_gradation);

		// Dimensions in pixels where the dark band of the overlay begins and ends, measured from
		// the top of the view.
		final float top = getResources().getDimension(R.dimen.dap_equalizer_fragment_gradation_top);
		final float bottom = getResources().getDimension(R.dimen.dap_equalizer_fragment_gradation_bottom);
		final int startColor = getResources().getColor(R.color.layout_color_001_alpha_0);
		final int tmpColor = getResources().getColor(R.color.layout_color_001_alpha_70);

		// Vertical gradient: transparent at the top, ramping to the 70% alpha colour at top, held
		// until bottom, then fading back to transparent at the view's bottom edge. Stops are
		// fractions of the current height; with top 20, bottom 80 and height 100 they are 0, 0.2,
		// 0.8 and 1. resize gets the new size whenever the drawable's bounds change, so the band
		// stays at fixed pixel positions.
		final ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(final int width, final int height) {

				return new LinearGradient(0, 0, 0, height, new int[] { startColor, tmpColor, tmpColor, startColor }, new float[] {
						0,
						top / height,
						bottom / height,
						1 }, Shader.TileMode.CLAMP);
			}
		};

		final PaintDrawable backgroundGradation = new PaintDrawable();
		backgroundGradation.setShape(new RectShape());
		backgroundGradation.setShaderFactory(sf);

		// A single-layer LayerDrawable wraps the gradient drawable and becomes the view's
		// background.
		Drawable[] layers = new Drawable[1];
		layers[0] = backgroundGradation;
		final LayerDrawable backgroundLayer = new LayerDrawable(layers);

		m_view_gradation.setBackground(backgroundLayer);

		// The preset list starts hidden and is raised above its siblings so that, once shown, it
		// overlays the spectrum area.
		m_listview_preset = (ListView) v.findViewById(R.id.list_view_preset_eq);
		m_listview_preset.setDividerHeight(0);
		// The row selector gives touch feedback. The persistent highlight for the current preset
		// is set separately in the adapter's getView.
		m_listview_preset.setSelector(getResources().getDrawable(R.drawable.selector_list_row_background));

		m_listview_preset.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

				clickPresetList(v, position);
			}
		});

		// The adapter starts with an empty list. setEQList and showEQListView fill it from the
		// manager.
		final PresetEQListAdapter adapter = new PresetEQListAdapter(getActivity());
		m_listview_preset.setAdapter(adapter);
		m_listview_preset.setVisibility(View.INVISIBLE);
		m_listview_preset.bringToFront();

	}

	private void initMarqueeViews() {
		if (m_marqueeview_preset_eq != null) {
			m_marqueeview_preset_eq.initMarqueeView();
		}
	}

	private boolean isEQListViewVisible() {
		return m_listview_preset.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns true only when the name's measured pixel width is greater than mPresetEQTextWidth. A
	 * name of exactly that width counts as fitting and is shown as static text.
	 */
	private boolean isMarqueeEnable() {

		final TextPaint paint = m_marqueeview_preset_eq.getPaint();
		final int width = (int) paint.measureText(m_marqueeview_preset_eq.getText().toString());
		if (width > mPresetEQTextWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Opens FeaturedEQActivity and passes the current EQ id as "SelectEqID". The chosen id comes
	 * back through onActivityResult under FEATURED_EQ_REQUEST_CODE.
	 */
	private void performFeaturedEQButtonClick() {
		final Intent intent = new Intent();
		intent.setClass(getActivity(), FeaturedEQActivity.class);
		intent.putExtra("SelectEqID", mEqSettingManager.getCurrentEQID());
		startActivityForResult(intent, FEATURED_EQ_REQUEST_CODE);
	}

	/**
	 * Toggles the preset list. Showing it also reloads the list and scrolls to the current preset.
	 */
	private void performPresetEQButtonClick() {

		if (isEQListViewVisible()) {
			hideEQListView();
		} else {
			showEQListView();
		}

		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
	}

	/**
	 * At most one of the two labels is selected. With the equalizer on, type 3 selects the
	 * featured label and type 2 selects the preset label; any other type, or the equalizer off,
	 * selects neither.
	 */
	private void refreshButtonState() {

		if (MusicPlayer.getSharedPlayer().getEqualizerMode()) {
			final int currentType = getEqSettingManager().getCurrentEQType();
			m_txtview_featured_eq.setSelected(currentType == 3);
			m_txtview_preset_eq.setSelected(currentType == 2);
		} else {
			m_txtview_featured_eq.setSelected(false);
			m_txtview_preset_eq.setSelected(false);
		}
	}

	/**
	 * A null setting hides all five info views. Otherwise the views shown depend on the equalizer
	 * mode and the current type: type 3 shows name, author and artist image; type 2 shows the
	 * preset name; type 1 shows the custom string. Any other type leaves the four views just made
	 * visible showing whatever text they held.
	 */
	private void refreshEqPresetInfo(final EQSetting eqSetting) {

		if (eqSetting == null) {
			m_txtview_preset_eq_name.setVisibility(View.INVISIBLE);
			m_marqueeview_preset_eq.setVisibility(View.INVISIBLE);
			m_txtview_eq_name.setVisibility(View.INVISIBLE);
			m_txtview_eq_author.setVisibility(View.INVISIBLE);
			m_imgview_eq_author.setVisibility(View.INVISIBLE);
			return;
		}

		final EQSettingManager manager = getEqSettingManager();
		// The artist image is looked up from the setting's directory path, but it is only
		// displayed for type 3.
		final Drawable drawable = manager.getFeaturedEqArtistImage(eqSetting.getDirectoryPath());
		final String name = eqSetting.getPresetName();
		final String author = eqSetting.getAuthor();
		final int currentType = manager.getCurrentEQType();

		//XXX イコライザボタンのON/OFFによって変わるため。
		if (MusicPlayer.getSharedPlayer().getEqualizerMode()) {
			m_marqueeview_preset_eq.setVisibility(View.VISIBLE);
			m_txtview_eq_name.setVisibility(View.VISIBLE);
			m_txtview_eq_author.setVisibility(View.VISIBLE);
			m_imgview_eq_author.setVisibility(View.VISIBLE);
			if (currentType == 3) {
				m_txtview_eq_name.setText(name);
				m_txtview_eq_author.setText(author);
				m_imgview_eq_author.setImageDrawable(drawable);
				m_txtview_preset_eq_name.setVisibility(View.INVISIBLE);
				m_marqueeview_preset_eq.setVisibility(View.INVISIBLE);
			} else if (currentType == 2) {
				m_txtview_preset_eq_name.setText(name);
				m_marqueeview_preset_eq.setText(name);
				m_txtview_eq_name.setVisibility(View.INVISIBLE);
				m_txtview_eq_author.setVisibility(View.INVISIBLE);
				m_imgview_eq_author.setVisibility(View.INVISIBLE);
			} else if (currentType == 1) {
				m_txtview_preset_eq_name.setText(getResources().getString(R.string.str_eq_custom));
				m_marqueeview_preset_eq.setText(getResources().getString(R.string.str_eq_custom));
				m_txtview_eq_name.setVisibility(View.INVISIBLE);
				m_txtview_eq_author.setVisibility(View.INVISIBLE);
				m_imgview_eq_author.setVisibility(View.INVISIBLE);
			}
		} else {
			m_txtview_preset_eq_name.setText("");
			m_marqueeview_preset_eq.setText("");

			m_txtview_preset_eq_name.setVisibility(View.INVISIBLE);
			m_marqueeview_preset_eq.setVisibility(View.INVISIBLE);
			m_txtview_eq_name.setVisibility(View.INVISIBLE);
			m_txtview_eq_author.setVisibility(View.INVISIBLE);
			m_imgview_eq_author.setVisibility(View.INVISIBLE);
		}

		// Resetting the counter gives each refresh a fresh two-scroll allowance. The block below
		// runs only when the marquee was left visible with text, so types 2 and 1 with the
		// equalizer on.
		mCountMarquee = 0;
		if (m_marqueeview_preset_eq.getVisibility() == View.VISIBLE && m_marqueeview_preset_eq.getText().length() > 0) {

			// A name too wide for the slot scrolls in the marquee. A name that fits shows in the
			// static text view instead, and the marquee thread is stopped.
			if (isMarqueeEnable()) {
				m_marqueeview_preset_eq.setVisibility(View.VISIBLE);
				m_txtview_preset_eq_name.setVisibility(View.INVISIBLE);
				// Stopping before starting keeps a single marquee thread. initMarqueeView runs
				// before the start, which is posted, so the scroll begins from the reset state.
				stopThread();
				startThread();
				initMarqueeViews();
				startMarquee();
			} else {
				m_marqueeview_preset_eq.setVisibility(View.INVISIBLE);
				m_txtview_preset_eq_name.setVisibility(View.VISIBLE);
				stopThread();
			}
		}
	}

	/**
	 * Pairs with unregisterListener in onPause. onResume calls it after onViewCreated has created
	 * mSpectrumControl, which the last line requires.
	 */
	private void registerListener() {
		if (m_txtview_preset_eq != null) {
			m_txtview_preset_eq.setOnClickListener(mPresetEQButtonOnClickListener);
		}

		if (m_txtview_featured_eq != null) {
			m_txtview_featured_eq.setOnClickListener(mFeaturedEQButtonOnClickListener);
		}
		// Curve edits made by touch report through mEQTouchControlListener, which refreshes the
		// labels and button states.
		EQTouchControl.getSharedControl(getActivity())
				.setOnEQTouchControlEQCurveChangedListener(
						mEQTouchControlListener);

		if (mMusicPlayer != null) {
			mMusicPlayer.addCallback(mMusicPlayerCallback);
		}

		mSpectrumControl.setOnSpectrumEQControlListener(mSpectrumEQControlListener);
	}

	/**
	 * Returns without change when no item is current or the fragment is detached. Otherwise it
	 * refreshes the three text labels and both toggle icons.
	 */
	private void setContentInfo() {

		final MediaItem item = mCurrentItem;
		if (item == null) {
			return;
		}

		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		final String artistName = Commons.getMediaItemArtistName(activity, item);
		final String title = Commons.getMediaItemTitle(activity, item);
		final String albumTitle = Commons.getMediaItemAlbumTitle(activity, item);

		m_txtview_title.setText(title);
		m_txtview_artist.setText(artistName);
		m_txtview_album.setText(albumTitle);

		// イコライザー反映
		if (mMusicPlayer.getEqualizerMode()) {
			setEqModeButtonBackground(true);
		} else {
			setEqModeButtonBackground(false);
		}

		//再生一時停止アイコン反映。
		setPlayToggleButtonBackground();
	}

	/**
	 * Cursor line widths are raised to at least 1 pixel, so a dimension that resolves below 1 on a
	 * low-density screen still draws a visible line. The Hz and dB labels share one size, colour
	 * and typeface.
	 */
	private void setEQCursur() {
		float strokeWidthCursurDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_cursur_horizontal_line_width);
		if (strokeWidthCursurDummy < 1) {
			strokeWidthCursurDummy = 1;
		}
		int colorCursurDummy = getResources().getColor(R.color.layout_color_005_alpha_100);
		mSpectrumControl.setCursurHorizontalLinePaint(strokeWidthCursurDummy, colorCursurDummy);

		strokeWidthCursurDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_cursur_vertical_line_width);
		if (strokeWidthCursurDummy < 1) {
			strokeWidthCursurDummy = 1;
		}
		colorCursurDummy = getResources().getColor(R.color.layout_color_005_alpha_100);
		mSpectrumControl.setCursurVerticalLinePaint(strokeWidthCursurDummy, colorCursurDummy);

		final float textSizeCursurDummy = getResources().getDimension(R.dimen.text_size_equalizer_activity_cursur_text);
		final int colorTextCursurDummy = getResources().getColor(R.color.text_color_001);
		final Typeface textTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		mSpectrumControl.setCursurTextPaintHz(textSizeCursurDummy, colorTextCursurDummy, textTypeface);
		mSpectrumControl.setCursurTextPaintDb(textSizeCursurDummy, colorTextCursurDummy, textTypeface);
	}

	/**
	 * The curve gets a normal colour and an enabled colour. The stroke width is truncated to whole
	 * pixels before it is passed on.
	 */
	private void setEQCurve() {
		mSpectrumControl.setControlPointImageDrwable(R.drawable.selector_control_point_image_drawable);
		mSpectrumControl.setControlPointBackgroundDrwable(R.drawable.eq_control_point_image_background);

		int normalColor = getResources().getColor(R.color.layout_color_003_alpha_70);
		int enableColor = getResources().getColor(R.color.layout_color_004_alpha_70);
		mSpectrumControl.setEqualizerCurveColor(normalColor, enableColor);

		final float strokeWidthCurve = (float) getResources().getDimension(R.dimen.dap_equalizer_fragment_eq_curve_width);
		mSpectrumControl.setEqualizerCurveStrokeWidth((int) strokeWidthCurve);
	}

	/**
	 * Replaces the adapter's list with the manager's current preset and user list, then redraws
	 * the rows. This runs on resume, after a deletion and on every manager change.
	 */
	private void setEQList() {
		final EQSettingManager manager = getEqSettingManager();
		List<EQSetting> eqList = manager.getPresetUserEQSettingList();
		final PresetEQListAdapter adapter = (PresetEQListAdapter) m_listview_preset.getAdapter();
		adapter.setItemList(eqList);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing when the layout has no EQ toggle button.
	 */
	private void setEqModeButtonBackground(final boolean enabled) {

		if (m_imgbtn_eq_toggle != null) {
			if (enabled) {
				m_imgbtn_eq_toggle.setImageLevel(TOGGLE_EQ_IMAGE_LEVEL_ON);
			} else {
				m_imgbtn_eq_toggle.setImageLevel(TOGGLE_EQ_IMAGE_LEVEL_OFF);
			}
		}
	}

	//再生一時停止アイコン反映。
	private void setPlayToggleButtonBackground() {
		// Playback state 1 selects level 0; every other state selects level 1.
		final MusicPlayer player = MusicPlayer.getSharedPlayer();

		if (m_imgbtn_play_toggle != null) {
			if (player.getPlaybackState() == 1) {
				m_imgbtn_play_toggle.setImageLevel(TOGGLE_PLAY_IMAGE_LEVEL);
			} else {
				m_imgbtn_play_toggle.setImageLevel(TOGGLE_PAUSE_IMAGE_LEVEL);
			}
		}
	}

	/**
	 * The Y-axis gradient runs from 0 to the axis height. It holds the start colour for the first
	 * half and blends to the end colour over the second half; CLAMP keeps the end colour beyond
	 * that height. The X axis uses the plain start colour.
	 */
	private void setSpectrumBackground() {
		int widthDummy = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_grid_yaxis_width);
		mBackground.setYAxisStrokeWidth(widthDummy);

		final float heightDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_grid_yaxis_height);
		final int startColor = getResources().getColor(R.color.eq_axis_gradation_start_color);
		final int endColor = getResources().getColor(R.color.eq_axis_gradation_end_color);
		int colorListDummy[] = { startColor, startColor, endColor };
		float colorPosDummy[] = { 0, 0.5f, 1 };
		final LinearGradient gradationYAxis = new LinearGradient(0, 0, 0, heightDummy, colorListDummy, colorPosDummy, Shader.TileMode.CLAMP);
		mBackground.setYAxisGradation(gradationYAxis);

		widthDummy = (int) getResources().getDimension(R.dimen.dap_equalizer_fragment_grid_xaxis_width);
		mBackground.setXAxisStrokeWidth(widthDummy);
		final int xAxisColor = getResources().getColor(R.color.eq_axis_gradation_start_color);
		mBackground.setXAxisColor(xAxisColor);

		final int textColor = getResources().getColor(R.color.text_color_002);
		final float textSize = getResources().getDimension(R.dimen.text_size_equalizer_activity_spectrum_unit);
		final Typeface textTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
		mBackground.setTextColor(textColor);
		mBackground.setTextSize(textSize);
		mBackground.setTypeface(textTypeface);
	}

	/**
	 * Both spectrum gradients put their middle stop at (max - center) / max. With max 200 and
	 * center 80, that is 0.6, so the two colour changes line up at the same height. The max height
	 * must be non-zero.
	 */
	private void setSpectrumLineGradation() {
		final float maxHeight = getResources().getDimension(R.dimen.dap_equalizer_fragment_spectrum_max_height);
		final float minHeight = getResources().getDimension(R.dimen.dap_equalizer_fragment_spectrum_center_height);
		final int normalEndColor = getResources().getColor(R.color.layout_color_003_alpha_20);
		final int normalStartColor = getResources().getColor(R.color.layout_color_003_alpha_100);
		final int normalCenterColor = getResources().getColor(R.color.layout_color_003_alpha_80);

		final int colorListUnder[] = new int[3];
		final float colorPosUnder[] = new float[3];

		colorPosUnder[0] = 0;
		colorPosUnder[1] = (maxHeight - minHeight) / maxHeight;
		colorPosUnder[2] = 1;

		colorListUnder[0] = normalStartColor;
		colorListUnder[1] = normalCenterColor;
		colorListUnder[2] = normalEndColor;
		mSpectrumControl.setSpectrumLineGradationForMinimum(colorListUnder, colorPosUnder, Shader.TileMode.CLAMP);

		final int endColor = getResources().getColor(R.color.eq_spectrum_line_end_color);
		final int startColor = getResources().getColor(R.color.eq_spectrum_line_start_color);
		final int centerColor = getResources().getColor(R.color.eq_spectrum_line_center_color);

		final int colorListDummy[] = { startColor, centerColor, endColor };
		final float colorPosDummy[] = { 0, colorPosUnder[1], 1 };

		mSpectrumControl.setSpectrumLineColor(colorListDummy, colorPosDummy, Shader.TileMode.CLAMP);

		final float strokeWidthDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_spectrum_width);
		mSpectrumControl.setSpectrumLineWidth(strokeWidthDummy);

		final float spaceDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_spectrum_line_space);
		mSpectrumControl.setSpectrumLineSpace(spaceDummy);
	}

	/**
	 * Reloads the list before showing it so it reflects current user settings. Only for type 2 is
	 * it scrolled to the current preset, keeping the first visible row's top offset; for other
	 * types the scroll position is left as it was.
	 */
	private void showEQListView() {

		final PresetEQListAdapter adapter = (PresetEQListAdapter) m_listview_preset.getAdapter();
		final List<EQSetting> eqList = getEqSettingManager().getPresetUserEQSettingList();
		adapter.setItemList(eqList);
		adapter.notifyDataSetChanged();

		int position = 0;
		if (getEqSettingManager().getCurrentEQType() == 2) {
			position = adapter.getItemIndexOfEqID(mEqSettingManager.getCurrentEQID());
			int top = m_listview_preset.getChildCount() > 0
					? m_listview_preset.getChildAt(0).getTop() : 0;
			m_listview_preset.setSelectionFromTop(position, top);
		}

		m_listview_preset.setVisibility(View.VISIBLE);

		((EqualizerActivity) getActivity()).setIsShowPresetEQList(true);
	}

	/**
	 * Posted rather than called directly, so the marquee starts on a later pass of the handler's
	 * looper, after initMarqueeView.
	 */
	private void startMarquee() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (m_marqueeview_preset_eq != null) {
					m_marqueeview_preset_eq.startMarquee();
				}
			}
		});
	}

	private void startThread() {
		if (m_marqueeview_preset_eq != null) {
			m_marqueeview_preset_eq.startThread();
		}
	}

	/**
	 * The task runs on the Timer's own thread, so it cannot touch views. Its Handler is created
	 * when the task object is built, on the thread that called startTimer, and updatePlayTime is
	 * posted there. The first run is immediate, then every 500 ms. A second call while running
	 * does nothing.
	 */
	private void startTimer() {
		if (mPlayTimeUpdateTimer == null) {
			mPlayTimeUpdateTimer = new Timer(false);

			final TimerTask timerTask = new TimerTask() {
				Handler mHandler = new Handler();

				@Override
				public void run() {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							updatePlayTime();
						}

					});
				}
			};
			mPlayTimeUpdateTimer.schedule(timerTask, 0, 500);
		}
	}

	private void stopThread() {
		if (m_marqueeview_preset_eq != null) {
			m_marqueeview_preset_eq.stopThread();
		}
	}

	/**
	 * cancel stops future runs, but a runnable already posted to the handler can still arrive.
	 * This is why updatePlayTime checks getView first.
	 */
	private void stopTimer() {

		if (mPlayTimeUpdateTimer != null) {
			mPlayTimeUpdateTimer.cancel();
			mPlayTimeUpdateTimer = null;
		}
	}

	/**
	 * Does nothing when the manager has no current setting. Otherwise the control stores the curve
	 * under the given name, and the label selection is refreshed.
	 */
	private void storeEQSetting(final String name) {
		if (getEqSettingManager().getCurrentEqSetting() == null) {
			return;
		}

		mSpectrumControl.storeCurrentEQSetting(name);
		refreshButtonState();
	}

	/**
	 * Mirror of registerListener. It must run while mSpectrumControl still exists, which onPause
	 * guarantees.
	 */
	private void unregisterListener() {
		if (m_txtview_preset_eq != null) {
			m_txtview_preset_eq.setOnClickListener(null);
		}

		if (m_txtview_featured_eq != null) {
			m_txtview_featured_eq.setOnClickListener(null);
		}
		EQTouchControl.getSharedControl(getActivity())
				.setOnEQTouchControlEQCurveChangedListener(null);

		if (mMusicPlayer != null) {
			mMusicPlayer.removeCallback(mMusicPlayerCallback);
		}

		mSpectrumControl.setOnSpectrumEQControlListener(null);
	}

	/**
	 * Playback time is in milliseconds and the duration is treated as seconds, matching the * 1000
	 * scaling. The remaining time is clamped at 0. For example, duration 240 and time 95,500 give
	 * 95 elapsed and 145 remaining.
	 */
	private void updatePlayTime() {

		if (getView() == null) {
			return;
		}

		final int latestTime = mMusicPlayer.getCurrentPlaybackTime();

		m_txtview_play_time.setText(changeDurationToTime(latestTime / 1000));

		int duration = (int) PlayerCommon.getCurrentItemDuration(mCurrentItem);

		long position = latestTime / 1000;
		if (duration >= position) {
			position = duration - position;
		} else {
			position = 0;
		}

		m_txtview_duration.setText("/ -"
				+ PlayerCommon.changeDurationToTime(position));

		if (!mIsSeekBarUpdateFromUser) {

			// The seek layout works in milliseconds: max is the duration times 1000, progress is
			// the raw playback time.
			m_layout_seek.setMax(duration * 1000);

			m_layout_seek.setProgress(latestTime);
		}
	}

	/**
	 * Same time display as updatePlayTime, but it uses 0 when the player has no track info. It
	 * also moves the spectrum's progress marker.
	 */
	private void updateTimeInfo() {
		if (getView() == null) {
			return;
		}

		final AudioTrackInfo info = mMusicPlayer.getLatestAudioTrackInfo();
		int latestTime;
		if (info == null) {
			latestTime = 0;
		} else {
			latestTime = mMusicPlayer.getCurrentPlaybackTime();
		}

		m_txtview_play_time.setText(changeDurationToTime(latestTime / 1000));

		int duration = (int) PlayerCommon.getCurrentItemDuration(mCurrentItem);

		long position = latestTime / 1000;
		if (duration >= position) {
			position = duration - position;
		} else {
			position = 0;
		}

		m_txtview_duration.setText("/ -" + PlayerCommon.changeDurationToTime(position));

		if (!mIsSeekBarUpdateFromUser) {

			m_layout_seek.setMax(duration * 1000);

			m_layout_seek.setProgress(latestTime);
			
			// The marker's pixel offset is the seek bar width times the played fraction, plus the
			// layout's left margin and the bar's left padding. For example, width 600 at 30,000 of
			// 120,000 ms gives 150, and with margin 16 and padding 8 the offset is 174. A zero
			// duration gives offset 0 and avoids dividing by zero.
			int offset;
			if (duration == 0) {
				offset = 0;
			} else {
				offset = (int) (m_layout_seek.getSeekBarWidth()
						* ((float) latestTime / (duration * 1000)));
			}

			final RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) m_layout_seek.getLayoutParams();
			offset += layoutParam.leftMargin + m_layout_seek.getSeekBarPaddingLeft();

			mSpectrumControl.setProgress(offset);
		}
	}

	/**
	 * Returns true only if the list was visible and has now been hidden, so the caller knows
	 * whether the call did anything.
	 */
	public boolean closeEqPresetList() {

		if (!isEQListViewVisible()) {
			return false;
		}

		hideEQListView();
		return true;
	}

	public boolean getEQCurveEnable() {
		return mSpectrumControl.getEQCurveEnable();
	}

	public boolean getIsCurrentFeaturedEQ() {
		return mSpectrumControl.getIsCurrentFeaturedEQ();
	}

	public boolean isFeaturedEQSetting(final String collectionId) {
		return mSpectrumControl.isFeaturedEQSetting(collectionId);
	}

	public void loadEQSettingAtIndex(final int index) {
		mSpectrumControl.loadEQSettingAtIndex(index);

	}

	public void loadUnsavedEQSetting() {
		mSpectrumControl.loadUnsavedEQSetting();
	}

	/**
	 * Results other than RESULT_OK are ignored. The featured-EQ result turns the equalizer on,
	 * applies the returned id and hides the list.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == FEATURED_EQ_REQUEST_CODE) {
			mMusicPlayer.setEqualizerMode(true);
			SettingManager.getSharedManager().setEqualizer(true);
			final String eqId = data.getStringExtra("eqId");
			setCurrentFeaturedEq(eqId);
			hideEQListView();

			setEqModeButtonBackground(true);
			changeSaveButtonEnabled();
		} else if (requestCode == 1000) {
			int index = data.getIntExtra("position", -1);
			if (index == -1) {
				return;
			}
			if (index == 0) {
				loadUnsavedEQSetting();
			} else {
				loadEQSettingAtIndex(mEqSettingManager.getPresetEqStartIndex() + index - 1);
			}
			final EQSetting setting = mEqSettingManager.getCurrentEqSetting();
			// Labels are refreshed here before the curve and mode are switched on. Two lines
			// below, the player mode is set as well.
			refreshEqPresetInfo(setting);

			setEQCurveEnable(true);
			setEqualizerMode(true);
			mMusicPlayer.setEqualizerMode(true);
			SettingManager.getSharedManager().setEqualizer(true);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current item is read again in onResume. This early read lets the first
		// setContentInfo calls have an item.
		mCurrentItem = PlayerCommon.getCurrentItem();

		setHasOptionsMenu(true);
	}

	/**
	 * Stores the save item so changeSaveButtonEnabled can enable or disable it; before this call
	 * that method does nothing.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.activity_equalizer, menu);

		mSaveMenuButton = menu.findItem(R.id.item_save);
		changeSaveButtonEnabled();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_equalizer_dap_obmelio, container, false);

		// The seek layout is looked up before initControls so onViewCreated and the time updates
		// can use it.
		m_layout_seek = (SeekLayout) root.findViewById(R.id.layout_seek);

		initControls(root);

		((EqualizerActivity) getActivity()).setSaveButtonListener(mSaveButtonOnClickListener);
		// A save dialog the framework re-created with this screen hands its name to this fragment.
		final Fragment saveDialog = getActivity().getSupportFragmentManager().findFragmentByTag("EqualizerSaveDialogFragment");
		if (saveDialog != null) {
			((EqualizerSaveDialogFragment) saveDialog).setOnDismissDialogListener(
					new EqualizerSaveDialogFragment.OnDismissDialogListener() {
						@Override
						public void onDismiss(final String eqName) {
							storeEQSetting(eqName);
						}
					});
		}

		return root;
	}

	/**
	 * Shuts down the control's scheduler and removes its child views before the fragment's view
	 * hierarchy is released.
	 */
	@Override
	public void onDestroyView() {
		mSpectrumControl.schedulerShutdown();
		mSpectrumControl.removeAllViews();

		super.onDestroyView();
	}

	/**
	 * Also reached from the preset row popup through MenuItemClickListener. Only menu_delete does
	 * anything: it removes mMenuSelectedEqSetting and reloads the list. Every item returns true,
	 * so all items are reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		final int itemId = item.getItemId();
		if (itemId == R.id.menu_delete) {
			getEqSettingManager().removeObject(mMenuSelectedEqSetting);
			setEQList();
		}

		return true;
	}

	/**
	 * The current EQ id is saved first so the setting manager holds it before anything else is
	 * torn down. The control's timer stops before backupAsLastSetting, then listeners and the
	 * play-time timer are released.
	 */
	@Override
	public void onPause() {
		super.onPause();

		mSettingManger.setEqualizerEqID(mEqSettingManager.getCurrentEQID());

		mSpectrumControl.stopTimer();
		mSpectrumControl.backupAsLastSetting();
		unregisterListener();
		stopTimer();
		// Hiding the list here means the screen returns with the list closed.
		if (isEQListViewVisible()) {
			hideEQListView();
		}
		stopThread();

		mEqSettingManager.unregisterListener(mEQSettingChangeListener);
	}

	/**
	 * Styling is applied before the control's timer starts. The time display and current item are
	 * refreshed before callbacks are registered, and the manager listener is registered last,
	 * after the views already show the current setting.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setSpectrumLineGradation();
		final float heightDummy = getResources().getDimension(R.dimen.dap_equalizer_fragment_spectrum_max_height);
		mSpectrumControl.setSpectrumMaxHeight((int) heightDummy);

		setSpectrumBackground();
		mBackground.setBackColor(Color.TRANSPARENT);
		setEQCurve();
		setEQCursur();

		mSpectrumControl.startTimer();

		mCurrentItem = PlayerCommon.getCurrentItem();
		updateTimeInfo();
		registerListener();
		updateView();

		startTimer();

		setContentInfo();

		refreshButtonState();
		refreshEqPresetInfo(mEqSettingManager.getCurrentEqSetting());

		mEqSettingManager.registerListener(mEQSettingChangeListener);
	}

	/**
	 * Asks the parent not to intercept touches, so drags on the curve and the seek layout stay
	 * with these views.
	 */
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (view.getParent() != null) {
			view.getParent().requestDisallowInterceptTouchEvent(true);
		}

		// The layout params are read once and reused for every progress change; their left margin
		// is part of the marker offset.
		final RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) m_layout_seek.getLayoutParams();

		m_layout_seek.setOnSeekLayoutChangeListener(new SeekLayout.OnSeekLayoutChangeListener() {

			@Override
			public void onProgressChanged(final SeekLayout layout,
					final int progress,
					final int max,
					final boolean fromUser) {

				// Only user changes seek the player, using the progress in milliseconds. Changes
				// set by the periodic update only move the marker.
				if (fromUser) {
					mMusicPlayer.seek(progress);
				}

				// Same offset formula as updateTimeInfo, using the layout's own max instead of the
				// track duration.
				int seekOffset = (int) (m_layout_seek.getSeekBarWidth()
						* ((float) progress / max));
				seekOffset += layoutParam.leftMargin
						+ m_layout_seek.getSeekBarPaddingLeft();
				mSpectrumControl.setProgress(seekOffset);
			}

			@Override
			public void onStartTrackingTouch(SeekLayout layout) {
				mIsSeekBarUpdateFromUser = true;
			}

			@Override
			public void onStopTrackingTouch(SeekLayout layout) {

				mIsSeekBarUpdateFromUser = false;

			}
		});

		final ViewGroup layout = (ViewGroup) view.findViewById(R.id.content_equalizer_control);
		RelativeLayout.LayoutParams params = null;
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// The background is added first and the control second, both filling the container.
		// bringToFront keeps the control drawn above the background.
		mBackground = new SpectrumEQBackGround(getActivity());
		layout.addView(mBackground, params);

		mSpectrumControl = new SpectrumEQControl(getActivity());
		mSpectrumControl.setSpectrumEnabled(true);
		layout.addView(mSpectrumControl, params);

		mSpectrumControl.bringToFront();
	}

	public void setCurrentFeaturedEq(final String eq) {
		mSpectrumControl.setCurrentFeaturedEq(eq);
	}

	public void setCurrentPresetEq(final String eq) {
		mSpectrumControl.setCurrentPresetEq(eq);
	}

	public void setEQCurveEnable(final boolean flag) {
		mSpectrumControl.setEQCurveEnable(flag);
	}

	public void setEqualizerMode(final boolean enabled) {
		mSpectrumControl.setEqualizerMode(enabled);
	}

	public void setIsCurrentFeaturedEQ(final boolean flag) {
		mSpectrumControl.setIsCurrentFeaturedEQ(flag);
	}

	public boolean storeCurrentEQSetting(final String name) {
		return mSpectrumControl.storeCurrentEQSetting(name);
	}

	/**
	 * Pushes the manager's current setting onto the control, matches curve enabling and mode to
	 * the player's equalizer state, and reloads the list.
	 */
	public void updateView() {
		final EQSettingManager eqSettingManager = EQSettingManager.getSharedManager();
		final EQSetting currentEQSetting = eqSettingManager.getCurrentEqSetting();
		mSpectrumControl.setEQSetting(currentEQSetting);

		final boolean equalizerMode = MusicPlayer.getSharedPlayer().getEqualizerMode();
		setEQCurveEnable(equalizerMode);
		setEqualizerMode(equalizerMode);
		setEQList();
	}

	/**
	 * Flips the player's equalizer mode and saves it to the settings. The curve, list highlight,
	 * labels and save item then follow the new mode. The list is redrawn because getView only
	 * highlights the current row while the equalizer is on.
	 */
	private class EqModeButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			boolean enabled = !mMusicPlayer.getEqualizerMode();

			mMusicPlayer.setEqualizerMode(enabled);
			setEqModeButtonBackground(enabled);
			SettingManager.getSharedManager().setEqualizer(enabled);
			setEQCurveEnable(enabled);
			setEqualizerMode(enabled);
			final PresetEQListAdapter adapter = (PresetEQListAdapter) m_listview_preset.getAdapter();
			adapter.notifyDataSetChanged();

			refreshEqPresetInfo(mEqSettingManager.getCurrentEqSetting());
			refreshButtonState();
			changeSaveButtonEnabled();
		}
	}

	private View.OnClickListener mFeaturedEQButtonOnClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					performFeaturedEQButtonClick();
				}
			};
	private View.OnClickListener mPresetEQButtonOnClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					performPresetEQButtonClick();
				}
			};
	/**
	 * The background colour follows the control whenever the control reports its enabled state
	 * changing.
	 */
	private SpectrumEQControl.onSpectrumEQControlListener mSpectrumEQControlListener =
			new SpectrumEQControl.onSpectrumEQControlListener() {
				@Override
				public void onBackGroundColorChanged(final boolean enabled) {
					mBackground.changeBackGroundColor(enabled);
				}
			};
	/**
	 * A touch edit can change the current setting's type, so the labels and the label selection
	 * are re-read from the manager.
	 */
	private EQTouchControl.onEQTouchControlEQCurveChangedListener mEQTouchControlListener =
			new EQTouchControl.onEQTouchControlEQCurveChangedListener() {
				@Override
				public void onEqCurveChanged() {
					final EQSetting eqSetting = mEqSettingManager.getCurrentEqSetting();
					refreshEqPresetInfo(eqSetting);
					refreshButtonState();
				}
			};

	private EQSettingManager.OnEQSettingChangeListener mEQSettingChangeListener =
			new EQSettingManager.OnEQSettingChangeListener() {
				@Override
				public void onEQSettingChanged(final EQSettingManager manager,
						final EQSetting setting) {
					// Applies a setting change from the manager to the curve, the labels, the list
					// and the save item. A curve edit (EQ_TYPE_ELSE) is already on the control.
					if (manager.getCurrentEQType() != EQSettingManager.EQ_TYPE_ELSE) {
						mSpectrumControl.setEQSetting(setting);
					}
					refreshEqPresetInfo(setting);
					setEQList();

					changeSaveButtonEnabled();
				}
			};

	/**
	 * Opens the save dialog under the same condition that enables the save item. The tag
	 * "EqualizerSaveDialogFragment" must match the one onCreateView looks up to reconnect a
	 * re-created dialog to storeEQSetting.
	 */
	private View.OnClickListener mSaveButtonOnClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					final int currentType = getEqSettingManager().getCurrentEQType();
					if (currentType != 3
							&& mMusicPlayer.getEqualizerMode()) {
						EqualizerSaveDialogFragment.newInstance(
								new EqualizerSaveDialogFragment.OnDismissDialogListener() {
									@Override
									public void onDismiss(final String eqName) {
										storeEQSetting(eqName);
									}
								}).show(getActivity().getSupportFragmentManager(), "EqualizerSaveDialogFragment");
					}
				}
			};

	/**
	 * Event 1 or 2 reloads the current item and its labels, and only event 1 also refreshes the
	 * time display. Event 0 refreshes the play icon; other events are ignored.
	 */
	private IMusicPlayerCallback mMusicPlayerCallback = new IMusicPlayerCallback() {
		@Override
		public void callback(final MusicPlayer player, final int event) {
			if (event == 1 || event == 2) {
				mCurrentItem = PlayerCommon.getCurrentItem();
				setContentInfo();

				if (event == 1) {
					updateTimeInfo();
				}
			} else if (event == 0) {
				setPlayToggleButtonBackground();
			}
		}
	};

	private class PlayToggleButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {

			mMusicPlayer.playToggle();
		}
	}

	/**
	 * Rows come from the manager's preset and user list, and each row's id is its position. Row 0
	 * is labelled "Flat" whatever its stored name.
	 */
	public class PresetEQListAdapter extends BaseAdapter {

		private List<EQSetting> m_list = new ArrayList<EQSetting>();

		private LayoutInflater m_layout_inflater;

		public PresetEQListAdapter(final Context context) {

			m_layout_inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {

			return m_list.size();
		}

		@Override
		public Object getItem(final int position) {

			return m_list.get(position);
		}

		@Override
		public long getItemId(final int position) {

			return position;
		}

		/**
		 * Linear search by EQ id that returns the first matching row, or -1 when none matches. The
		 * id passed in must be non-null.
		 */
		public int getItemIndexOfEqID(final String eqNum) {

			for (int i = 0; i < m_list.size(); i++) {
				if (eqNum.equals(m_list.get(i).getEqId())) {
					return i;
				}
			}

			return -1;
		}

		/**
		 * Rows are recycled, so every branch sets background and visibility explicitly; otherwise
		 * a reused row would keep another preset's state. The "more" button and its spacer appear
		 * only for user settings, and the tag hands the setting to the click listener.
		 */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				v = m_layout_inflater.inflate(R.layout.equalizer_preset_list_row_dap_obmelio, parent, false);
			}
			final EQSetting eqSetting = (EQSetting) m_list.get(position);
			final String presetName = eqSetting.getPresetName();
			final TextView text_eq_name_view = (TextView) v.findViewById(R.id.text_view_eq_name);

			String text;
			if (position == 0) {
				text = "Flat";
			} else {

				text = presetName;
			}

			text_eq_name_view.setText(text);

			if (MusicPlayer.getSharedPlayer().getEqualizerMode() == true) {
				if (eqSetting.getEqId().equals(mEqSettingManager.getCurrentEQID())) {
					v.setBackgroundColor(v.getResources().getColor(R.color.layout_color_003_alpha_10));
				} else {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}

			final ImageButton btn =
					(ImageButton) v.findViewById(R.id.image_button_more);
			View spaceView = (View) v.findViewById(R.id.space);

			final EQSetting buttonEqSetting = eqSetting;
			final String buttonEqNum = buttonEqSetting.getEqId();

			if (getEqSettingManager().isUserEQSetting(buttonEqNum)) {
				if (btn != null && spaceView != null) {
					btn.setVisibility(View.VISIBLE);
					spaceView.setVisibility(View.VISIBLE);
					btn.setTag(buttonEqSetting);
					btn.setOnClickListener(new MenuButtonClickListener());
				}
			} else {
				if (btn != null && spaceView != null) {
					btn.setVisibility(View.GONE);
					spaceView.setVisibility(View.GONE);
				}
			}

			return v;
		}

		/**
		 * Stores the given list reference. The caller must call notifyDataSetChanged afterwards.
		 */
		public void setItemList(final List<EQSetting> list) {

			m_list = list;
		}

		private class MenuButtonClickListener implements View.OnClickListener {
			@Override
			public void onClick(final View v) {

				// The row's setting is stored on the fragment before the popup opens, because the
				// later menu choice only carries the menu item.
				mMenuSelectedEqSetting = (EQSetting) v.getTag();

				final PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
				popupMenu.getMenuInflater().inflate(R.menu.eq_presert_list_popup, popupMenu.getMenu());
				popupMenu.show();
				popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
			}
		}

		/**
		 * Routes popup choices to the fragment's onOptionsItemSelected. A popup item therefore
		 * acts only if its id is R.id.menu_delete.
		 */
		private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				return onOptionsItemSelected(item);
			}
		}
	}

}
