/*
 * A dialog preference that picks a free-space value from a string array resource with a
 * NumberPicker. When the dialog is bound, it shows the array entries as the picker's labels and
 * selects the stored value, or "1.0" if the stored value is not in the array. Only the OK button,
 * added while the dialog is built, writes the chosen entry as a string under the preference key;
 * closing in any other way saves nothing.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Config of download music space
 */
public class SettingDownloadMusicFreeSpacePreference extends DialogPreference {

    private Context mContext;
    private SharedPreferences.Editor mPreferenceEditor = null;
    /**
     * Filled when the dialog view is bound; the OK handler saves only when it is set.
     */
    private String[] nums = null;

    private NumberPicker mNumberPicker;

    public SettingDownloadMusicFreeSpacePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setDialogLayoutResource(R.layout.preference_download_free_space);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(R.id.textView)).setText(mContext.getString(R.string.ONKStringFreeSpaceGb));

        Resources res = getContext().getResources();
        nums = res.getStringArray(R.array.list_download_free_space_values);
        if (nums == null) {
            return;
        }

        // The picker runs over indices 0..length-1 and shows the entries as labels, so its value
        // is an index into nums.
        mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        // 設定値の設定
        mNumberPicker.setMaxValue(nums.length - 1);
        mNumberPicker.setMinValue(0);
        // EditTextへの編集禁止
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);// 393216
        // 小数点数値をNumberPickerに表示する
        mNumberPicker.setDisplayedValues(nums);

        // The stored string must equal an array entry exactly; for example "2" does not match
        // "2.0", and a value that matches nothing falls back to the "1.0" entry.
        String key = SettingManager.getSharedManager().getDownloadFreeSpace();
        List<String> list = new ArrayList(Arrays.asList(nums));
        int pos = list.indexOf(key);
        if (pos != -1) {
            mNumberPicker.setValue(pos);
        } else {
            pos = list.indexOf("1.0");
            mNumberPicker.setValue(pos);
        }

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Nothing is saved here; saving happens only in the positive button listener.
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The editor is captured when the dialog is built and used later by the OK click.
        mPreferenceEditor = getEditor();

        // Only the positive button is set here, so the other ways of closing the dialog leave the
        // stored value unchanged.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (nums != null) {
                    // 設定ボタンが押された際は値を保存
                    int value = mNumberPicker.getValue();
                    // Maps the chosen index back to its entry; with entries "0.5", "1.0", "2.0",
                    // index 2 stores "2.0".
                    String set_string = nums[value];
                    mPreferenceEditor.putString(getKey(), set_string);
                    mPreferenceEditor.apply();
                }
            }
        });
    }
}
