/*
 * Spinner progress dialog preset with the content-synchronization message; it is not cancellable,
 * so the code that shows it must dismiss it.
 */
package com.obmelio.ru.musicplayer.app;

import android.app.ProgressDialog;
import android.content.Context;

import com.obmelio.ru.musicplayer.R;

public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
        this.setMessage(context.getString(R.string.ONKSynchronizeContentsMessage));
        this.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.setCancelable(false);
    }
}
