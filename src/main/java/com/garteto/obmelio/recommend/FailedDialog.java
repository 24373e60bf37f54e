/*
 * Shows a full-screen, untitled error dialog with a failure message and an OK button that closes
 * it; touches outside the dialog do not dismiss it. onCreateDialog stores the Dialog in a field
 * before onDialogPositiveListener looks up the OK view in it, so those two calls must stay in that
 * order.
 */
package com.garteto.obmelio.recommend;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.garteto.obmelio.recommend.eonkyo.CustomFontLightTextView;

public class FailedDialog extends DialogFragment {

    private Dialog dialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, or the framework rejects the feature
        // request.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.error_dialog);

        CustomFontLightTextView titleLabel = (CustomFontLightTextView) dialog.findViewById(R.id.text);
        titleLabel.setText(getString(R.string.failed_dialog_message));

        CustomFontLightTextView buttonOkLabel = (CustomFontLightTextView) dialog.findViewById(R.id.text_ok);
        buttonOkLabel.setText(getString(android.R.string.ok));

        onDialogPositiveListener();

        return dialog;

    }

    private void onDialogPositiveListener() {

        View ok = dialog.findViewById(R.id.text_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LOG.i("Push Button");
                dialog.dismiss();
            }
        });

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        LOG.i("show");
        // Committing with commitAllowingStateLoss lets the dialog be added even after the activity
        // has saved its state, where a plain commit would throw.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
