/*
 * Adapts a MediaItemList to song rows, inflating one layout for every row and leaving the binding
 * of each item to LibraryListUtility.setSongListRow.
 */
package com.obmelio.ru.musicplayer.library;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;

import unnamed.nolog;

public class SongsListAdapter extends AbsLibraryListAdapter {
    private static final String TAG = "SongsListAdapter";

    private int mResourceId = 0;

    public SongsListAdapter(LibraryListUtility listUtility) {
        this(listUtility, R.layout.library_song_list_none_row);
    }

    public SongsListAdapter(LibraryListUtility listUtility, @LayoutRes int resId) {
        super(listUtility);
        mResourceId = resId;
    }

    /**
     * Uses each song's ContentID as its row id, or -1 when there is no item at the position.
     */
    @Override
    public long getItemId(int position) {
        MediaItem item = (MediaItem) getItem(position);
        String msg ="item[" + position + "] = " + item;
        nolog.isLoggingEnabled();
        return ((item != null) ? item.getLong(MediaItemProperty.ContentID) : -1);
    }

    @Override
    protected int getSectionProperty() {
        return 53;
    }

    /**
     * A recycled view is reused as it is, since every row uses the same mResourceId layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if(convertView == null) {
            view = View.inflate(parent.getContext(), mResourceId, null);
        } else {
            view = convertView;
        }

        MediaItem item = (MediaItem) getItem(position);

        getListUtility().setSongListRow(view, item, position);

        return view;
    }

}
