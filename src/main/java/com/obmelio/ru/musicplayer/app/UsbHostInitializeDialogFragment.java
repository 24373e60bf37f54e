/*
 * Shows a progress dialog with a USB-initialization message while the host is being set up, and
 * finishes the owning activity if the user cancels it. newInstance stores the message resource ID
 * under the "message" argument. onCreateDialog reads that ID back, builds the ProgressDialog and
 * keeps it in mProgressDialog. getDialog returns that field until onDestroy clears it.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obmelio.ru.musicplayer.R;

public class UsbHostInitializeDialogFragment
extends DialogFragment
{
    private ProgressDialog mProgressDialog = null;

    //---- UsbHostInitializeDialogFragment : メソッド ----

    public static UsbHostInitializeDialogFragment newInstance()
    {
        UsbHostInitializeDialogFragment fragment
            = new UsbHostInitializeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("message", R.string.ONKInitializingUSBDeviceMessage);
        fragment.setArguments(args);
        return fragment;
    }

    //---- DialogFragment : オーバーライド ----

    @Override
    public Dialog getDialog()
    {
        // This returns the fragment's own ProgressDialog, which is null before onCreateDialog and
        // after onDestroy.
        return mProgressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        Activity activity = getActivity();
        if (activity != null) {
            // Cancelling the wait also closes the hosting activity; the null check covers a
            // fragment that is no longer attached.
            activity.finish();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        setStyle(DialogFragment.STYLE_NO_FRAME,
                 android.R.style.Theme_Holo_Dialog);
        Bundle args = getArguments();
        int messageResourceId = args.getInt("message");
        ProgressDialog progressDialog
            = new ProgressDialog(getActivity(), android.R.style.Theme_Holo_Dialog);
        progressDialog.setMessage(getActivity().getString(messageResourceId));
        // Touches outside do not cancel, but the back key still does and reaches onCancel.
        progressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog = progressDialog;
        return mProgressDialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mProgressDialog = null;
    }
}
