/*
 * Shows a confirmation dialog whose positive button clears the Firebase Analytics data held for
 * the app, while the negative button only closes the dialog.
 */
package com.obmelio.ru.musicplayer.analytics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obmelio.ru.musicplayer.R;

/**
 * This class is a dialog fragment to reset the Firebase Analytics data.
 */
public class AnalyticsDataResetFragment extends DialogFragment {

    /**
     * Reset analytics data.
     *
     * @param context {@link Context}
     */
    private void resetAnalyticsData(@NonNull Context context) {
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(context);
        // Runs only from the positive button's listener, after the user confirms.
        fa.resetAnalyticsData();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final Context context = getActivity();
        // getActivity() returns null when the fragment is not attached, so this fails early
        // instead of building an AlertDialog with no context.
        if (context == null) {
            throw new NullPointerException("activity is null.");
        }
        // Back presses and taps outside the dialog do not dismiss it, so it can only end through
        // one of its two buttons.
        setCancelable(false);

        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.ONKStringAnalyticsDataResetTitle)
                .setMessage(R.string.ONKStringAnalyticsDataResetMessage)
                .setPositiveButton(R.string.ONKStringAnalyticsDataResetButtonTitle,
                        new DialogInterface.OnClickListener() {
                            // Uses the activity captured when the dialog was built, not a context
                            // looked up at click time.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Reset analytics data.
                                resetAnalyticsData(context);
                            }
                        })
                .setNegativeButton(R.string.ONKStringAnalyticsDataResetCancelButtonTitle,
                        null).create();

        return dialog;
    }
}
