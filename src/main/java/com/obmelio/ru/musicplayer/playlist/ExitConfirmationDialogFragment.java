/*
 * Asks whether to discard an edited playlist before leaving. Confirming closes the dialog, sets
 * the hosting activity's result to cancelled and finishes it. The negative button only closes the
 * dialog. The resource ids for the message and button text travel through the fragment arguments
 * that get sets.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obmelio.ru.musicplayer.R;

public class ExitConfirmationDialogFragment extends DialogFragment {

    //--------------------------------------------------
    // private field

    private static final String TAG = "ExitConfirmationDialogFragment";

    /**
     * Argument keys for the message and positive-button string resources. Both are private, so
     * only get fills them.
     */
    private static final String PARAM_DIALOG_MESSAGE_RES_KEY =
            "ExitConfirmationDialogFragment.PARAM_DIALOG_MESSAGE_RES_KEY";
    private static final String PARAM_DIALOG_POSITIVE_BUTTON_RES_KEY =
            "ExitConfirmationDialogFragment.PARAM_DIALOG_POSITIVE_BUTTON_RES_KEY";

    //--------------------------------------------------
    // public method

    public static DialogFragment get() {
        DialogFragment fragment = new ExitConfirmationDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(PARAM_DIALOG_MESSAGE_RES_KEY,
                R.string.ONKMessageDiscardEditedPlaylist);
        arguments.putInt(PARAM_DIALOG_POSITIVE_BUTTON_RES_KEY,
                R.string.ONKStringDiscardEditedPlaylist);
        fragment.setArguments(arguments);
        return fragment;
    }

    //--------------------------------------------------
    // private method

    private int getMessageRes() {
        Bundle arguments = new Bundle(getArguments());
        // The default equals the value that get stores, so the message stays the same if the key
        // is missing.
        return arguments.getInt(PARAM_DIALOG_MESSAGE_RES_KEY,
                R.string.ONKMessageDiscardEditedPlaylist);
    }

    private int getPositiveBtnRes() {
        Bundle arguments = new Bundle(getArguments());
        // Uses the same default-on-missing rule as getMessageRes.
        return arguments.getInt(PARAM_DIALOG_POSITIVE_BUTTON_RES_KEY,
                R.string.ONKStringDiscardEditedPlaylist);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int msgRes = getMessageRes();
        int positiveBtnRes = getPositiveBtnRes();
        // Built as a plain AlertDialog on the activity rather than a custom layout. The negative
        // button uses the platform's cancel label.
        return new AlertDialog.Builder(getActivity())
                .setMessage(msgRes)
                .setPositiveButton(positiveBtnRes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                                // getActivity can return null once the fragment is detached. In
                                // that case setting the result and finishing are skipped.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.setResult(Activity.RESULT_CANCELED);
                                    activity.finish();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling leaves the activity and its result unchanged.
                                dismiss();
                            }
                        })
                .create();
    }
}
