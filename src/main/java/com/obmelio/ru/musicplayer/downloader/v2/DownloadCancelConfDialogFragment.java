/*
 * Shows an OK/Cancel confirmation dialog for cancelling a download. On OK it hands the type and
 * mode it was created with to its parent fragment. The get factory stores the title and message
 * resource ids, the type and the mode in the arguments bundle, so the dialog still has them when
 * the framework rebuilds it. onCreateDialog turns the ids into strings, and onClick reads the type
 * and mode back out before calling PerformDownloadCancel.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DownloadCancelConfDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    static final String TAG = DownloadCancelConfDialogFragment.class.getSimpleName();

    /**
     * The type is stored under the "position" key and the mode under "menu"; onClick reads the
     * same two keys, so they must match.
     */
    static DialogFragment get(int titleResId, int messageResId, int type, int mode) {

        DialogFragment fragment = new DownloadCancelConfDialogFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("title", titleResId);
        bundle.putInt("message", messageResId);
        bundle.putInt("position", type);
        bundle.putInt("menu", mode);

        fragment.setArguments(bundle);

        return fragment;
    }

    private PerformDownloadCancel mListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the parent fragment is checked, not the activity. This dialog must be added through
        // a fragment's child fragment manager, and that fragment must implement
        // PerformDownloadCancel, or OK just closes the dialog.
        Fragment fragment = getParentFragment();
        if (fragment instanceof PerformDownloadCancel) {
            mListener = (PerformDownloadCancel) fragment;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // Only the positive button reaches the listener; Cancel closes the dialog with no
            // callback.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {

                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        int pos = bundle.getInt("position");
                        int mode = bundle.getInt("menu");
                        mListener.onPerformDownloadCancel(pos, mode);
                    }
                    break;
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String title = "";
        String message = "";

        Bundle bundle = getArguments();
        // Without arguments the title and message stay empty strings instead of failing.
        if (bundle != null) {
            int titleResId = bundle.getInt("title");
            int messageResId = bundle.getInt("message");
            title = getString(titleResId);
            message = getString(messageResId);
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .create();
    }

    public interface PerformDownloadCancel {
        void onPerformDownloadCancel(int type, int mode);
    }
}
