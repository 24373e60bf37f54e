/*
 * Collects an equalizer preset name and checks it before passing it on. onCreateDialog builds the
 * alert, pre-fills the field from the shared EQSettingManager, and wires a show listener and a
 * text watcher that keep OK disabled while the field is empty. OK runs
 * clickInputPresetNameDialogOK, which checks byte length, then looks the name up among the user
 * presets: a match asks before overwriting, a new name is refused past the count limit, and
 * otherwise the listener gets the name at once. Both listeners read mAlertDialog and mEdit, so
 * they rely on onCreateDialog having run.
 */
package com.obmelio.ru.musicplayer.equalizer.dap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.equalizer.EQSetting;
import com.obmelio.ru.musicplayer.equalizer.EQSettingManager;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Dialog that asks for an equalizer preset name and hands the accepted name to the listener. The
 * listener is set in newInstance; an instance the framework re-creates gets it again through
 * setOnDismissDialogListener from the screen that shows it.
 */
public class EqualizerSaveDialogFragment extends DialogFragment {
    private AlertDialog mAlertDialog = null;
    private EditText mEdit = null;
    private OnDismissDialogListener mOnDismissListener = null;
    /**
     * True only when the field was pre-filled; the watcher is attached after the pre-fill and
     * never sees that text, so the show listener uses this flag for the button's first state.
     */
    private boolean mIsSetPresetName = false;

    public interface OnDismissDialogListener {
        void onDismiss(final String name);
    }

    public static EqualizerSaveDialogFragment newInstance(final OnDismissDialogListener listener) {
        EqualizerSaveDialogFragment fragment = new EqualizerSaveDialogFragment();
        fragment.mOnDismissListener = listener;
        return fragment;
    }

    public void setOnDismissDialogListener(final OnDismissDialogListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Detaches the watcher added in onCreateDialog, then strips any spans left on the field's
        // text.
        removeTextChangeListener();
        if (mEdit != null) {
            mEdit.getText().clearSpans();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // Asks for the soft keyboard to show with the window, matching the focus requested on the
        // field in onCreateDialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ONKEQSettingEntryDialogTitleButtonTitle));
        View view = View.inflate(getActivity(), R.layout.dialog_playlist_save, null);
        mEdit = view.findViewById(R.id.Dialog_EditText_Name);
        mEdit.setHint(R.string.ONKTitlePlaceholderPreset);
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        mEdit.requestFocus();

        // Example: a last name of "Live" fills the field, puts the cursor after its 4 characters
        // and lets OK start enabled; with null the field shows the hint and OK starts disabled.
        String name = getEqSettingManager().getLastEqPresetName();
        if (name != null) {
            mEdit.setText(name);
            mEdit.setSelection(name.length());
            mIsSetPresetName = true;
        }

        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ONKEQSettingEntryDialogOKButtonTitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builder buttons close the dialog after this runs, so any message raised
                        // by the check appears once the name dialog has gone.
                        clickInputPresetNameDialogOK(mEdit.getText().toString());
                    }
                });

        builder.setNegativeButton(getString(R.string.ONKDialogCancelButtonTitle), null);

        mAlertDialog = builder.create();
        mEdit.addTextChangedListener(mEditTextWatcher);
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnShowListener(mOnShowListener);
        // With the line above, back presses and outside taps do not close the dialog; only OK or
        // Cancel do.
        setCancelable(false);
        return mAlertDialog;
    }

    private DialogInterface.OnShowListener mOnShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            final Button button = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The watcher reacts only to later edits, so the state on first display comes from
            // whether a name was pre-filled.
            if (mIsSetPresetName) {
                button.setEnabled(true);
            } else {
                button.setEnabled(false);
            }
        }
    };

    private void clickInputPresetNameDialogOK(final String name) {
        // Stays -1 if encoding fails, which passes the limit check below.
        int length = -1;
        try {
            length = name.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        boolean isNameLengthError = false;
        // Counted in UTF-8 bytes, not characters: 40 characters of three bytes each make 120 bytes
        // and are refused, while 100 ASCII characters pass.
        if (length > 100) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.ONKMessageLengthOver1);
            builder.setNegativeButton(R.string.ONKEQPresetCountOverDialogOKButtonTitle, null);

            final AlertDialog dialog = builder.create();
            dialog.show();
            isNameLengthError = true;
        }

        boolean isExist = false;
        if (!isNameLengthError) {
            List<EQSetting> list = getEqSettingManager().getUserEQSettingList();
            // With no list nothing is shown and the listener is not called.
            if (list == null) {
                return;
            }
            int size = list.size();
            for (int i = 0; i < size; i++) {
                EQSetting setting = list.get(i);
                if (setting == null) {
                    continue;
                }
                String presetName = setting.getPresetName();

                // Exact, case-sensitive match; the loop stops at the first one.
                if (presetName != null && presetName.equals(name)) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                // Only a new name is held to the count: with 1001 or more user presets it is
                // refused, but overwriting an existing name is still allowed. The error flag is
                // reused to stop the save.
                if (size > 1000) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.ONKMessageOverPresetCount));
                    builder.setNegativeButton(getString(R.string.ONKEQPresetCountOverDialogOKButtonTitle),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    isNameLengthError = true;
                }
            }
        }

        if (!isNameLengthError) {
            // An existing name waits for confirmation; only that dialog's OK passes the name on,
            // and Cancel drops the save.
            if (isExist) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.ONKMessageOverwrite1));
                builder.setMessage(getString(R.string.ONKMessageOverwrite2));
                builder.setPositiveButton(getString(R.string.ONKEQPresetCountOverDialogOKButtonTitle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mOnDismissListener != null) {
                                    mOnDismissListener.onDismiss(name);
                                }
                            }
                        });

                builder.setNegativeButton(getString(R.string.ONKDialogCancelButtonTitle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // A new name within both limits goes to the listener straight away; with no
                // listener set it is dropped.
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss(name);
                }
            }
        }
    }

    private EQSettingManager getEqSettingManager() {
        return EQSettingManager.getSharedManager();
    }

    private TextWatcher mEditTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable e) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluated on each edit: any non-empty text, even spaces, enables OK, and clearing
            // the field disables it.
            final Button button = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (mEdit.getText().toString().isEmpty()) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }
        }
    };

    private void removeTextChangeListener() {
        if (mEdit != null) {
            mEdit.removeTextChangedListener(mEditTextWatcher);
        }
    }
}
