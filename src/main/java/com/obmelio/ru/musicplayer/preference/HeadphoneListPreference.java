package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.obmelio.MusicPlayer;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.util.Commons;

/**
 * Headphone picker shown as a custom list. Tapping a row sends the type to the player at once; OK
 * saves it under the preference key, and Cancel puts the saved type back on the player.
 */
public class HeadphoneListPreference extends ListPreference {

	private SelectHeadphoneListView mContentListView;
	private SharedPreferences.Editor mPreferenceEditor = null;

	private View mDialogView;
	private ImageView mDialogIcon;
	private TextView mDialogTitleTextView;
	private LinearLayout mDialogContentPanel;
	private TextView mDialogMessageTextView;
	private FrameLayout mDialogContentView;

	public HeadphoneListPreference(Context context) {
		super(context);
	}

	public HeadphoneListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Used only when mDialogView is set. The views found in onCreateDialogView are used here
	 * without null checks.
	 */
	private void initAlertDialog() {
		mDialogTitleTextView.setText(getDialogTitle());

		CharSequence message = getDialogMessage();
		// With no message, the whole content panel is hidden rather than shown with empty text.
		if (message == null) {
			mDialogContentPanel.setVisibility(View.GONE);
		} else {
			mDialogContentPanel.setVisibility(View.VISIBLE);
			mDialogMessageTextView.setText(getDialogMessage());
		}
		mDialogIcon.setImageDrawable(getDialogIcon());
		// mContentListView is created fresh in each onPrepareDialogBuilder, so it has no parent
		// yet when it is added here.
		mDialogContentView.addView(mContentListView);
	}

	/**
	 * Rows, count and values come from the shared HeadphoneEntities, not from ArrayAdapter's own
	 * list.
	 */
	protected static class SelectHeadphoneListAdapter extends ArrayAdapter<String> implements WrapperListAdapter {

		HeadphoneEntities mHeadphoneEntities;

		public SelectHeadphoneListAdapter(Context context, int textResourceId, int layoutResourceId) {
			super(context, layoutResourceId, textResourceId);

			// モデル(既定)取得
			mHeadphoneEntities = HeadphoneEntities.getInstance(context);
		}

		/**
		 * @return 対応するヘッドホン数
		 */
		@Override
		public int getCount() {
			return mHeadphoneEntities.getLength();
		}

		/**
		 * 指定したインデックスのヘッドホンタイプを返します。 <br>
		 * <br>
		 * @param position
		 *            ヘッドホンインデックス
		 * @return 指定したインデックスのヘッドホンタイプ
		 */
		public int getHeadphoneType(int position) {
			return mHeadphoneEntities.mTypes[position];
		}

		@Override
		public String getItem(int position) {
			// The item is the headphone type as text (type 3 gives "3"). This is what
			// onDialogClosed saves and what getPosition parses back.
			return String.valueOf(getHeadphoneType(position));
		}

		@Override
		public long getItemId(int position) {
			// The id is the headphone type, not the row position.
			return getHeadphoneType(position);
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return this;
		}

		/**
		 * 指定した文字列のヘッドホンタイプに対する位置を取得します <br>
		 * <br>
		 * @param value
		 *            ヘッドホンタイプ
		 * @return 指定した文字列に対する位置
		 * @see android.widget.ArrayAdapter#getPosition(java.lang.Object)
		 */
		@Override
		public int getPosition(String value) {
			// value must be a decimal integer string, or parseInt throws NumberFormatException. A
			// type that is not in the table gives -1.
			return mHeadphoneEntities.getIndex(Integer.parseInt(value));
		}

