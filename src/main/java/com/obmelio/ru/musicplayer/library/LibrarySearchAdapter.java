/*
 * Flattens search results into one ListView list of SearchListItem rows. Each makeListData call
 * appends a section header holding the item count, then one row per MediaItem of that category.
 * getView wraps each row in a RelativeLayout shell whose single child is swapped for the view
 * built by the viewFor* method matching the row. A recycled child is reused when its view id fits;
 * otherwise a layout is inflated. Header rows can't be clicked, eraseRowData keeps header counts
 * in step when a result row goes, and the LibraryListUtility given to the constructor fills each
 * result row.
 */
package com.obmelio.ru.musicplayer.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.util.Commons;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ライブラリの検索結果リスト表示用Adapter
 */
public class LibrarySearchAdapter extends AbsLibraryListAdapter {
    /**
     * These ids are stamped on each inner content view, so a viewFor* method can tell whether the
     * recycled child it receives was built for its own kind of row.
     */
    private static final int ID_ALBUM = R.id.id_album_view;
    private static final int ID_ARTIST = R.id.id_artist_view;
    private static final int ID_ALBUM_ARTIST = R.id.id_album_artist_view;
    private static final int ID_COMPILATION = R.id.id_composer_view;
    private static final int ID_COMPOSER = R.id.id_composer_view;
    private static final int ID_GENRE = R.id.id_genre_view;
    private static final int ID_SECTION = R.id.id_section_view;
    private static final int ID_PLAYLIST = R.id.id_playlist_view;
    private static final int ID_MUSIC = R.id.id_music_view;
    /**
     * getViewTypeCount returns this; getItemViewType returns item types 0 through 7, which stay
     * below it as the adapter contract needs.
     */
    private static final int VIEW_TYPE_COUNT = 9;

    /**
     * Category codes stored in SearchListItem.mItemType; header and result rows share them, and
     * they also serve as the view type.
     */
    public static final int M_ALBUM = 0;
    public static final int M_ARTIST = 1;
    public static final int M_MUSIC = 2;
    public static final int M_PLAYLIST = 3;
    public static final int M_GENRE = 4;
    public static final int M_COMPILATION = 5;
    public static final int M_COMPOSER = 6;
    public static final int M_ALBUM_ARTIST = 7;

    /**
     * Ordered as blocks of one header followed by its results, one block per makeListData call, in
     * call order.
     */
    protected List<SearchListItem> m_search_list = new ArrayList<SearchListItem>();


    /**
     * One list row. A header has mIsSection true, a null media item, and mCount set to the number
     * of results under it; result rows keep mCount at 0.
     */
    public class SearchListItem {
        private int     mCount = 0;
        private int     mItemType = 0;
        private MediaItem mMediaItem = null;
        private boolean mIsSection = false;

        public SearchListItem() {
        }

        public int getCount() {
            return mCount;
        }

        public boolean getIsSection() {
            return mIsSection;
        }

        public int getItemType() {
            return mItemType;
        }

        public MediaItem getMediaItem() {
            return mMediaItem;
        }

        public void setCount(int count) {
            mCount = count;
        }

        public void setIsSection(boolean flag) {
            mIsSection = flag;
        }

        public void setItemType(int type) {
            mItemType = type;
        }

        public void setMediaItem(MediaItem mediaItem) {
            mMediaItem = mediaItem;
        }
    }

    public LibrarySearchAdapter(LibraryListUtility utility) {
        super(utility);
    }

    public void clearItemList() {
        m_search_list.clear();
    }

    /**
     * Removes the row at position, then adjusts every header of that row's type: a count of 1
     * drops the header, anything higher is decremented. Example: Songs header at 2, erasing one
     * song leaves 1; erasing the last song also removes the header. position must be in range, or
     * get throws IndexOutOfBoundsException.
     */
    public void eraseRowData( int position )
    {
        SearchListItem item = m_search_list.get( position );
        int item_type = item.getItemType();
        m_search_list.remove( position );

        Iterator<SearchListItem> iterator = m_search_list.iterator();
        while (iterator.hasNext()) {
            item = iterator.next();
            if( item.getIsSection() && item.getItemType() == item_type ) {
                int count = item.getCount();
                if( count == 1 ) {
                    iterator.remove();
                } else {
                    --count;
                    item.setCount( count );
                }
            }
        }
    }

    @Override
    public int getCount() {
        return m_search_list.size();
    }

    @Override
    public Object getItem(int position) {
        return m_search_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever rows are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers report their category's type too, so a header and a result row can share a view
        // type; getView tells them apart by the child's id.
        SearchListItem item = (SearchListItem)getItem(position);
        return item.getItemType();
    }

