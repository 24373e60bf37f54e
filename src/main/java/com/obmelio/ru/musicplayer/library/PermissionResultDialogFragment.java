/*
 * Builds a non-cancelable alert about a permission result. The message is always shown, and each
 * button appears only if setListener supplied its listener before the dialog was created.
 */
package com.obmelio.ru.musicplayer.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.obmelio.ru.musicplayer.R;

public class PermissionResultDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnClickListener mPositiveListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        // With no attached activity, this returns null instead of a dialog.
        if (activity == null) {
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        try {
            builder.setMessage(activity.getString(R.string.ONKPermissionResultDlgMessage));
            if (mPositiveListener != null) {
                builder.setPositiveButton(activity.getString(R.string.ONKPermissionResultDlgPositiveText), mPositiveListener);
            }
            if (mNegativeListener != null) {
                builder.setNegativeButton(activity.getString(R.string.ONKPermissionResultDlgNegativeText), mNegativeListener);
            }
        } catch (Resources.NotFoundException e) {
            // リソースが見つからなかった時には何もしない
        }
        // The user can't dismiss it with back or an outside touch, so with neither listener set
        // the dialog shows no button at all.
        setCancelable(false);
        return builder.create();
    }

    public void setListener(DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        mPositiveListener = positiveListener;
        mNegativeListener = negativeListener;
    }
}
