/*
 * A settings list entry for playback options that applies each choice to the shared player as soon
 * as a row is tapped, while staging the stored value in a SharedPreferences editor that is applied
 * only when the dialog closes with a positive result. A negative close re-reads the stored index
 * and pushes it back to the player, undoing live changes. Tapping the preference first checks
 * whether DSD and upsampling keys are enabled for the current device and unlock state. With a
 * custom dialog layout, the stock views are looked up in onCreateDialogView and filled with a
 * single-choice list in onPrepareDialogBuilder, which DialogPreference calls in that order.
 * Choices of DSD output mode or real-time DSD conversion first raise a confirmation alert, whose
 * buttons either commit the tapped row or re-click a row to revert the list.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.DAPControl;
import com.obmelio.MusicPlayer;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

import unnamed.nolog;

/**
 * behavior control class for Preference(extended ListPreference class).<br/>
 * Sub-Class of android.preference.ListPreference.
 */
public class SettingListPreference extends ListPreference {
	/**
	 * Log Define
	 */
	private static final String TAG = "SettingListPreference";

	/**
	 * 現在のクリックされた選択肢のエディタ
	 */
	private SharedPreferences.Editor mPreferenceEditor = null;

	/** 詳細設定のコンテントスクロールビュー */
	private ListView mListView;
	/** ダイアログのビュー */
	private View mDialogView;
	/** ダイアログアイコンのイメージ */
	private ImageView mDialogIcon;
	/** ダイアログのタイトル */
	private TextView mDialogTitleTextView;
	/** ダイアログのコメントメッセージ */
	private TextView mDialogMessageTextView;
	/** ダイアログのベースレイアウト */
	private LinearLayout mDialogContentPanel;
	/** ダイアログのコンテントレイアウトビュー */
	private FrameLayout mDialogContentView;

	/**
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public SettingListPreference(Context context) {
		super(context);
	}

	/**
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            コンテキストの要素
	 */
	public SettingListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 選択肢リストのアダプター
	 * 
	 * @return 選択肢リストのアダプター
	 */
	private ListAdapter adapter() {
		// Builds a fresh adapter over the entries on each call, using the platform single-choice
		// row layout so rows show radio markers that follow setItemChecked and the
		// setSingleChoiceItems fallback.
		return new ArrayAdapter<CharSequence>(getContext(),
				android.R.layout.simple_list_item_single_choice, entries());
	}

	/**
	 * DoP設定キャンセル
	 */
	private void cancelDopOutputMode() {
		// Does nothing when no custom-layout list was built, as in the setSingleChoiceItems path.
		if (mListView != null) {
			// Re-clicks the row at the player's current DSD output mode with the marker id 5, so
			// the list's checked state and the staged value return to the mode still in effect.
			mListView.performItemClick(mListView, MusicPlayer.getSharedPlayer().getDSDOutputMode(), 5);
		}
	}

	/**
	 * PCM出力設定キャンセル
	 */
	private void cancelPCMOutputMode() {
		if (mListView != null) {
			// Re-clicks with marker id 5 at the player's current DSD output mode, the same row
			// cancelDopOutputMode selects; this is the only action wired to the PCM alert.
			mListView.performItemClick(mListView, MusicPlayer.getSharedPlayer().getDSDOutputMode(), 5);
		}
	}

	/**
	 * リアルタイムDSD変換設定キャンセル
	 */
	private void cancelRealtimeDsdConvert() {
		if (mListView != null) {
			// Re-clicks row 0 with id 0; when row 0's entry value parses to 0, the listener skips
			// the conversion alert, so the list, the staged value and the player's DSM mode all
			// return to row 0.
			mListView.performItemClick(mListView, 0, 0);
		}
	}

	/**
	 * DoP設定更新
	 * 
	 * @param index 選択位置のインデックス
	 */
	private void commitDopOutputMode(final int index) {
		// Called from the alerts' OK buttons: stages the DSD output key with the row's entry value
		// and applies the row index to the player at once; the editor itself is applied later by
		// onDialogClosed.
		String dopKey = getContext().getString(R.string.key_setting_play_dsd);
		String value = (String) entryValues()[index];
		mPreferenceEditor.putString(dopKey, value);
		setMusicPlayerParam(dopKey, index);
	}

