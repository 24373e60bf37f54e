/*
 * Single-choice list preference whose dialog either fills a custom layout with its own ListView,
 * when the dialog layout yields a view, or falls back to the builder's single-choice items.
 * Tapping a row only records mCurrentIndex and passes the entry value to the change listener. The
 * value is stored only when the dialog closes: a positive close commits mCurrentIndex, and any
 * other close restores the entry matching mInitValue and notifies the listener again. The
 * framework calls onCreateDialogView before onPrepareDialogBuilder, so mDialogView is already
 * cached when the builder is prepared. onPrepareDialogBuilder also sets the editor and the
 * snapshot that onDialogClosed depends on.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.support.annotation.Nullable;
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

import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class SettingListPreference2 extends ListPreference {
	/**
	 * constant fields
	 */
	private static final String TAG = "SettingListPreference";
	/**
	 * member fields
	 */
	@Nullable
	private SharedPreferences.Editor mPreferenceEditor;
	/**
	 * Stored value captured each time the dialog is prepared. A negative close maps it back to an
	 * index, and an empty value maps to index 0.
	 */
	private String mInitValue = "";
	/**
	 * Fallback when the key has no stored value; stays null unless a default value is declared in
	 * XML. Set from the super constructor, so it has no initializer.
	 */
	private String mDefaultValue;
	/**
	 * Non-null only if the dialog layout produced a view, and this picks the custom-layout branch
	 * in onPrepareDialogBuilder.
	 */
	private View mDialogView;
	/**
	 * When false, taps on the preference open no dialog because onClick skips the superclass.
	 */
	private boolean mDialogEnabled = true;

	/**
	 * Row chosen in the open dialog. It is not persisted until a positive close.
	 */
	private int mCurrentIndex = 0;

	/**
	 * constructor
	 */
	public SettingListPreference2(Context context) {
		super(context);
	}

	public SettingListPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns list adapter
	 *
	 * @return ListAdapter
	 */
	private ListAdapter adapter() {
		// Row positions line up with entryValues, so the tapped position i is resolved to
		// entryValues()[i].
		return new ArrayAdapter<CharSequence>(getContext(),
						android.R.layout.simple_list_item_single_choice,
						entries());
	}

	/**
	 * Create customized list view.
	 *
	 * @return created list view
	 */
	private ListView contentListView() {
		// Recomputed from the stored value so each new dialog starts on the persisted choice, not
		// on an earlier uncommitted tap.
		mCurrentIndex = getCurrentIndex();
		ListView list = new ListView(getContext());
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setScrollbarFadingEnabled(false);
		list.setAdapter(adapter());
		list.setItemChecked(mCurrentIndex, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
				final CharSequence[] values = entryValues();
				// Assumes the entry values are Strings and that entryValues has at least as many
				// items as entries.
				String setVal = (String)values[position];
				String message = "position = " + position + ", setVal=" + setVal;
				nolog.log();
				String key = getKey();
				// Without a key there is no stored value to change, so the tap is ignored.
				if (TextUtils.isEmpty(key)) {
					return;
				}
				// The editor is assigned in onPrepareDialogBuilder, so this only gates clicks. The
				// listener's boolean result is ignored and nothing is written here.
				if (mPreferenceEditor != null) {
					mCurrentIndex = position;
					callChangeListener(setVal);
				}
			}
		});
		return list;
	}

	/**
	 * Returns text entries
	 *
	 * @return CharSequence
	 */
	private CharSequence[] entries() {
		return getEntries();
	}

	/**
	 * Returns choice of entries
	 *
	 * @return CharSequence
	 */
	private CharSequence[] entryValues() {
		return getEntryValues();
	}

	/**
	 * Returns the index of current shared preference.
	 *
	 * @return current index
	 */
	private int getCurrentIndex() {
		// Finds the stored value's position in entryValues. Example: with values {"a","b","c"}, a
		// stored "b" gives 1, while a stored "z", an empty value or a missing key gives 0.
		String key = getKey();
		if (TextUtils.isEmpty(key)) {
			nolog.log();
			return 0;
		}

		SharedPreferences preference = getSharedPreferences();
		// Falls back to the declared default. If that is null too, the isEmpty check below returns
		// 0.
		String value = preference.getString(key, mDefaultValue);
		String message = "value = " + value;
		nolog.log();
		if (TextUtils.isEmpty(value)) {
			return 0;
		}

		final CharSequence[] values = entryValues();
		for (int i = 0; i < values.length; i++) {
			if (value.contentEquals(values[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns initial index of shared preference. This index is used when to restore original value.
	 *
	 * @return initial index
	 */
	private int getInitIndex() {
		// Uses the same matching as getCurrentIndex, but against the snapshot taken when the
		// dialog was prepared rather than the live stored value.
		String key = getKey();
		if (TextUtils.isEmpty(key)) {
			nolog.log();
			return 0;
		}

		String value = mInitValue;
		String message = "value = " + value;
		nolog.log();
		if (TextUtils.isEmpty(value)) {
			return 0;
		}

		final CharSequence[] values = entryValues();
		for (int i = 0; i < values.length; i++) {
			if (value.contentEquals(values[i])) {
				return i;
			}
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference#onClick()
	 */
	@Override
	protected void onClick() {
		if(mDialogEnabled) {
			super.onClick();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference.onCreateDialogView
	 */
	@Override
	protected View onCreateDialogView() {
		// Cached only when non-null, so a null result leaves onPrepareDialogBuilder on the
		// single-choice-items branch.
		View view = super.onCreateDialogView();
		if (view == null) {
			return null;
		}
		mDialogView = view;
		return view;
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference.onDialogClosed(boolean)
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		String message = "onDialogClosed is called = " + positiveResult;
		nolog.log();
		// A dialog that was never prepared has no editor, so closing it neither commits nor
		// restores anything.
		if (mPreferenceEditor == null) {
			return;
		}
		if (positiveResult) {
			// setValueIndex stores entryValues[mCurrentIndex] as the preference value.
			setValueIndex(mCurrentIndex);
		} else {
			// Restores the value held when the dialog opened. The listener is then called with it
			// so anything updated by earlier taps reverts too.
			setValueIndex(getInitIndex());
			callChangeListener(getValue());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
	 */
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		Object value = super.onGetDefaultValue(a, index);
		if (value instanceof String) {
			mDefaultValue = (String) value;
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.DialogPreference.onPrepareDialogBuilder(android.app.AlertDialog.Builder)
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Fetching the editor here also enables the row-click handlers, which check it for null.
		mPreferenceEditor = this.getEditor();
		if (mDialogView != null) {
			// dialog built by customized layout
			ImageView icon = (ImageView) mDialogView.findViewById(R.id.icon);
			TextView title = (TextView) mDialogView.findViewById(R.id.alertTitle);
			TextView message = (TextView) mDialogView.findViewById(R.id.message);
			FrameLayout custom = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
			LinearLayout content = (LinearLayout) mDialogView.findViewById(R.id.contentPanel);

			// Builder title and message are cleared so only the custom layout's own icon, title
			// and message views show them.
			builder.setTitle(null);
			builder.setMessage(null);
			icon.setImageDrawable(getDialogIcon());
			title.setText(getDialogTitle());
			CharSequence messageStr = getDialogMessage();
			if(!TextUtils.isEmpty(messageStr)) {
				message.setText(messageStr);
			} else {
				// Without a message the whole content panel is hidden rather than left empty.
				content.setVisibility(View.GONE);
			}
			custom.addView(contentListView());
		} else {
			// implements onClickListener
			mCurrentIndex = getCurrentIndex();
			builder.setSingleChoiceItems(adapter(), mCurrentIndex,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
												int which) {
									String value = (String) entryValues()[which];
									if (mPreferenceEditor != null) {
										mCurrentIndex = which;
										callChangeListener(value);
									}
								}
							});
		}

		String key = getKey();
		if (TextUtils.isEmpty(key)) {
			return;
		}

		SharedPreferences preference = getSharedPreferences();
		// Taken after the dialog UI is set up and refreshed on every preparation, so a negative
		// close returns to the value held when this dialog opened.
		mInitValue = preference.getString(key, mDefaultValue);
	}

	/**
	 * Enable / Disable dialog even when tap this preference button
	 *
	 * @param enable	- enable or disable
	 */
	public void setDialogEnabled(boolean enable) {
		// Lets callers keep the preference visible while stopping taps from opening the dialog.
		mDialogEnabled = enable;
	}
}
