/*
 * Shows a modal alert, with title and message taken from string resources, inside an activity of
 * its own; pressing OK finishes that activity. The startActivity helper launches it, onCreate
 * builds the dialog fragment and shows it under the tag "dialog", and the fragment's only button
 * closes the host. The dialog cannot be cancelled, so OK is the only way out.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.obmelio.ru.musicplayer.R;

public class TerminatedDialogActivity extends FragmentActivity {

    /**
     * No intent flags are added, so the given context must be one that can start an activity
     * directly, such as an Activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, TerminatedDialogActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TerminatedDialogFragment terminatedDialogFragment =
                TerminatedDialogFragment.newInstance(R.string.ONKStringTerminatedDialogTitle,
                                                     R.string.ONKStringTerminatedDialogMessage);
        // After the activity is recreated, the framework restores the dialog fragment itself; this
        // check stops a second copy from being shown on top of it.
        if (getFragmentManager().findFragmentByTag("dialog") == null) {
            terminatedDialogFragment.show(getFragmentManager(), "dialog");
        }
    }

    public static class TerminatedDialogFragment extends DialogFragment {

        /**
         * The string resource ids go into the arguments Bundle, which is kept with the fragment
         * when it is recreated.
         */
        public static TerminatedDialogFragment newInstance(int title, int message) {
            TerminatedDialogFragment frag = new TerminatedDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            args.putInt("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message");

            Dialog dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Finishing the host activity also removes the dialog.
                            getActivity().finish();
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            // Together with the line above, this blocks both outside touches and the back key, so
            // only the OK button dismisses the dialog.
            setCancelable(false);
            return dialog;
        }
    }
}