		/**
		 * Adapter の View を生成します <br>
		 * <br>
		 * @param position
		 *            ヘッドホンインデックス
		 * @return Adapter の View
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View Root = null;

			// 通常
			if (convertView == null) {
				// ArrayAdapter fills the checkbox text with getItem, which is the type number. It
				// is cleared so the check mark has no label. Recycled rows were already cleared
				// when first built.
				Root = super.getView(position, convertView, parent);

				TextView check = (TextView) Root.findViewById(android.R.id.checkbox);
				if (check != null) {
					check.setText("");
				}
			} else {
				Root = convertView;
			}

			// メーカ品番
			TextView hp_model = (TextView) Root.findViewById(R.id.text_view_hp_model);
			String model = mHeadphoneEntities.getModel(position);
			// A null model leaves the view as it was, which may be a recycled row's state. An
			// empty model hides it.
			if (hp_model != null && model != null) {
				hp_model.setVisibility(model.isEmpty() ? View.GONE : View.VISIBLE);
				hp_model.setText(model);
			}

			// 商品名称
			TextView hp_name = (TextView) Root.findViewById(R.id.text_view_hp_name);
			String name = mHeadphoneEntities.getName(position);
			if (hp_name != null) {
				hp_name.setText(name);
			}

			// Bluetooth 接続 Icon
			ImageView bluetooth = (ImageView) Root.findViewById(R.id.image_view_hp_bluetooth);
			if (bluetooth != null) {
				boolean isBluetooth = mHeadphoneEntities.isBluetooth(position);
				bluetooth.setVisibility(isBluetooth ? View.VISIBLE : View.GONE);
			}

			ImageView hires = (ImageView) Root.findViewById(R.id.image_view_hp_hires);
			if (hires != null) {
				boolean isHires = mHeadphoneEntities.isHires(position);
				// INVISIBLE keeps the icon's space so rows stay aligned. The Bluetooth icon uses
				// GONE instead.
				hires.setVisibility(isHires ? View.VISIBLE : View.INVISIBLE);
			}

			// 対応モデルの画像 Icon
			ImageView HeadPhoneImageView = (ImageView) Root.findViewById(R.id.image_view_hp);
			if (HeadPhoneImageView != null) {
				HeadPhoneImageView.setImageDrawable(mHeadphoneEntities.getImageResoure(position));
			}

			return Root;
		}
	}

	// TODO:メンバ関数のインデックスを統一してほしい
	public static class HeadphoneEntities {
		/**
		 * Built once from the first caller's resources. Later calls reuse it whatever context they
		 * pass.
		 */
		public static HeadphoneEntities getInstance(Context context) {
			if (mSharedInstatnce == null) {
				mSharedInstatnce = new HeadphoneEntities(context.getResources());
			}
			return mSharedInstatnce;
		}

		/**
		 * All arrays are read by the same position, so they must share length and order. getLength
		 * counts only mTypes.
		 */
		private HeadphoneEntities(Resources res) {
			mNames = res.getStringArray(R.array.HeadphoneNames);
			mModels = res.getStringArray(R.array.HeadphoneModels);
			mTypes = res.getIntArray(R.array.HeadphoneTypes);
			mDrawables = res.obtainTypedArray(R.array.HeadphoneImages);
			mHires = res.getIntArray(R.array.HeadphoneHires);
			mBluetooth = res.getIntArray(R.array.HeadphoneBluetooth);
		}

		private final static String TAG = "HeadphoneEntities";
		private static HeadphoneEntities mSharedInstatnce = null;

		private final static int DEFAULT_HEADPHONE_ID = 0;

		private final static int HEADPHONE_SUPPORTED_HIRES = 1;
		private final static int HEADPHONE_SUPPORTED_BLUETOOTH = 1;

		private TypedArray mDrawables;

		private String mNames[];
		private String mModels[];

		private int mTypes[];
		private int mHires[];
		private int mBluetooth[];

		/**
		 * 既定のヘッドホンタイプのエントリの位置を返します。
		 * <p>
		 * @return 既定のエントリの位置。存在しない場合、未定義の位置(-1)
		 */
		public int getDefaultHeadphoneIndex() {

			// Linear scan for the first entry with type 0. For types {5,0,2} the result is 1.
			int defaultpos = 0;

			int length = mTypes.length;
			while (defaultpos < length) {
				if (mTypes[defaultpos] == DEFAULT_HEADPHONE_ID) {
					break;
				}
				++defaultpos;
			}

			if (defaultpos >= length) {
				return -1;
			}

			return defaultpos;
		}

