/*
 * Shows a full-screen, untitled dialog from the error_dialog layout. Its OK button restarts the
 * host activity, and a key press finishes it. onCreateDialog stores the Dialog in a field before
 * both listener setups read it, so that order must hold. show commits with
 * commitAllowingStateLoss, so adding the dialog after the activity has saved its state does not
 * throw.
 */
package com.garteto.obmelio.recommend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class OffLineDialog extends DialogFragment {

    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.error_dialog);

        onDialogPositiveListener();
        onBackPressListener();

        return dialog;
    }

    private void onBackPressListener() {

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // No key code is checked: every key-down event finishes the host activity and is
                // consumed, while key-up events are passed on.
                if (event.getAction() != KeyEvent.ACTION_UP) {

                    LOG.i("BackKey is finish");
                    getActivity().finish();

                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    private void onDialogPositiveListener() {

        View ok = dialog.findViewById(R.id.text_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LOG.i("Push Button");
                dialog.dismiss();

                //Activityの再起動
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    startActivity(new Intent(activity, activity.getClass()));
                }

            }
        });

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        LOG.i("show");
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
