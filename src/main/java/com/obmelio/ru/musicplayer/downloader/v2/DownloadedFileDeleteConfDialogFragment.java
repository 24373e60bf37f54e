/*
 * Asks the user to confirm deleting a downloaded file with an OK/Cancel dialog. On OK it reports
 * the stored type and mode to the parent fragment through PerformDownloadedFileDelete. The static
 * get factory puts both string resource ids and the type and mode into the arguments bundle.
 * onCreateDialog resolves the ids into the dialog text, and onClick pulls the type and mode back
 * out when the positive button is pressed.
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

public class DownloadedFileDeleteConfDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    static final String TAG = DownloadedFileDeleteConfDialogFragment.class.getSimpleName();

    /**
     * Values travel in the arguments bundle rather than in fields, so a dialog restored after
     * recreation still carries them; the type goes under "position" and the mode under "menu".
     */
    static DialogFragment get(int titleResId, int messageResId, int type, int mode) {

        DialogFragment fragment = new DownloadedFileDeleteConfDialogFragment();

        Bundle bundle = new Bundle();

        bundle.putInt("title", titleResId);
        bundle.putInt("message", messageResId);
        bundle.putInt("position", type);
        bundle.putInt("menu", mode);

        fragment.setArguments(bundle);

        return fragment;
    }

    private PerformDownloadedFileDelete mListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener comes only from the parent fragment. If the dialog is shown from the
        // activity's fragment manager, or the parent does not implement the interface, mListener
        // stays null and both buttons only dismiss.
        Fragment fragment = getParentFragment();
        if (fragment instanceof PerformDownloadedFileDelete) {
            mListener = (PerformDownloadedFileDelete) fragment;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // Negative presses are ignored here; only OK triggers the delete callback.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {

                    Bundle bundle = getArguments();
                    if (bundle != null) {
                        int pos = bundle.getInt("position");
                        int mode = bundle.getInt("menu");
                        mListener.onPerformDownloadedFileDelete(pos, mode);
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
        // A missing bundle leaves an empty title and message rather than throwing.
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

    public interface PerformDownloadedFileDelete {
        void onPerformDownloadedFileDelete(int type, int mode);
    }

}