		/**
		 * May return null, for example when decoding runs out of memory. setImageDrawable(null)
		 * then clears the row image.
		 */
		public Drawable getImageResoure(int position) {
			Drawable resource = null;

			try {
				resource = mDrawables.getDrawable(position);
			} catch (OutOfMemoryError ome) {
				// 画像なしで続行
			}

			return resource;
		}

		/**
		 * 指定したヘッドホンIDに対するインデックスを返します。 <br>
		 * 
		 * @param id
		 *            ヘッドホンID
		 * @return 指定したヘッドホンIDに対するインデックス <br>
		 *         対応するモデルが無い場合、未定義の位置(-1)
		 */
		public int getIndex(int id) {

			int index = 0;

			// The first match wins if a type appears twice. For types {4,7,7} and id 7 the result
			// is 1.
			int length = mTypes.length;
			while (index < length) {

				if (mTypes[index] == id) {
					return index;
				}
				++index;
			}

			if (index >= length) {
				return -1;
			}

			return index;
		}

		/**
		 * @return ヘッドホンエントリ数
		 */
		public int getLength() {
			return mTypes.length;
		}

		public int getHeadphoneType(int position) {
			return mTypes[position];
		}

		public String getModel(int position) {
			return mModels[position];
		}

		/**
		 * 指定したインデックスのヘッドホン名を返します。 <br>
		 * <br>
		 * @param position
		 *            ヘッドホンインデックス
		 * @return ヘッドホン名
		 */
		public String getName(int position) {
			return mNames[position];
		}

		/**
		 * 指定したヘッドホンIDに対するヘッドホン名を返します。
		 * <p>
		 * @return 指定したヘッドホンIDに対するヘッドホン名 対応するモデルが無い場合, 空文字列
		 */
		public String getNameWithId(int id) {
			int index = getIndex(id);

			if (index >= 0) {
				return mNames[index];
			}

			return "";
		}

		public boolean isBluetooth(int position) {
			// Only the value 1 counts as supported. Any other value means no Bluetooth.
			return mBluetooth[position] == HEADPHONE_SUPPORTED_BLUETOOTH;
		}

		public boolean isHires(int position) {
			return mHires[position] == HEADPHONE_SUPPORTED_HIRES;
		}
	}

	public static class SelectHeadphoneListView extends ListView {
		private final static String TAG = SelectHeadphoneListView.class.getSimpleName();

		private SharedPreferences mSharedPreferences;
		private Context mContext;
		private String mPreferenceKey;
		private SelectHeadphoneListAdapter mAdapter;

		public SelectHeadphoneListView(Context context) {
			super(context);
			// With a null context nothing is set up, and getAdapter returns null.
			if (context != null) {
				mContext = context;
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
				mPreferenceKey = mContext.getString(R.string.key_setting_etc_headphone_identifer);
				setup();
			}
		}

		private SelectHeadphoneListAdapter adapter() {
			return new SelectHeadphoneListAdapter(mContext, android.R.id.checkbox, R.layout.preference_select_headphone);
		}

