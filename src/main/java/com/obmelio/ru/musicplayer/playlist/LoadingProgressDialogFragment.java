/*
 * Shows a progress dialog with a title resource taken from the arguments and a fixed loading
 * message, and the user cannot dismiss it; get stores that title before the fragment is shown.
 */
package com.obmelio.ru.musicplayer.playlist;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.obmelio.ru.musicplayer.R;

public class LoadingProgressDialogFragment extends DialogFragment {

    private static final String PARAM_DIALOG_TITLE_RES_KEY =
            "LoadingProgressDialogFragment.PARAM_DIALOG_TITLE_RES_KEY";

    public static DialogFragment get(int resId) {
        DialogFragment dialogFragment = new LoadingProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(PARAM_DIALOG_TITLE_RES_KEY, resId);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * When arguments exist the stored id is returned, or 0 if the key is missing; the default
     * title applies only when there are no arguments at all.
     */
    public int getDialogTitleResKey() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return bundle.getInt(PARAM_DIALOG_TITLE_RES_KEY);
        }
        return R.string.ONKAddPlaylistDialogTitle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getDialogTitleResKey());
        dialog.setMessage(getString(R.string.str_directory_entry_list_loading_all_songs));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // DialogFragment applies this flag to its dialog, so back does not dismiss it despite
        // setCancelable(true) above.
        setCancelable(false);
        return dialog;
    }
}
