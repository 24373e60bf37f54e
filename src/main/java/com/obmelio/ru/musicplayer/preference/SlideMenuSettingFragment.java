/*
 * Builds the slide menu's list of settings and routes taps on its items to screens, dialogs,
 * browser pages and player settings. onCreate inflates one of two XML resources, chosen by a model
 * check in Commons. On Android O and later, for the other models, it then drops the
 * external-device category. After that it makes this fragment the click listener of each known
 * item. onResume pushes the stored DSP and album-art values into their checkboxes and registers
 * for shared-preference changes, which onPause undoes. A click that starts something returns true
 * and asks the registered ISlideMenuCloseListener to close the menu.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.MediaRouterDialogFragment;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorActivity;
import com.obmelio.ru.musicplayer.downloader.onkyomusic.DownloaderActivity;
import com.obmelio.ru.musicplayer.player.dap.PlayerSwitcherActivity;
import com.obmelio.ru.musicplayer.share.creater.SNSApplicationDialogFragment;
import com.obmelio.ru.musicplayer.util.Commons;
import com.obmelio.ru.musicplayer.util.PlayerCommon;

import unnamed.nolog;

/**
 * スライドメニュー設定画面下に置いてある設定（本体設定画面下ではない）
 */
public class SlideMenuSettingFragment extends PreferenceFragment
		implements SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {


	private static String TAG = SlideMenuSettingFragment.class.getSimpleName();
	/**
	 * Set through setSildeMenuCloseListener and may stay null; clicks still work then, but the
	 * menu is never asked to close.
	 */
	private ISlideMenuCloseListener mCloseListener;

	public SlideMenuSettingFragment() {

	}

	/**
	 * Returns null when the current screen has no item with the key string of resourceId, for
	 * example one removed by loadPreference, so every caller checks for null.
	 */
	@Nullable
	private Preference getPreference(int resourceId) {
		return findPreference(getString(resourceId));
	}

	/**
	 * Shared source of the DSP and album-art values that the refresh methods read.
	 */
	private SettingManager getSettingManager() {
		return SettingManager.getSharedManager();
	}

	/**
	 * プリファレンスの初期化を行う。
	 * スライドメニュー上では同じクラスの設定項目が別々のリスナで管理されているので
	 * 全て「SlideMenuSettingFragment」がリスナを受け取る
	 */
	private void initPreference(){
		// DSP ON/OFF
		Preference preference = getPreference(R.string.key_slide_menu_dsp_switch);
		// Each lookup is null-checked because the loaded XML depends on the model and a category
		// may have been removed; a missing key is simply skipped. Every item shares this fragment
		// as listener, and onPreferenceClick tells them apart by key.
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// ロックレンジ調整
		preference  = getPreference(R.string.key_slide_menu_lock_range_adjust);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// L/R BALANCE
		preference = getPreference(R.string.key_slide_menu_l_r_balance);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// 再生デバイス選択
		preference = getPreference(R.string.key_slide_menu_playback_device_selection);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// d music Link
		preference = getPreference(R.string.key_slide_menu_d_music_link);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// 音楽配信サイトへのリンク
		preference = getPreference(R.string.key_slide_menu_e_obmelio_link);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// Downloader
		preference = getPreference(R.string.key_slide_menu_downloader);
		// This key gets a listener, but onPreferenceClick has no branch for it, so its click
		// reaches the final else and returns false.
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// Downloader v2
		preference = getPreference(R.string.key_slide_menu_downloader_v2);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// 音楽サイトへのリンク
		preference = getPreference(R.string.key_slide_menu_obmelio_music_link);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// ダウンローダ
		preference = getPreference(R.string.key_slide_menu_obmelio_music_downloader);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// SETTINGS
		preference = getPreference(R.string.key_slide_menu_settings);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// Show album for V2
		preference = getPreference(R.string.key_setting_is_show_jacket_picture_v2);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// コントリビュート
		preference = getPreference(R.string.key_setting_contribute_sns);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// タブ編集
		preference = getPreference(R.string.key_setting_tabpager_edit);
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
		// 着せ替え
		preference = findPreference("com.obmelio.ru.musicplayer.dap.slide_menu.FACE_CHANCE");
		// Looked up by a literal key rather than a string resource; onPreferenceClick compares
		// against the same literal, so both must change together.
		if (preference != null) {
			preference.setOnPreferenceClickListener(this);
		}
	}

	/**
	 * プリファレンスを読み込む
	 */
	private void loadPreference() {
		// 特定モデルの場合アロー表示の設定を読み込む
		boolean isFujitsuModel = Commons.isFujitsuModel();
		// The model check selects the whole XML resource, so which items initPreference later
		// finds differs between the two layouts.
		if (isFujitsuModel) {
			addPreferencesFromResource(R.xml.slide_menu_arrows);
		} else {
			addPreferencesFromResource(R.xml.preference_slide_menu);
		}

		// ANDROID OSがO以上の場合、「外部デバイスと連携」カテゴリの項目をすべて消す
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& !isFujitsuModel) {
			PreferenceScreen preferenceScreen = getPreferenceScreen();
			if (preferenceScreen == null) {
				return ;
			}
			// Removing the category takes every item inside it out of the screen, so getPreference
			// returns null for their keys afterwards.
			Preference preference = findPreference(
					getString(R.string.key_slide_menu_external_device_category));
			if (preference != null) {
				preferenceScreen.removePreference(preference);
			}
		}
	}

	/**
	 * すべて再読み込みする
	 */
	private void refreshAllSetting(){
		// Called from onResume so that values changed while the fragment was paused, when no
		// change listener was registered, still show up.
		refreshDspSwitch();
		refreshIsShowJacketPicture();
	}

	/**
	 * DSP ON / OFF の設定を読み込む
	 */
	private void refreshDspSwitch() {
		// The cast assumes the XML declares this key as a CheckBoxPreference; any other type
		// throws ClassCastException. The value read from SettingManager is also applied to the
		// shared player, so every resume and every change of this key re-applies the DSP state to
		// playback.
		CheckBoxPreference preference = (CheckBoxPreference) getPreference(R.string.key_slide_menu_dsp_switch);
		if (preference != null) {
			// DSPのオン/オフの設定を取得し設定画面の見た目に適用する
			boolean isDspOn = getSettingManager().isDspOnOff();
			preference.setChecked(isDspOn);
			// DSPのオン/オフの設定を再生中の音楽に適用する
			setMusicPlayerDspOnOff(isDspOn);
		}
	}


	/**
	 * 分部表示-アルバム表示On/Off 設定の更新
	 */
	private void refreshIsShowJacketPicture() {
		// Only the checkbox is updated here; unlike refreshDspSwitch, nothing is sent to the
		// player.
		CheckBoxPreference preference = (CheckBoxPreference) getPreference(R.string.key_setting_is_show_jacket_picture_v2);
		if (preference != null) {
			boolean isShow = getSettingManager().isShowJacketPicture();
			String tag = TAG;
			String message = "refreshIsShowJacketPicture(" + isShow + ")";
			nolog.log();
			preference.setChecked(isShow);
		}
	}

	/**
	 * @param on DSPのオン/オフ
	 */
	private void setMusicPlayerDspOnOff(boolean on) {
		MusicPlayer player = MusicPlayer.getSharedPlayer();
		player.setDspEnabled(on);

	}

	private void startEObmelioSite() {
		Activity activity = getActivity();
		if (activity != null) {
			Commons.startBrowserActivity(activity, R.string.ONKStringUrlAbouteObmelioMusic);
		}
	}

	/**
	 * The dialog is tagged with its class name; onPreferenceClick returns false after this, so the
	 * slide menu stays open under the dialog.
	 */
	private void startMediaRouteDialog() {
		MediaRouterDialogFragment dialog = MediaRouterDialogFragment.newInstance();
		dialog.show(getFragmentManager(), MediaRouterDialogFragment.class.getName());
	}


	private void startObmelioMusicDownloaderActivity() {
		Intent intent = new Intent(getActivity(), DownloaderActivity.class);
		// SINGLE_TOP together with REORDER_TO_FRONT brings an existing DownloaderActivity instance
		// forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActivity().startActivity(intent);
	}

	private void startObmelioMusicSite() {
		Activity activity = getActivity();
		if (activity != null) {
			Commons.startBrowserActivity(activity, R.string.ONKStringUrlAboutObmelioMusic);
		}
	}

	/**
	 * 着せ替え選択画面を表示する
	 */
	private void startPlayerSwitcher() {
		// Unlike the other launches, this one goes through the fragment's own startActivity and
		// sets a custom action on the explicit intent.
		Intent intent = new Intent(getActivity(), PlayerSwitcherActivity.class);
		intent.setAction("com.obmelio.ru.musicplayer.player.dap.action.SELECT_FACE");
		startActivity(intent);
	}

	private void startSNSDialog() {
		//Queueが空の場合は処理をしない
		if (PlayerCommon.isQueueEmpty()) return;
		// The early return above still leaves onPreferenceClick returning true, so with an empty
		// queue the menu closes and no dialog appears.
		SNSApplicationDialogFragment dialog = SNSApplicationDialogFragment.newInstance();
		dialog.show(getActivity().getFragmentManager(), SNSApplicationDialogFragment.class.getName());
	}

	private void startSettingActivity() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		getActivity().startActivity(intent);
	}

	private void startTabPageEditor(){
		Intent intent = new Intent(getActivity(), TabPageEditorActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActivity().startActivity(intent);
	}

	private void startV2DownloaderActivity() {
		// The class is written with its full package because the imported DownloaderActivity name
		// refers to the other downloader.
		Intent intent = new Intent(getActivity(), com.obmelio.ru.musicplayer.downloader.v2.DownloaderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		getActivity().startActivity(intent);
	}

	private void startdMusicSite() {
		Activity activity = getActivity();
		if (activity != null) {
			// Passes a fixed address string to Commons, whereas the other two site links pass a
			// string resource.
			Commons.startBrowserActivity(activity, "http://rd.music.docomomarket.ne.jp/fujitsu2017_mp01/");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadPreference must run before initPreference, since the items that initPreference looks
		// up exist only once the XML has been added.
		loadPreference();
		initPreference();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume, so changes made while paused neither refresh
		// the checkboxes nor reach the player.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// result becomes false for the two dialog items, for the playback-device dialog and for
		// any key without a branch. That includes the DSP switch, album art and the first
		// downloader. Only a true result closes the menu.
		boolean result = true;
		if(getString(R.string.key_slide_menu_lock_range_adjust).equals(preference.getKey()) ||
				getString(R.string.key_slide_menu_l_r_balance).equals(preference.getKey())) {
			// このキーの値はダイアログ表示時にヒットするので処理しない
			result = false;
		} else if (getString(R.string.key_slide_menu_playback_device_selection).equals(preference.getKey())) {
			startMediaRouteDialog();
			result = false;
		}else if (getString(R.string.key_slide_menu_d_music_link).equals(preference.getKey())) {
			startdMusicSite();
		}else if (getString(R.string.key_slide_menu_e_obmelio_link).equals(preference.getKey())) {
			startEObmelioSite();
		}else if (getString(R.string.key_slide_menu_downloader_v2).equals(preference.getKey())) {
			startV2DownloaderActivity();
		}else if (getString(R.string.key_slide_menu_obmelio_music_link).equals(preference.getKey())) {
			startObmelioMusicSite();
		} else if (getString(R.string.key_slide_menu_obmelio_music_downloader).equals(preference.getKey())) {
			startObmelioMusicDownloaderActivity();
		} else if (getString(R.string.key_slide_menu_settings).equals(preference.getKey())) {
			startSettingActivity();
		} else if (getString(R.string.key_setting_contribute_sns).equals(preference.getKey())) {
			startSNSDialog();
		} else if (getString(R.string.key_setting_tabpager_edit).equals(preference.getKey())) {
			startTabPageEditor();
		} else if ("com.obmelio.ru.musicplayer.dap.slide_menu.FACE_CHANCE".equals(preference.getKey())) {
			startPlayerSwitcher();
		} else {
			result = false;
		}

		// Read once into a local so that the null check and the call use the same listener.
		ISlideMenuCloseListener listener = mCloseListener;
		if (result && listener != null) {
			//アイテムクリックしたとき
			listener.closeSlideMenu();
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAllSetting();
		// Registration comes after refreshAllSetting, so any write that the setChecked calls make
		// during the refresh is not reported back to onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {
		String tag = TAG;
		String message = "onSharedPreferenceChanged key = " + key;
		nolog.log();
		// Only the DSP and album-art keys lead to any action; the other keys listed here are
		// matched and then ignored.
		if(key.equals(getString(R.string.key_slide_menu_dsp_switch))) {
			refreshDspSwitch();
		} else if(key.equals(getString(R.string.key_slide_menu_lock_range_adjust))) {

		} else if(key.equals(getString(R.string.key_setting_play_sampling))) {

		} else if(key.equals(getString(R.string.key_preference_bass_emphasis_eco_mode))) {

		} else if(key.equals(getString(R.string.key_slide_menu_l_r_balance))) {

		} else if(key.equals(getString(R.string.key_setting_is_show_jacket_picture_v2))) {
			refreshIsShowJacketPicture();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Assumes the inflated view holds the standard list with id android.R.id.list; the casts
		// and getParent fail otherwise. Padding is zeroed on both the list and its parent to
		// remove the default insets around it.
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		ViewGroup listParent = (ViewGroup)listView.getParent();
		listParent.setPadding( 0, 0, 0, 0);
		listView.setPadding(0,0,0, 0);
	}

	/**
	 * Replaces any earlier listener; passing null means the menu is no longer closed after clicks.
	 */
	public final void setSildeMenuCloseListener(ISlideMenuCloseListener listener) {
		mCloseListener = listener;
	}

	/**
	 * Implemented by whatever owns the menu. closeSlideMenu is called once for each click that
	 * onPreferenceClick handles with a true result.
	 */
	public interface ISlideMenuCloseListener{

		/**
		 * メニューを閉じる
		 */
		void closeSlideMenu();
	}

}
