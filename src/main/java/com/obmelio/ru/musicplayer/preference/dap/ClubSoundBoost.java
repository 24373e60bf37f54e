/*
 * Shows the bass-emphasis list setting as a custom dialog that previews changes live, then commits
 * them or rolls them back on close. onCreateDialogView reads the stored eco flag and bass mode,
 * fetches the shared MusicPlayer and keeps references into the dialog layout.
 * onPrepareDialogBuilder, which the framework calls after it, fills in the title, message and a
 * content view holding an eco checkbox and a single-choice list. Each click sends its value to the
 * player at once; OK persists both values and Cancel restores the ones read at opening.
 */
package com.obmelio.ru.musicplayer.preference.dap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;

/**
 * 「AUDIO」→「CLUB SOUND BOOST」 のプリファレンス
 */
public class ClubSoundBoost extends ListPreference {
	/**
	 * Fetched in onPrepareDialogBuilder and applied only in onDialogClosed, so edits gather here
	 * until OK is pressed.
	 */
	private SharedPreferences.Editor mPreferenceEditor = null;

	private Context mContext;
	private MusicPlayer mPlayer;

	private LinearLayout mDialogContentPanel;
	private TextView mDialogMessageTextView;
	private TextView mDialogTitleTextView;
	private ImageView mDialogIcon;

	private FrameLayout mDialogContentView;
	private CheckedTextView mCheckedTextView;
	private ListView mListView;
	private View mContentView;
	private View mDialogView;

	/**
	 * Values read when the dialog opened; Cancel sends them back to the player to undo any
	 * previews.
	 */
	private boolean mEcoMode;
	private int mBassMode;

