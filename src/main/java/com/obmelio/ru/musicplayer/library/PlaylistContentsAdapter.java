/*
 * Adapts playlist items into list rows and switches those rows between normal and edit modes. Each
 * row is filled by the shared list utility, and the adapter then shows or hides the delete button,
 * the drag handle and an optional spacer according to the edit flag. The same flag decides which
 * rows are enabled. Delete clicks go to one listener registered from outside.
 */
package com.obmelio.ru.musicplayer.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;

public class PlaylistContentsAdapter extends AbsLibraryListAdapter {

    private int     mLayoutId = 0;
    /**
     * Edit-mode flag read by isEnabled and getView on every call.
     */
    private boolean m_is_edit_now = false;
    private onDeleteButtonClickListener mOnDeleteButtonClickListener = null;
    public interface onDeleteButtonClickListener {
        public void onClick(View v);
    }

    public PlaylistContentsAdapter(LibraryListUtility listUtility) {
        this(listUtility, R.layout.library_playlist_contents_list_none_row);
    }

    public PlaylistContentsAdapter(LibraryListUtility listUtility, int layoutId) {
        super(listUtility);
        this.mLayoutId = layoutId;
    }
    public void setDeleteButtonClickListener( onDeleteButtonClickListener listener ) {
        this.mOnDeleteButtonClickListener = listener;
    }

    /**
     * Does nothing if no listener is set, and passes the clicked delete image rather than the row.
     */
    private void execDelete( View v ) {
        if( null != this.mOnDeleteButtonClickListener ) {
            this.mOnDeleteButtonClickListener.onClick( v );
        }
    }

    @Override
    protected int getSectionProperty() {
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // A null item yields -1, so it sorts with items whose stored id is negative.
        MediaItem item = (MediaItem) getItem(position);
        if (item != null) {
            // property 110 holds the item's id
            return item.getLong(MediaItemProperty.PlaylistID);
        } else {
            return -1;
        }
    }

    private boolean hasFilePath( int position ) {
        MediaItem item = (MediaItem) getItem(position);
        if( item != null ) {
            // property 136 holds the file path
            String file_path = item.getString( MediaItemProperty.FilePath );
            // A missing path and an empty path both count as no file.
            return ( file_path != null && !file_path.isEmpty() ) ? true : false;
        }
        return false;
    }

    @Override
    public boolean isEnabled( int position ) {
        // In edit mode only rows whose id is negative are enabled, including null items. Outside
        // edit mode, only rows with a non-empty file path are enabled.
        if( this.m_is_edit_now ) {
            return ( this.getItemId( position ) < 0 ) ? true : false;
        }
        return this.hasFilePath( position );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            // Recycled rows skip inflation and are rebound below, so every visibility must be set
            // on both branches.
            view = View.inflate(parent.getContext(), this.mLayoutId, null);
        }

        boolean hasFilePath = hasFilePath( position );
        getListUtility().setPlaylistContentsListRow(view, (MediaItem) getItem(position), position, hasFilePath);

        ImageView tmp = ((ImageView) view.findViewById(R.id.image_button_delete));
        // A fresh listener is set on each bind, so a recycled row never keeps a stale one.
        tmp.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       execDelete(v);
                                   }
                               }
        );

        RelativeLayout drag_handle = (RelativeLayout) view.findViewById(R.id.ListRow_Drag_Handle);
        View playlist_adjust_space = view.findViewById(R.id.image_playlist_adjust_space);
        if( this.m_is_edit_now ) {
            tmp.setVisibility( View.VISIBLE );
            drag_handle.setVisibility( View.VISIBLE );
            if( playlist_adjust_space != null ) {
                playlist_adjust_space.setVisibility( View.VISIBLE );
            }
        } else {
            tmp.setVisibility(View.GONE);
            // INVISIBLE keeps the handle's space in the row, while the other views collapse with
            // GONE.
            drag_handle.setVisibility( View.INVISIBLE );
            if( playlist_adjust_space != null ) {
                playlist_adjust_space.setVisibility( View.GONE );
            }
        }
        return view;
    }

    public void setIsEditNow( boolean is_edit_now ) {
        // Only stores the flag. Rows already on screen keep their old look until the list redraws
        // them.
        this.m_is_edit_now = is_edit_now;
    }
}