	/**
	 * リアルタイムDSD変換設定更新
	 * 
	 * @param index
	 *            選択位置のインデックス
	 */
	private void commitRealtimeDsdConvert(final int index) {
		// Same staging as commitDopOutputMode, but for the real-time conversion key, which
		// setMusicPlayerParam routes to setDsdMode.
		String dopKey = getContext().getString(
				R.string.key_setting_play_dsd_realtime_convert);
		String value = (String) entryValues()[index];
		mPreferenceEditor.putString(dopKey, value);
		setMusicPlayerParam(dopKey, index);
	}

	/**
	 * 詳細コンテント部分のリストビュー
	 * 
	 * @return 詳細コンテント部分のリストビュー
	 */
	private ListView contentListView() {
		// Each dialog opening gets a new list; onPrepareDialogBuilder keeps it in mListView so the
		// cancel helpers can re-click rows on it.
		ListView listView = new ListView(getContext());

		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setScrollbarFadingEnabled(false);
		listView.setAdapter(adapter());
		// 前回の選択状態を復元
		listView.setItemChecked(initializeIndex(), true);
		// リスナーのセット
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				String buffer = "id = " + id;
				nolog.isLoggingEnabled();
				// 選択値
				String value = (String) entryValues()[position];
				// キーをセット
				String key = getKey();
				// 機能ごとの動作 -------------------------------------------
				String dopKey = getContext().getString(
						R.string.key_setting_play_dsd);
				String dsdConvertKey = getContext().getString(
						R.string.key_setting_play_dsd_realtime_convert);
				String dFilterKey = getContext().getString(
						R.string.key_slide_menu_d_filter);
				// Set when an alert takes over; its buttons then decide whether the row is staged,
				// so the default path below must not run.
				boolean dialogShown = false;
				// Id 5 marks a revert click from the cancel helpers; it bypasses the alerts so the
				// reverted row is staged and applied directly by the default path below.
				if (key.equals(dopKey) && id != 5) {
					// Entry values must be numeric strings, and the value, not the position, picks
					// the alert. Example: a row whose value is "2" opens the direct-output alert
					// bound to that row's position, and only its OK commits it.
					switch (Integer.valueOf(value)) {
					// Value 0 asks for confirmation only while the DSM mode is nonzero; with DSM
					// mode 0 no alert is shown and the row is applied at once.
					case 0:
						// DSMモードが0以外の場合はPCM出力に戻すか確認のアラート表示
						if (SettingManager.getSharedManager().getDsmMode() != 0) {
							AlertDialog.Builder pcmAlertDialogBuilder = makePCMAlertDialog();
							setAlertDialogListenerForPCMOutputMode(
									pcmAlertDialogBuilder, position);
							AlertDialog pcmAlertDialog = pcmAlertDialogBuilder
									.create();
							pcmAlertDialog.show();
							dialogShown = true;
						}
						break;
					case 1:
						AlertDialog.Builder dopAlertDialogBuilder = makeDopAlertDialog();
						setAlertDialogListenerForDsdOutputMode(
								dopAlertDialogBuilder, position);
						AlertDialog dopAlertDialog = dopAlertDialogBuilder
								.create();
						dopAlertDialog.show();
						dialogShown = true;
						break;
					case 2:
						AlertDialog.Builder asioAlertDialogBuilder = makeAsioAlertDialog();
						setAlertDialogListenerForAsioOutputMode(
								asioAlertDialogBuilder, position);
						AlertDialog asioAlertDialog = asioAlertDialogBuilder
								.create();
						asioAlertDialog.show();
						dialogShown = true;
						break;
					// Any other value raises no alert and is staged and applied below.
					default:
						break;
					}
				} else if (key.equals(dsdConvertKey)
						&& Integer.valueOf(value) != 0) {
					AlertDialog.Builder dopAlertDialogBuilder = null;
					// Any nonzero conversion value needs confirmation; the direct-output wording
					// is used only when the player is in output mode 2 and the USB device reports
					// ASIO support, otherwise the DoP wording.
					if (MusicPlayer.getSharedPlayer().getDSDOutputMode() == 2
							&& MusicPlayer.getSharedPlayer()
									.getUsbAsioSupported()) {
						dopAlertDialogBuilder = makeAsioAlertDialog();
					} else {
						dopAlertDialogBuilder = makeDopAlertDialog();
					}
					setAlertDialogListenerForRealtimeDsdConvert(
							dopAlertDialogBuilder, position);
					AlertDialog dopAlertDialog = dopAlertDialogBuilder.create();
					dopAlertDialog.show();
					dialogShown = true;
				}
				// -------------------------------------------
				// DSDに関わっていない機能
				// DSD関連に関してダイアログが表示されるかどうか
				if (!dialogShown) {
					// D-Filterのprefは保存しない
					if (!key.equals(dFilterKey)) {
						// Editor changes stay invisible to getSharedPreferences until apply, which
						// is what lets a negative close restore the old index from storage.
						mPreferenceEditor.putString(key, value);
					}
					// The player changes on every tap, before the dialog closes; the D-filter key
					// is still applied here, straight to the DAC, whose state initializeIndex
					// reads back.
					setMusicPlayerParam(key, position);
				}
			}
		});

		return listView;
	}

	/**
	 * 全ての選択肢
	 * 
	 * @return 選択肢配列
	 */
	private CharSequence[] entries() {
		return getEntries();
	}

	/**
	 * 全ての選択肢の値
	 * 
	 * @return 選択肢の値の配列
	 */
	private CharSequence[] entryValues() {
		return getEntryValues();
	}

	/**
	 * Entryの値の文字列と使用するインデックスを元に初期化インデックスをセットする
	 * 
	 * @param key
	 * @param defaultString
	 * @return Entryの値の文字列と使用するインデックス
	 */
	private int getInitIndexFromEntryValues(@NonNull final String key,
			String defaultString) {
		// Returns the position of the first entry value equal to the stored string. Example:
		// stored "80" with entry values "40", "80", "160" gives 1; an empty stored value or one
		// matching no entry gives 0.
		String entryValue = getSharedPreferences().getString(key,
				defaultString);
		int result = 0x00;
		if (TextUtils.isEmpty(entryValue)) {
			// 未定義値の場合は許容
			result = 0x00;
		} else {
			CharSequence[] values = entryValues();
			for (int i = 0x00; i < values.length; i++) {
				if (entryValue.equals(values[i])) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 初期選択状態の値を設定する。
	 * 
	 * @return 初期選択状態の値
	 */
	private int initializeIndex() {
		// Returns the row checked when the list opens and the index restored on a negative close.
		// Apart from the D-filter and USB buffer keys, the stored string is parsed straight into a
		// position, so a non-numeric stored string makes parseInt throw.
		String key = getKey();
		Context context = getContext();
		int result = 0x00;
		// Without a key or context the result stays 0.
		if (key != null && context != null) {
			if (key.equalsIgnoreCase(context
					.getString(R.string.key_slide_menu_upsampling_change_max_sample_rate))) {
				// up-sampling max sampling.
				String sampleRate = getSharedPreferences().getString(key, "1"); // 1is default on
																				// List
				result = Integer.parseInt(sampleRate);
			} else if (key.equalsIgnoreCase(context
					.getString(R.string.key_setting_play_sampling))) {
				// up sampling on/off.
				result = Integer.parseInt(getSharedPreferences().getString(key,
						String.valueOf(SettingManager.UP_SAMPLING_DEFAULT_VALUE)));
				// Positions at or past the length of the sampling list fall back to the default
				// index.
				if (result >= getContext().getResources().getIntArray(
						R.array.list_play_sampling).length) {
					// get code error.
					result = SettingManager.UP_SAMPLING_DEFAULT_VALUE_INDEX;
				}
			} else if (key.equalsIgnoreCase(context
					.getString(R.string.key_slide_menu_d_filter))) {
				// D-Filter mode.
				DAPControl dap = new DAPControl(context);
				// The filter is read from the DAC rather than preferences, because onItemClick
				// never stores this key; -1 from getDacFilter selects row 0.
				int sharpFilter = dap.getDacFilter();
				if (sharpFilter != -1) {
					result = sharpFilter;
				} else {
					// error occurred
					result = 0;
				}
			} else if (key.equalsIgnoreCase(context
					.getString(R.string.key_setting_usb_buffer_time))) {
				// USBバッファ設定の場合は設定値からインデックスを求める
				int bufferTimeValue = 80;
				// The buffer time is found by value rather than parsed as an index; "80" is used
				// only when nothing is stored and maps to whichever row carries that value, or row
				// 0 if none does.
				String timeString = String.valueOf(bufferTimeValue);
				result = getInitIndexFromEntryValues(key, timeString);
			} else {
				result = Integer.parseInt(getSharedPreferences().getString(key,
						"0"));
			}
		} else {
			nolog.isLoggingEnabled();
		}
		return result;
	}

	/**
	 * DoP設定に関する項目の場合、設定状態を見る
	 * 
	 * @return 設定に関する項目の場合、設定状態を見る
	 */
	private boolean isDopPreferenceEnabled() {
		String key = getKey();
		Context context = getContext();
		boolean result = true;
		// Returns true for every key outside this list. The two upsampling keys need only an
		// unlock or a connected device per the player's check; the other DSD keys also need a USB
		// device that supports DoP. Example: unlocked with DoP unsupported enables the sampling
		// key but blocks the DSD output key.
		boolean isDopPreference = key
				.equalsIgnoreCase(context.getString(R.string.key_setting_play_dsd))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_setting_play_sampling))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_slide_menu_upsampling_change_max_sample_rate))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_setting_play_dop_pause))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_setting_play_dsd_dop_output))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_setting_play_dsd_realtime_convert))
				|| key.equalsIgnoreCase(context
						.getString(R.string.key_setting_play_dsd_direct_freq));

		if (isDopPreference) {
			boolean isPurchased = UnlockerService.isUnlocked();
			boolean isObmelioConnect = MusicPlayer.getSharedPlayer()
					.isObmelioDeviceConnected();
			if (key.equalsIgnoreCase(context
					.getString(R.string.key_setting_play_sampling))
					|| key.equalsIgnoreCase(context
							.getString(R.string.key_slide_menu_upsampling_change_max_sample_rate))) {
				// DoPのprefとマスタリング再生のアップサンプリングは別扱い.
				if (isPurchased || isObmelioConnect) {
					result = true;
				} else {
					result = false;
				}
			} else {
				if (Commons.isUsbDeviceSupportedDop()
						&& (isPurchased || isObmelioConnect)) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * ASIOモード設定用ダイアログ用初期化
	 * 
	 * @return ダイアログのビルダー
	 */
	private AlertDialog.Builder makeAsioAlertDialog() {
		// Sets only title and message; callers attach button and cancel listeners before create,
		// so one builder kind serves both the output-mode and conversion flows.
		AlertDialog.Builder dopAlertDialogBuilder = new AlertDialog.Builder(
				getContext());
		dopAlertDialogBuilder.setTitle(R.string.ONKDsdOutputModeDirect);
		dopAlertDialogBuilder
				.setMessage(R.string.ONKDsdDirectOutputModeDialogMessage);
		return dopAlertDialogBuilder;
	}

	/**
	 * DoP設定用ダイアログ用初期化
	 * 
	 * @return ダイアログのビルダー
	 */
	private AlertDialog.Builder makeDopAlertDialog() {
		AlertDialog.Builder dopAlertDialogBuilder = new AlertDialog.Builder(
				getContext());
		dopAlertDialogBuilder.setTitle(R.string.ONKDsdOutputModeDialogTitle);
		dopAlertDialogBuilder.setMessage(R.string.ONKDsdOutputModeDialogMessage);
		return dopAlertDialogBuilder;
	}

	/**
	 * PCM出力設定用ダイアログ用初期化
	 * 
	 * @return ダイアログのビルダー
	 */
	private AlertDialog.Builder makePCMAlertDialog() {
		AlertDialog.Builder dopAlertDialogBuilder = new AlertDialog.Builder(
				getContext());
		dopAlertDialogBuilder.setTitle(R.string.ONKDsdSelectPCMAlertTitle);
		dopAlertDialogBuilder.setMessage(R.string.ONKDsdSelectPCMAlertMessage);
		return dopAlertDialogBuilder;
	}


	/**
	 * ASIO出力モード用リスナーをダイアログに設定する
	 * 
	 */
	private void setAlertDialogListenerForAsioOutputMode(
			AlertDialog.Builder dopAlertDialogBuilder,
			final int position) {
		// Same wiring as the DoP listener; the direct-output alert differs only in wording, and
		// commitDopOutputMode stores the same DSD output key.
		dopAlertDialogBuilder.setPositiveButton(R.string.ONKDsdOutputModeDialogOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						// OK commits the chosen row. Both the negative button and a back-dismiss
						// revert the list to the player's current output mode.
						commitDopOutputMode(position);
					}});
		dopAlertDialogBuilder.setNegativeButton(R.string.ONKDopOutputModeKDialogCancelButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						cancelDopOutputMode();
					}});
		dopAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				nolog.isLoggingEnabled();
				cancelDopOutputMode();
			}});
	}

	/**
	 * DoPモード用リスナーをダイアログに設定する
	 * 
	 */
	private void setAlertDialogListenerForDsdOutputMode(
			AlertDialog.Builder dopAlertDialogBuilder,
			final int position) {
		// Back-dismiss goes through the cancel listener and reverts like the negative button;
		// without it the list would keep showing the tapped but unconfirmed row as checked.
		dopAlertDialogBuilder.setPositiveButton(R.string.ONKDsdOutputModeDialogOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						commitDopOutputMode(position);
					}});
		dopAlertDialogBuilder.setNegativeButton(R.string.ONKDopOutputModeKDialogCancelButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						cancelDopOutputMode();
					}});
		dopAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				nolog.isLoggingEnabled();
				cancelDopOutputMode();
			}});
	}

	/**
	 * PCM出力モード用リスナーをダイアログに設定する
	 * */
	private void setAlertDialogListenerForPCMOutputMode(
			AlertDialog.Builder dopAlertDialogBuilder,
			final int position) {
		// Only a positive button is set, and it re-clicks the current DSD output row, keeping the
		// list on the mode in effect instead of staging PCM.
		dopAlertDialogBuilder.setPositiveButton(R.string.ONKDsdDirectOutputModeDialogOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						cancelPCMOutputMode();
					}});
	}

	/**
	 * リアルタイムDSD変換用リスナーをダイアログに設定する
	 */
	private void setAlertDialogListenerForRealtimeDsdConvert(
			AlertDialog.Builder dopAlertDialogBuilder,
			final int position) {
		// Confirmation commits the conversion row; both the negative button and a back-dismiss
		// re-click row 0.
		dopAlertDialogBuilder.setPositiveButton(R.string.ONKDsdOutputModeDialogOK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						commitRealtimeDsdConvert(position);
					}});
		dopAlertDialogBuilder.setNegativeButton(R.string.ONKDopOutputModeKDialogCancelButtonTitle,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int i) {
						nolog.isLoggingEnabled();
						cancelRealtimeDsdConvert();
					}});
		dopAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				nolog.isLoggingEnabled();
				cancelRealtimeDsdConvert();
			}
		});
	}


	/**
	 * DSD出力のモードをセットする。
	 * 
	 * @param dsdMode
	 *            DSDモード
	 */
	private void setDSDOutputMode(int dsdMode) {
		// Compares first, so a revert click to the mode in effect makes no setter call.
		if (MusicPlayer.getSharedPlayer().getDSDOutputMode() != dsdMode) {
			MusicPlayer.getSharedPlayer().setDSDOutputMode(dsdMode);
		}
	}

	/**
	 * デジタルフィルター切り替え
	 * 
	 * @param index
	 *            デジタルフィルター値
	 * @see DAPControl
	 */
	private void setDigitalFilter(int index) {
		// Reads the DAC's current filter on each call and writes only when the index differs; a
		// new DAPControl is made per call.
		DAPControl dap = new DAPControl(getContext());
		int nowFilter = dap.getDacFilter();
		if (nowFilter != index) {
			dap.setDacFilter(index);
		}
	}

	/**
	 * DoP一時停止設定
	 * 
	 * @param index
	 *            選択肢インデックス
	 */
	private void setDoPPauseMode(int index) {
		String buffer = "setDopPauseMode(" + index + ")";
		nolog.isLoggingEnabled();
		boolean setDoP = true;
		// Row 0 passes false to dontPauseDeviceWhileDoP; any other row passes true.
		if (index == 0) setDoP = false;
		MusicPlayer.getSharedPlayer().dontPauseDeviceWhileDoP(setDoP);
	}

	/**
	 * DSDダイレクトの周波数上限設定
	 * 
	 * @param index
	 *            選択肢インデックス
	 */
	private void setDsdDirectFreq(int index) {
		String buffer = "setDopPauseMode(" + index + ")";
		nolog.isLoggingEnabled();
		// The row index is passed unchanged as the limit.
		MusicPlayer.getSharedPlayer().setDSDDirectFreqLimit(index);
	}

	/**
	 * DSDモードを設定
	 * 
	 * @param index
	 *            選択肢インデックス
	 */
	private void setDsdMode(int index) {
		String buffer = "setDoPPauseMode(" + index + ")";
		nolog.isLoggingEnabled();
		// The row index is passed unchanged as the DSM mode.
		MusicPlayer.getSharedPlayer().setDSMMode(index);
	}

	/**
	 * イコライザークオリティ
	 * 
	 * @param quality
	 *            イコライザークオリティ
	 */
	private void setEqualizerQuality(int quality) {
		// Compares first, so a tap on the current quality makes no setter call.
		if (MusicPlayer.getSharedPlayer().getEqualizerQuality() != quality) {
			MusicPlayer.getSharedPlayer().setEqualizerQuality(quality);
		}
	}

	/**
	 * キーに応じて再生パラメータを設定する
	 */
	private void setMusicPlayerParam(final String key, int index) {
		// Dispatches on exact, case-sensitive key equality, while initializeIndex and
		// isDopPreferenceEnabled compare case-insensitively; a key matching none of these
		// resources leaves the player untouched.
		if (key.equals(getContext().getString(R.string.key_setting_play_sampling))) {
			// PCMアップサンプリングの場合の設定処理
			setUpsamplingMode(index);
		} else if (key.equals(getContext().getString(R.string.key_setting_play_dsd))) {
			// DSD出力モードの設定
			setDSDOutputMode(index);
		} else if (key.equals(getContext()
				.getString(R.string.key_setting_eq_quality))) {
			// イコライザークオリティ
			setEqualizerQuality(index);
		} else if (key.equals(getContext().getString(
				R.string.key_setting_play_dop_pause))) {
			// DoP用一時停止モード選択
			setDoPPauseMode(index);
		} else if (key.equals(getContext().getString(
				R.string.key_setting_play_dsd_realtime_convert))) {
			// リアルタイムDSD変換（DSMモード）の設定
			setDsdMode(index);
		} else if (key.equals(getContext().getString(
				R.string.key_setting_play_dsd_direct_freq))) {
			// DSDダイレクトのレインジ
			setDsdDirectFreq(index);
		} else if (key
				.equals(getContext()
						.getString(
								R.string.key_slide_menu_upsampling_change_max_sample_rate))) {
			// PCMアップサンプリングの最大サンプリング周波数のみ変更
			setUpsamplingMaxRate(index);
		} else if (key.equals(getContext().getString(R.string.key_setting_gain_correction))) {
			// ゲインコレクションの設定処理を行う
			setPostGainOfDSD2PCM(index);
		} else if (key.equals(getContext().getString(R.string.key_slide_menu_d_filter))) {
			// デジタルフィルタの設定を行う
			setDigitalFilter(index);
		}
	}

	/**
	 * DSDからPCMへの変換後のゲイン補正を行う。
	 * 
	 * @param index
	 *            選択肢の位置
	 */
	private void setPostGainOfDSD2PCM(int index) {
		// Maps the row to a gain string from resources. Example: row 2 parses values[2] as a float
		// and passes it to the player; an index past the array or an unparsable string leaves the
		// gain unchanged.
		String values[] = getContext().getResources().getStringArray(
				R.array.strings_gain_correction_pref_values);
		if (values != null && index < values.length) {
			try {
				float fGain = Float.parseFloat(values[index]);
				MusicPlayer.getSharedPlayer().setPostGainOfDSD2PCM(fGain);
			} catch (NumberFormatException expt) {
				String buffer = "String value(" + values[index]
						+ ") cannot parse float.";
				nolog.isLoggingEnabled();
			}
		}
	}

	/**
	 * 最大のアップサンプリングの周波数をセットする。
	 * 
	 * @param index
	 *            選択肢の位置
	 */
	private void setUpsamplingMaxRate(int index) {
		// The row is translated through an int array to the actual rate; rows past the array are
		// ignored.
		int[] values = getContext().getResources().getIntArray(
				R.array.list_max_sampling_rate_value);
		if (index < values.length) {
			MusicPlayer.getSharedPlayer().setMaxUpsamplingSampleRate(
					values[index]);
		}
	}

	/**
	 * PCMマスタリングのアップサンプリング
	 * 
	 * @param index
	 *            選択肢インデックス
	 */
	private void setUpsamplingMode(int index) {
		// Translates the row to a mode through the value array; the player is set only when that
		// mode differs from its current one.
		int[] values = getContext().getResources().getIntArray(
				R.array.list_play_sampling_value);
		if (index < values.length) {
			int mode = values[index];
			if (MusicPlayer.getSharedPlayer().getUpsamplingMode() != mode) {
				MusicPlayer.getSharedPlayer().setUpsamplingMode(mode);
			}
		}
	}

	/*---------------------------------------------------------------------------------------------+
	| Override for Preference.
	+---------------------------------------------------------------------------------------------*/

	/**
	 * 設定が有効な場合のみダイアログを開く
	 */
	@Override
	protected void onClick() {
		// Blocked keys swallow the tap without opening the dialog.
		if (!isDopPreferenceEnabled()) {
			return;
		}
		super.onClick();
	}

	/*---------------------------------------------------------------------------------------------+
	| Override for DialogPreference.
	+---------------------------------------------------------------------------------------------*/

	/**
	 * ダイアログビューを作成し、内部のビューを保持する
	 */
	@Override
	protected View onCreateDialogView() {
		// A null view, when no dialog layout is set, leaves mDialogView unset so
		// onPrepareDialogBuilder uses setSingleChoiceItems instead.
		View dialogView = super.onCreateDialogView();

		if (dialogView == null) {
			return null;
		}

		// ダイアログ内のビューを格納
		mDialogView = dialogView;
		// The layout must contain views with these ids and types, as onPrepareDialogBuilder fills
		// them directly.
		mDialogIcon = (ImageView) dialogView.findViewById(R.id.icon);
		mDialogTitleTextView = (TextView) dialogView
				.findViewById(R.id.alertTitle);
		mDialogMessageTextView = (TextView) dialogView
				.findViewById(R.id.message);
		mDialogContentPanel = (LinearLayout) dialogView
				.findViewById(R.id.contentPanel);
		mDialogContentView = (FrameLayout) dialogView
				.findViewById(R.id.customPanel);
		return dialogView;
	}

	/**
	 * ダイアログが閉じられた場合の処理
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// ListPreference's own close handling is not called, so the value reaches storage only
		// through the staged editor.
		if (positiveResult) {
			/*--------------------
			|  ok save to Set.
			---------------------*/
			mPreferenceEditor.apply();
		} else {
			/*--------------------
			|  cancel restored to beforeIndex State.
			---------------------*/
			String prefKey = getKey();

			// Storage still holds the value from before the dialog because the editor was never
			// applied, so this index is pushed back to the player to undo the live changes made by
			// taps.
			int beforeIndex = initializeIndex();
			setMusicPlayerParam(prefKey, beforeIndex);
		}
	}

	/**
	 * ダイアログ作成前にさせる処理
	 */
	@Override
	protected void onPrepareDialogBuilder(
			android.app.AlertDialog.Builder dialogBuilder) {
		// Editor を取得
		mPreferenceEditor = getEditor();
		// Blanking the builder's title and message keeps the stock dialog parts out, so only the
		// custom layout's title, message and list show.
		if (mDialogView != null) {
			dialogBuilder.setTitle(null);
			dialogBuilder.setMessage(null);
			mDialogIcon.setImageDrawable(getDialogIcon());
			mDialogTitleTextView.setText(getDialogTitle());
			CharSequence message = getDialogMessage();
			if (message != null && message.length() > 0) {
				mDialogMessageTextView.setText(message);
			} else {
				// An empty or missing message hides the whole content panel.
				mDialogContentPanel.setVisibility(View.GONE);
			}
			// mListView is replaced on each opening; it is the list the cancel helpers re-click.
			mListView = contentListView();
			mDialogContentView.addView(mListView);
		} else {
			// Without the custom layout, taps only stage the entry value; they raise no alerts and
			// do not call setMusicPlayerParam.
			dialogBuilder.setSingleChoiceItems(adapter(), initializeIndex(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 一応Indexを見て、その設定値を入れておく
							String value = (String) entryValues()[which];
							mPreferenceEditor.putString(getKey(), value);
						}
					});

		}
	}

}