	/**
	 * Eco Modeチェック用のヘッダのクリック処理
	 */
	private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Flips the checkbox by hand, since a CheckedTextView does not toggle itself, and
			// pushes the new value to the player before anything is saved.
			CheckedTextView tv = (CheckedTextView)v;
			boolean ecoMode = tv.isChecked();
			tv.setChecked(!ecoMode);
			mPlayer.setBassEmphasisEcoMode(!ecoMode);
		}

	};

	/**
	 * ListViewのアイテムをクリックした時の処理
	 */
	private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {
			// ArrayAdapter uses the row position as the item id, so tapping the third row sends
			// mode 2. Ids above 3 send nothing.
			switch((int)id) {
			case 0:
				mPlayer.setBassEmphasisBassMode(0);
				break;
			case 1:
				mPlayer.setBassEmphasisBassMode(1);
				break;
			case 2:
				mPlayer.setBassEmphasisBassMode(2);
				break;
			case 3:
				mPlayer.setBassEmphasisBassMode(3);
				break;
			}
		}

	};

	/**
	 * コンストラクタ
	 * @param context
	 */
	public ClubSoundBoost(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public ClubSoundBoost(Context context,AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
	}

	/**
	 * List要素の取得
	 * @return List要素
	 */
	private CharSequence[] entries() {
		return getEntries();
	}

	/**
	 * List要素値の取得
	 * @return List要素値
	 */
	private CharSequence[] entryValues() {
		return getEntryValues();
	}

	/**
	 * ダイアログ用のアダプタを取得
	 * @return アダプタ
	 */
	private ListAdapter getAdapter() {
		final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				getContext(), android.R.layout.simple_list_item_single_choice,entries());

		return adapter;
	}

	/**
	 * Layoutを生成して返します
	 *
	 * @return Layout
	 */
	private View getContentView() {
		View view = null;
		Context context = getContext();
		// Returns null when there is no context. The checkbox and the list start from mEcoMode and
		// mBassMode, so onCreateDialogView must have loaded them first; a stored mode of 2 starts
		// the third row checked.
		if(context!=null) {
			view = View.inflate(context, R.layout.preference_club_sound_boost, null);

			mCheckedTextView = (CheckedTextView)view.findViewById(R.id.checkedTextView_preference_ecoMode);
			if (mCheckedTextView != null) {
				mCheckedTextView.setOnClickListener(mHeaderClickListener);
				mCheckedTextView.setChecked(mEcoMode);
			}

			// Unlike the checkbox, the list is not null-checked, so the layout must contain it.
			mListView = (ListView)view.findViewById(R.id.listView_preference_bassMode);
			mListView.setScrollbarFadingEnabled(false);
			mListView.setAdapter(getAdapter());
			mListView.setItemChecked(mBassMode, true);
			mListView.setOnItemClickListener(mListClickListener);
		}

		return view;
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		if (view == null) {
			return null;
		}

		// load Eco Mode
		SharedPreferences prefs = super.getSharedPreferences();
		mEcoMode = prefs.getBoolean(mContext.getString(R.string.key_preference_bass_emphasis_eco_mode), false);

		// The bass mode is stored as a string and parsed here; a missing value gives 0, and a
		// non-numeric string throws NumberFormatException.
		mBassMode = Integer.valueOf(prefs.getString(mContext.getString(R.string.key_preference_bass_emphasis_bass_mode), "0"));

		mPlayer = MusicPlayer.getSharedPlayer();

		// onPrepareDialogBuilder writes the icon, title and message into these views itself
		// instead of leaving that to the builder.
		mDialogView = view;
		mDialogIcon = (ImageView) view.findViewById(R.id.icon);
		mDialogTitleTextView = (TextView) view.findViewById(R.id.alertTitle);
		mDialogMessageTextView = (TextView) view.findViewById(R.id.message);
		mDialogContentPanel = (LinearLayout) view.findViewById(R.id.contentPanel);
		mDialogContentView = (FrameLayout) view.findViewById(R.id.customPanel);

		return view;
	}

	/**
	 * ダイアログ終了時の処理
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// A null mDialogView means the plain-list branch was used, whose click handler only staged
		// the chosen entry value in the editor; OK applies it, and any other close drops it.
		if (mDialogView == null) {
			// 単一選択リストの場合はOKで選択を保存する
			if (positiveResult) {
				mPreferenceEditor.apply();
			}
			return;
		}
		if (positiveResult) {
			// ListViewの選択を反映する
			int position = mListView.getCheckedItemPosition();
			// getItemIdAtPosition returns the position, so the stored string is the row index, for
			// example "2" for the third row, not a value from entryValues.
			persistString(String.valueOf((int) mListView.getItemIdAtPosition(position)));

			// チェック機能を反映する
			mPreferenceEditor.putBoolean(mContext.getString(R.string.key_preference_bass_emphasis_eco_mode), mCheckedTextView.isChecked());
			mPreferenceEditor.apply();
		} else {
			// キャンセルする場合は入力前の値を設定に戻す
			mPlayer.setBassEmphasisBassMode(mBassMode);
			mPlayer.setBassEmphasisEcoMode(mEcoMode);
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Fetched before either branch because both the plain-list click handler and
		// onDialogClosed write through this editor.
		mPreferenceEditor = getEditor();
		if (mDialogView != null) {
			// Cleared on the builder because the custom layout shows the title and message in its
			// own views.
			builder.setTitle(null);
			builder.setMessage(null);

			mDialogIcon.setImageDrawable(getDialogIcon());
			mDialogTitleTextView.setText(getDialogTitle());
			CharSequence message = getDialogMessage();
			// A null or empty message hides the whole content panel rather than leaving a blank
			// area.
			if(message!=null && message.length()>0) {
				mDialogMessageTextView.setText(message);
			} else {
				mDialogContentPanel.setVisibility(View.GONE);
			}

			mContentView = getContentView();
			mDialogContentView.addView(mContentView);

		} else {
			// ダイアログのレイアウトが無い場合は単一選択リストで表示する
			builder.setSingleChoiceItems(getAdapter(), mBassMode,
					new DialogInterface.OnClickListener() {
						// which is the row index and picks the matching entry value, which is only
						// staged until onDialogClosed.
						public void onClick(DialogInterface dialog, int which) {
							String selectedValue = (String)entryValues()[which];
							mPreferenceEditor.putString(getKey(), selectedValue);
						}
					});
		}
	}
}
