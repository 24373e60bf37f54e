package com.obmelio.ru.musicplayer.equalizer;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout of the featured EQ list. The support library's SwipeRefreshLayout does the
 * work; OnRefreshListener, setRefreshing, setColorScheme and setEnabled are its own.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
