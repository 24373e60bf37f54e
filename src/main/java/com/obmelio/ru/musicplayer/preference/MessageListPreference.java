/*
 * Shows a list preference whose dialog puts its message above a single-choice list of entries and
 * has no OK button. Tapping a row records its index, simulates the positive button and dismisses
 * the dialog; onDialogClosed then saves the matching entry value if the change listener accepts
 * it.
 */
package com.obmelio.ru.musicplayer.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obmelio.ru.musicplayer.R;

//TODO focused color
public class MessageListPreference extends ListPreference {
    /**
     * -1 means no row has been tapped; it is never reset, so it keeps the last tap across dialogs.
     */
    private int mClickedDialogEntryIndex = -1;

    public MessageListPreference(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Returns null for a null context; the message may also be null, which leaves the message view
     * empty.
     */
    private View createCustomView(Context context) {
        View contentView = null;

        if (context != null) {
            contentView = View.inflate(context, R.layout.alert_dialog_content_message_listview, null);

            TextView messageView = (TextView)contentView.findViewById(R.id.message);
            if (messageView != null) {
                messageView.setText(getDialogMessage());
            }

            ListView listView = createListView(context);
            FrameLayout customView = (FrameLayout)contentView.findViewById(android.R.id.custom);
            if (customView != null && listView != null) {
                customView.addView(listView);
            }
        }

        return contentView;
    }

    private ListView createListView(Context context) {
        final ListView listView = new ListView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listView.setLayoutParams(params);
        listView.setHeaderDividersEnabled(true);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_single_choice, getEntries());

        listView.setAdapter(adapter);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                // Recorded before the simulated click, because onDialogClosed reads it.
                mClickedDialogEntryIndex = position;
                Dialog dialog = getDialog();
                if (dialog != null) {
                    // The simulated positive click makes DialogPreference report true to
                    // onDialogClosed once the dialog is dismissed.
                    onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // findIndexOfValue returns -1 when the current value is unset or not among the entry
        // values.
        listView.setItemChecked(findIndexOfValue(getValue()), true);
        return listView;
    }

    @Override
    protected View onCreateDialogView() {
        // A null view here makes the base dialog fall back to its plain message.
        return createCustomView(getContext());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The parent keeps its own index, which this class never sets, so it must not save anything.
        super.onDialogClosed(false);

        CharSequence[] entryValues = getEntryValues();
        // E.g. entry values {"a", "b"} with row 1 tapped give "b"; a cancel, no tap, or missing
        // entry values saves nothing.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && entryValues != null)
        {
            String value = entryValues[mClickedDialogEntryIndex].toString();
            // A listener can veto the change; setValue persists the value only when the listener
            // accepts it.
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    /**
     * 決定ボタンを使用しないようにします。 <br>
     * @see android.preference.DialogPreference#onPrepareDialogBuilder(android.app.AlertDialog.Builder)
     * @param builder
     *            ダイアログのビルダ
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // A null label and listener leave the positive button out, so a choice is made only by
        // tapping a row.
        builder.setPositiveButton(null, null);
    }
}
