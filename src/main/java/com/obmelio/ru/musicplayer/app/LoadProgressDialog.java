package com.obmelio.ru.musicplayer.app;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading overlay: a spinner in the middle of a view that fills its parent. Callers add it to a
 * list's parent while the list loads and remove it afterwards; it takes the touches meant for the
 * list under it meanwhile.
 */
public class LoadProgressDialog extends FrameLayout {

    public LoadProgressDialog(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setClickable(true);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
