/*
 * Shows a non-cancelable alert reporting a library initialization error, by default with the
 * broken-database title and message. The factory methods store the title and message resource ids
 * both in fields and in the arguments bundle. onCreateDialog prefers the bundle and falls back to
 * the fields. The listener lives only in a field, so an instance built without getInstance has
 * none, and its OK button just dismisses the dialog.
 */
package com.obmelio.ru.musicplayer.setupwizard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obmelio.ru.musicplayer.R;

/**
 * ライブラリの初期化エラーを通知するダイアログ
 */
public class HDLibraryInitErrorDialogFragment extends DialogFragment {
    /**
     * Notified when the user presses the dialog's only button, before the dialog is dismissed.
     */
    public interface OnOkBtnClickListener {
        void onDialogOkClicked();
    }

    private OnOkBtnClickListener mListener = null;
    /**
     * Fallback resource ids used when the arguments are absent or lack a key; they stay 0 until
     * getInstance sets them.
     */
    private int mTitle = 0;
    private int mMessage = 0;

    /**
     * Uses the default broken-database texts and no listener, so pressing OK only closes the
     * dialog.
     */
    public static HDLibraryInitErrorDialogFragment getInstance() {
        return getInstance(
                R.string.ONKDialogConfirmStartedBrokenDBTitle,
                R.string.ONKDialogConfirmStartedBrokenDBMessage,
                null);
    }

    public static HDLibraryInitErrorDialogFragment getInstance(OnOkBtnClickListener listener) {
        return getInstance(
                R.string.ONKDialogConfirmStartedBrokenDBTitle,
                R.string.ONKDialogConfirmStartedBrokenDBMessage,
                listener);
    }

    /**
     * title and message are string resource ids, stored in fields and in arguments.
     */
    public static HDLibraryInitErrorDialogFragment getInstance(
            int title,
            int message,
            OnOkBtnClickListener listener
    ) {
        HDLibraryInitErrorDialogFragment dialog = new HDLibraryInitErrorDialogFragment();
        Bundle args = new Bundle();
        // The ids go into the arguments as well as the fields, because the framework keeps the
        // arguments bundle with the fragment and onCreateDialog reads from it first.
        args.putInt("title", title);
        args.putInt("message", message);
        dialog.setArguments(args);
        dialog.mMessage = message;
        dialog.mTitle = title;
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int title = mTitle;
        int message = mMessage;
        Bundle args = getArguments();
        if (args != null) {
            // Each field value is the default when its key is missing from the bundle.
            title = args.getInt("title", mTitle);
            message = args.getInt("message", mMessage);
        }

        Dialog dialog = new AlertDialog
                .Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.ONKDialogConfirmStartedBrokenDBOKButtonTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener runs first and dismiss runs after it; with a null
                                // listener the dialog still closes.
                                if ( mListener != null ) {
                                    mListener.onDialogOkClicked();
                                }
                                dismiss();
                            }
                        }
                )
                .create();

        // Outside touches and the back key are both blocked, so the positive button is the only
        // way to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        return dialog;
    }
}