		/**
		 * ヘッドホンリストフッターの View を取得します。 <br>
		 * <br>
		 * @return ヘッドホンリストフッターの View
		 */
		private View headphoneListFooterView() {
			View view = null;

			if (mContext != null) {
				view = View.inflate(mContext, R.layout.linear_layout_headphone_list_view_footer, null);
				final TextView textView = (TextView) view.findViewById(R.id.textView);
				if (textView != null) {
					if (mContext != null) {
						textView.setText(Commons.getUnderlineText(mContext, R.string.ToBeRenamed_LearnMoreAboutHeadphone));
					}
					textView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (mContext != null) {
								Commons.startBrowserActivity(mContext, R.string.ONKStringUrlAboutObmelioHeadphone);
							}
						}
					});
				}
			}

			return view;
		}

		/**
		 * 事前設定を行います。 <br>
		 * <br>
		 */
		private void setup() {
			// フッター
			View footerView = headphoneListFooterView();

			if (footerView != null) {
				// The footer is not selectable, so it never takes the checked state. It sits after
				// all items, so item positions are unchanged.
				addFooterView(footerView, null, false);
			}

			// アダプタ
			mAdapter = adapter();
			setAdapter(mAdapter);

			// 選択肢項目リストの生成
			super.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			// 事前選択ヘッドホン項目の設定
			int idx = initializeIndex();
			// This must follow setChoiceMode, because setItemChecked has no effect in
			// CHOICE_MODE_NONE.
			super.setItemChecked(idx, true);

			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Applied to the player immediately, before OK is pressed. Nothing is saved
					// here; onDialogClosed saves or reverts.
					int headphoneID = mAdapter.getHeadphoneType(position);

					// ミュージックプレイヤーへの反映処理
					MusicPlayer.getSharedPlayer().setHeadphoneType(headphoneID);
				}
			});
		}

		@Override
		public SelectHeadphoneListAdapter getAdapter() {
			return mAdapter;
		}

		/**
		 * Position of the saved type, or of NOT_SELECTED_HEADPHONE_VALUE when nothing has been
		 * saved.
		 */
		public int initializeIndex() {
			String value = mSharedPreferences.getString(mPreferenceKey, SettingManager.NOT_SELECTED_HEADPHONE_VALUE);
			return mAdapter.getPosition(value);
		}
	}

	/**
	 * 値を保存するためのエディタを提供します(生成します)。 <br>
	 * <br>
	 * @return SharedPreferences インスタンスのエディタ。
	 */
	@Override
	public SharedPreferences.Editor getEditor() {
		// Each call returns a new editor. onPrepareDialogBuilder keeps one for the life of the
		// dialog.
		return getSharedPreferences().edit();
	}

	/**
	 * 値を取得するための SharedPreference を提供します。 <br>
	 * 取得できない場合、既定の SharedPreference を返します。 <br>
	 * <br>
	 * @return SharedPreference インスタンス
	 * @see android.preference.Preference#getSharedPreferences()
	 */
	@Override
	public SharedPreferences getSharedPreferences() {

		// super returns null when the preference is not attached to a PreferenceManager. The
		// default file is used then.
		SharedPreferences pref = super.getSharedPreferences();

		if (pref == null) {
			pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		}

		return pref;
	}

	@Override
	protected View onCreateDialogView() {

		// The views are kept so that onPrepareDialogBuilder can fill title, icon, message and list
		// into this layout.
		View view = super.onCreateDialogView();

		if (view == null) {
			return null;
		}

		mDialogView = view;
		mDialogIcon = (ImageView) view.findViewById(R.id.icon);
		mDialogTitleTextView = (TextView) view.findViewById(R.id.alertTitle);
		mDialogContentPanel = (LinearLayout) view.findViewById(R.id.contentPanel);
		mDialogMessageTextView = (TextView) view.findViewById(R.id.message);
		mDialogContentView = (FrameLayout) view.findViewById(R.id.customPanel);

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			int selectedIdx = mContentListView.getCheckedItemPosition();

			mPreferenceEditor.putString(getKey(), (String) mContentListView.getItemAtPosition(selectedIdx));
			mPreferenceEditor.apply();
		}
		// ダイアログをキャンセルした時に、設定を戻します。
		else {
			// Cancel restores the saved type on the player and undoes rows tapped while the dialog
			// was open. If the saved value is not in the table (-1), the player is left as is.
			int id = mContentListView.initializeIndex();

			if (id >= 0) {
				int typeIdx = mContentListView.getAdapter().getHeadphoneType(id);

				// ミュージックプレイヤーへの反映処理
				MusicPlayer.getSharedPlayer().setHeadphoneType(typeIdx);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// The editor and list are rebuilt on every open, so the check mark reflects the current
		// saved value.
		mPreferenceEditor = getEditor();

		// 選択肢項目リストの生成
		mContentListView = new SelectHeadphoneListView(getContext());

		// Builder title, message and icon are cleared so they appear only once, inside the custom
		// layout.
		if (mDialogView != null) {
			builder.setTitle(null);
			builder.setCustomTitle(null);
			builder.setMessage(null);
			builder.setIcon(null);

			initAlertDialog();
			builder.setView(mDialogView);
		} else {
			builder.setView(mContentListView);
		}
	}
}