    @Override
    protected int getSectionProperty() {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout list_row = null;
        SearchListItem item = (SearchListItem)getItem(position);

        // A recycled convertView is cast straight to RelativeLayout, which holds because getView
        // only ever returns these shells.
        if (convertView == null) {
            RelativeLayout layout = new RelativeLayout(parent.getContext());
            list_row = layout;
        } else {
            list_row = (RelativeLayout)convertView;
        }

        // The old child must be detached before it can be passed on and re-added, because addView
        // refuses a view that still has a parent.
        View content = list_row.getChildAt(0);
        if (content != null) {
            ((RelativeLayout)list_row).removeViewAt(0);
        }

        // Headers are matched first. M_COMPOSER and any type not listed fall through to the final
        // else and get the composer view.
        if (item.getIsSection()) {
            ((RelativeLayout)list_row).addView(viewForSection(content, item, parent), 0);
        } else if (item.getItemType() == M_ALBUM) {
            ((RelativeLayout)list_row).addView(viewForAlbum(content, position, parent), 0);
        } else if (item.getItemType() == M_ARTIST) {
            ((RelativeLayout)list_row).addView(viewForArtist(content, position, parent), 0);
        } else if (item.getItemType() == M_MUSIC) {
            ((RelativeLayout)list_row).addView(viewForMusic(content, position, parent), 0);
        } else if (item.getItemType() == M_PLAYLIST) {
            ((RelativeLayout)list_row).addView(viewForPlaylist(content, position, parent), 0);
        } else if (item.getItemType() == M_GENRE) {
            ((RelativeLayout)list_row).addView(viewForGenre(content, position, parent), 0);
        } else if (item.getItemType() == M_COMPILATION) {
            ((RelativeLayout)list_row).addView(viewForCompilation(content, position, parent), 0);
        } else if (item.getItemType() == M_ALBUM_ARTIST) {
            ((RelativeLayout)list_row).addView(viewForAlbumArtist(content, position, parent), 0);
        } else {
            ((RelativeLayout)list_row).addView(viewForComposer(content, position, parent), 0);
        }

        return list_row;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    /**
     * Inserts the row as given; no header count is changed.
     */
    public void insert(int position, SearchListItem item) {
        m_search_list.add(position, item);
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers report disabled so they can't be clicked or selected.
        if (((SearchListItem)getItem(position)).getIsSection()) {
            // セクションの場合は無効
            return false;
        }
        return(super.isEnabled(position));
    }

    /**
     * A null list adds nothing. The read lock is held while reading, and finally always releases
     * it. An empty list throws on purpose; the catch swallows it, so no header is added. Any other
     * exception leaves the header and the rows added so far in place.
     */
    public void makeListData(int item_type, MediaItemList list) {
        if (list == null) {
            return;
        }

        try {
            list.rdLock();
            if (list.getLength() == 0) {
                throw new NullPointerException();   // 空の場合は例外で処理を抜ける
            }

            SearchListItem section = new SearchListItem();
            section.setIsSection(true);
            section.setItemType(item_type);
            section.setMediaItem(null);
            // Example: a list of 3 songs adds a header with count 3 and then 3 song rows, 4
            // entries in all.
            section.setCount(list.getLength());
            m_search_list.add(section);

            int len = list.getLength();
            for( int i=0; i< len; ++i ) {
                MediaItem item = list.get(i);
                SearchListItem tmp = new SearchListItem();
                tmp.setIsSection(false);
                tmp.setItemType(item_type);
                tmp.setMediaItem(item);
                m_search_list.add(tmp);
            }
        } catch (final Exception e) {
        } finally {
            list.unlock();
        }
    }

    /**
     * Unlike eraseRowData, this leaves header counts untouched.
     */
    public void remove(int position) {
        m_search_list.remove(position);
    }

    /**
     * Besides the id check, a recycled view containing ListRow_TextView_Desc is rejected and a
     * fresh album row is inflated.
     */
    public View viewForAlbum(View list_row, int position, ViewGroup parent)
    {
        MediaItem album = (MediaItem)(m_search_list.get(position).getMediaItem());
        if ((list_row == null) || (list_row.getId() != ID_ALBUM) ||
            (list_row.findViewById(R.id.ListRow_TextView_Desc) != null)) {
            list_row = View.inflate(parent.getContext(), R.layout.library_album_list_none_row, null);
        }
        list_row.setId(ID_ALBUM);
        getListUtility().setAlbumListRow(list_row, album, position);
        return( list_row );
    }

    public View viewForAlbumArtist(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_ALBUM_ARTIST)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_artist_list_none_row, null );
        }
        list_row.setId( ID_ALBUM_ARTIST );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());
        getListUtility().setAlbumArtistListRow( list_row, item, position );
        return( list_row );
    }

    public View viewForArtist(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_ARTIST)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_artist_list_none_row, null );
        }
        list_row.setId( ID_ARTIST );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());
        getListUtility().setArtistListRow( list_row, item, position );
        return( list_row );
    }

    /**
     * Compilations use the album layout and setAlbumListRow, and differ only in the id stamped on
     * the view.
     */
    public View viewForCompilation(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_COMPILATION) ) {
            list_row = View.inflate( parent.getContext(), R.layout.library_album_list_none_row, null );
        }
        list_row.setId( ID_COMPILATION );

        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());
        getListUtility().setAlbumListRow( list_row, item, position );
        return( list_row );
    }

    /**
     * The title comes from the item's Composer string passed through Commons.emptyToUnknown; a
     * null media item gives an empty title.
     */
    public View viewForComposer(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_COMPOSER)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_common_with_menu_none_row, null );
        }
        list_row.setId( ID_COMPOSER );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());

        String title;
        if (item != null) {
            title = Commons.emptyToUnknown(list_row.getContext(), item.getString(MediaItemProperty.Composer));
        } else {
            title = "";
        }

        getListUtility().setCommonListWithMenuRow( list_row, title, position );
        return( list_row );
    }

    /**
     * Built the same way as the composer row, but from the Genre property.
     */
    public View viewForGenre(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_GENRE)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_common_with_menu_none_row, null );
        }
        list_row.setId( ID_GENRE );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());

        String title;
        if (item != null) {
            Context context = list_row.getContext();
            title = Commons.emptyToUnknown(context, item.getString(MediaItemProperty.Genre));
        } else {
            title = "";
        }

        getListUtility().setCommonListWithMenuRow( list_row, title, position );
        return( list_row );
    }

    public View viewForMusic(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_MUSIC)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_song_list_none_row, null );
        }
        list_row.setId( ID_MUSIC );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());
        getListUtility().setSongListRow( list_row, item, position );
        return( list_row );
    }

    public View viewForPlaylist(View list_row, int position, ViewGroup parent)
    {
        if ((list_row == null) || (list_row.getId() != ID_PLAYLIST)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_playlist_list_none_row , null);
        }
        list_row.setId( ID_PLAYLIST );
        MediaItem item = (MediaItem)(m_search_list.get(position).getMediaItem());
        getListUtility().setPlaylistListRow( list_row, item, position );

        // 並び替え用のハンドルは非表示に
        RelativeLayout drag_handle = (RelativeLayout)list_row.findViewById( R.id.ListRow_Drag_Handle );
        // The playlist row layout must contain ListRow_Drag_Handle as a RelativeLayout, or this
        // call fails.
        drag_handle.setVisibility( View.GONE );

        return( list_row );
    }

    /**
     * Picks the plural string when count > 1 and the singular one otherwise, then formats it with
     * the count. Example: a songs header with count 1 uses ONKTitleSearchSongResult with 1. A type
     * not listed leaves the title empty, and the text is set only if the layout has the title
     * view.
     */
    public View viewForSection(View list_row, SearchListItem item, ViewGroup parent)
    {
        String section_title = "";

        if ((list_row == null) || (list_row.getId() != ID_SECTION)) {
            list_row = View.inflate( parent.getContext(), R.layout.library_section_row, null );
        }

        list_row.setId( ID_SECTION );
        int count = item.getCount();

        if( (item.getItemType() == M_ALBUM) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchAlbumsResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchAlbumResult   ), count );
            }
        } else if( (item.getItemType() == M_ARTIST) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchArtistsResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchArtistResult   ), count );
            }
        } else if( (item.getItemType() == M_MUSIC) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchSongsResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchSongResult   ), count );
            }
        } else if( (item.getItemType() == M_PLAYLIST) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchPlaylistsResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchPlaylistResult   ), count );
            }
        } else if( (item.getItemType() == M_GENRE) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchGenresResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchGenreResult   ), count );
            }
        }  else if( (item.getItemType() == M_COMPILATION) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchCompilationsResults  ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchCompilationResult    ), count );
            }
        } else if( (item.getItemType() == M_COMPOSER) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchComposersResults ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchComposerResult   ), count );
            }
        }  else if( (item.getItemType() == M_ALBUM_ARTIST) ) {
            if( count > 1 ) {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchAlbumArtistsResults  ), count );
            } else {
                section_title = String.format( parent.getContext().getString( R.string.ONKTitleSearchAlbumArtistResult    ), count );
            }
        }
        TextView txt_view = (TextView)list_row.findViewById( R.id.text_view_section_title );
        if( txt_view != null ) {
            txt_view.setText( section_title );
        }

        return( list_row );
    }
}
