/*
 * Feeds a ListView of playlists from a MediaItemList. When built with namespace id -1 it lays them
 * out as grouped display rows: a top header with the app name, then an Edit/New row (left out with
 * the multi-choice layout), then HF player playlists, then optional External and Android header
 * rows, each followed by its playlists. updateAndroidSectionIndex finds the first external and
 * first Android item, and getCount, getItemViewType and getMediaItemListIndex derive every row
 * position from those two indices, so setMediaItemList and notifyDataSetChanged recompute them
 * before the base class runs. getView wraps each row in a RelativeLayout and picks a builder by
 * view type, and a shared edit-mode flag shows delete and drop controls on HF player rows.
 */
package com.obmelio.ru.musicplayer.library;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemProperty;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.graphics.PlaylistDrawable;
import com.obmelio.ru.musicplayer.util.PlaylistDrawableCache;
import com.obmelio.ru.musicplayer.view.PlaylistImageContainer;

import unnamed.nolog;

public class PlaylistsListAdapter extends AbsLibraryListAdapter {
    private static final String TAG = "PlaylistsListAdapter";

    /**
     * In grouped mode one Edit/New row sits below the top header, except with the multi-choice
     * layout, where it is left out.
     */
    private static final int NUMBER_OF_EDIT_ROW = 1;
    public static final int MULTI_PICK_ROW_INDEX = 0;
    public static final int EDIT_ROW_INDEX = 1;

    // ListView TAG
    public static final String EDIT_ROW_VIEW_TAG = "edit_row";
    /**
     * Tags set on each row's RelativeLayout wrapper in getView, naming the kind of row it holds.
     */
    public static final String HF_PLAYER_ROW_VIEW_TAG = "hfplayer_row";
    public static final String HF_PLAYER_SECTION_ROW_VIEW_TAG = "hfplayer_sectionRow";
    public static final String EXTERNAL_ROW_VIEW_TAG = "external_row";
    public static final String EXTERNAL_SECTION_ROW_VIEW_TAG = "external_sectionRow";
    public static final String ANDROID_ROW_VIEW_TAG = "android_row";
    public static final String ANDROID_SECTION_ROW_VIEW_TAG = "android_sectionRow";

    // ListView View Type
    public static final int EDIT_ROW_VIEW_TYPE = 0;
    public static final int HF_PLAYER_SECTION_ROW_VIEW_TYPE = 1;
    public static final int HF_PLAYER_ROW_VIEW_TYPE = 2;
    public static final int SECTION_EXTERNAL_ROW_VIEW_TYPE = 3;
    public static final int EXTERNAL_ROW_VIEW_TYPE = 4;
    public static final int SECTION_ANDROID_ROW_VIEW_TYPE = 5;
    public static final int ANDROID_ROW_VIEW_TYPE = 6;
    /**
     * Must exceed every view type value, since getViewTypeCount reports it and the list needs each
     * type to be below that count.
     */
    private static final int ROW_TYPE_MAX = (ANDROID_ROW_VIEW_TYPE + 1);

    /**
     * Header rows in grouped mode: the top one always, plus one each for external and Android
     * playlists when present.
     */
    private static final int NUMBER_OF_SECTIONS = 3;
    private static final int HF_PLAYER_SECTION_INDEX = 0;

    private static final String SECTION_TITLE_EXTERNAL = "External";
    private static final String SECTION_TITLE_ANDROID = "Android";

    private static final int PLAYLIST_IMAGE_MAX = 4;
    private static final String PLAYLIST_SPLIT_KEY = "&&";
    private static final String PLAYLIST_IMAGE_KEY = "playlist_arts";
    private static final String ARTWORK_IMAGE_KEY = "album_arts";
    private static final String DEFAULT_IMAGE_KEY = "default_arts";
    private static final int MODE_PLAYLIST_IMAGE = 0;
    private static final int MODE_ARTWORK_IMAGE = 1;
    private static final int MODE_DEFAULT_IMAGE = 2;

    /**
     * Layout inflated for HF player rows; comparing it with the multi-choice layout decides
     * whether the edit row exists and whether process buttons show.
     */
    private int mLayoutId = 0;

    /**
     * List indices of the first Android and the first external playlist, or -1 when there is none;
     * set by updateAndroidSectionIndex and used to place the section header rows.
     */
    private int mAndroidPlaylistFirstIndex = -1;
    private int mExternalPlaylistFirstIndex = -1;

    /**
     * True while the list is in edit mode; getEditRowView and getHFPlayerRowView read it on every
     * bind.
     */
    private boolean m_is_edit_now = false;

    /**
     * Namespace id from the constructor; -1 selects grouped mode with header rows, any other value
     * maps each position straight to the same list index.
     */
    private final int mPlaylistType;

    /**
     * Enters edit mode from the Edit button: notifies the listener with true, then refreshes so
     * getEditRowView rebinds the button to mDoneClickListener and HF player rows show their delete
     * and drop controls.
     */
    private View.OnClickListener mEditClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.setSelected(true);
            TextView view = (TextView) v;
            view.setText(R.string.ONKDoneButtonTitle);
            if (mOnEditButtonClickListener != null) {
                mOnEditButtonClickListener.onClick(true);
            }
            m_is_edit_now = true;
            notifyDataSetChanged();
        }
    };
    /**
     * Enters edit mode without a click by finding the edit row inside the given view; unlike
     * mEditClickListener it does not call mOnEditButtonClickListener.
     */
    public void changeEditMode(View v) {
        View edit_row = v.findViewById(R.id.playlist_view_edit_row);
        if (edit_row != null) {
            edit_row.setSelected(true);
            TextView view = (TextView) edit_row.findViewById(R.id.text_view_edit);
            if (view != null) {
                view.setText(R.string.ONKDoneButtonTitle);
            }
        }
        m_is_edit_now = true;
        notifyDataSetChanged();
    }

    /**
     * Leaves edit mode, the reverse of mEditClickListener, and notifies the listener with false.
     */
    private View.OnClickListener mDoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            v.setSelected(false);
            TextView view = (TextView) v;
            view.setText(R.string.ONKEditButtonTitle);
            if (mOnEditButtonClickListener != null) {
                mOnEditButtonClickListener.onClick(false);
            }
            m_is_edit_now = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Forwards a New tap to the listener, then refreshes, which also recomputes the section
     * indices.
     */
    private View.OnClickListener mNewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mOnNewButtonClickListener != null) {
                mOnNewButtonClickListener.onClick(v);
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Grouped mode (-1) with the plain row layout.
     */
    public PlaylistsListAdapter(LibraryListUtility listUtility) {
        this(listUtility, -1);
    }

    public PlaylistsListAdapter(LibraryListUtility listUtility, int namespaceId) {
        this(listUtility, namespaceId, R.layout.library_playlist_list_none_row);
    }

    /**
     * resId is the layout for HF player rows; passing the multi-choice layout removes the edit row
     * and shows process buttons.
     */
    public PlaylistsListAdapter(LibraryListUtility listUtility, int namespaceId, int resId) {
        super(listUtility);

        mPlaylistType = namespaceId;
        mLayoutId = resId;
    }

    /**
     * Binds an Android playlist row. The view id marks which builder made a view, so a recycled
     * view of another kind is inflated afresh rather than reused. Drop and delete controls are
     * hidden, so these rows show no edit controls in any mode.
     */
    private View getAndroidRowView(View convertView, final int position, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_androiod_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_playlist_list_none_row, null);
            view.setId(R.id.playlist_view_androiod_row);
        }

        MediaItem item = (MediaItem) super.getItem(getMediaItemListIndex(position));
        if (item == null) {
            return view;
        }

        // setPlaylistListRow fills the fields shared by all playlist rows; the steps after it only
        // adjust controls for this row kind.
        getListUtility().setPlaylistListRow(view, item, position);

        View dropButton = view.findViewById(R.id.image_view_drop);
        if (dropButton != null) {
            dropButton.setVisibility(View.GONE);
        }

        View deleteButton = view.findViewById(R.id.image_button_delete);
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }
            return view;

    }

    /**
     * Header row titled Android, placed just before the first Android playlist.
     */
    private View getAndroidSectionRowView(View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_android_section_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_section_row, null);

            view.setId(R.id.playlist_view_android_section_row);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_view_section_title);
        if (textView != null) {
            textView.setText(SECTION_TITLE_ANDROID);
        }
        return view;
    }

    /**
     * Binds the Edit/New row; the Edit button's listener and text both follow m_is_edit_now, so
     * the same button switches between entering and leaving edit mode.
     */
    private View getEditRowView(View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_edit_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_edit_row, null);

            view.setId(R.id.playlist_view_edit_row);
        }

        View edit_btn = view.findViewById(R.id.text_view_edit);
        if (edit_btn != null) {
            if (m_is_edit_now) {
                edit_btn.setOnClickListener(mDoneClickListener);
            } else {
                edit_btn.setOnClickListener(mEditClickListener);
            }
        }

        TextView editView = (TextView) view.findViewById(R.id.text_view_edit);
        if (editView != null) {
            if (m_is_edit_now) {
                editView.setText(R.string.ONKDoneButtonTitle);
            } else {
                editView.setText(R.string.ONKEditButtonTitle);
            }
        }
        TextView newView = (TextView) view.findViewById(R.id.text_view_new);
        if (newView != null) {
            newView.setOnClickListener(mNewClickListener);
            newView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Binds an external playlist row the same way as getAndroidRowView, with its own view id so
     * the two kinds are not swapped on reuse.
     */
    private View getExternalRowView(View convertView, final int position, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_external_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_playlist_list_none_row, null);
            view.setId(R.id.playlist_view_external_row);
        }

        MediaItem item = (MediaItem) super.getItem(getMediaItemListIndex(position));
        if (item == null) {
            return view;
        }

        getListUtility().setPlaylistListRow(view, item, position);

        View dropButton = view.findViewById(R.id.image_view_drop);
        if (dropButton != null) {
            dropButton.setVisibility(View.GONE);
        }

        View deleteButton = view.findViewById(R.id.image_button_delete);
        if (deleteButton != null) {
            deleteButton.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Header row titled External, placed just before the first external playlist.
     */
    private View getExternalSectionRowView(View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_external_section_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_section_row, null);

            view.setId(R.id.playlist_view_external_section_row);
        }

        TextView textView = (TextView) view.findViewById(R.id.text_view_section_title);
        if (textView != null) {
            textView.setText(SECTION_TITLE_EXTERNAL);
        }

        return view;
    }

    /**
     * Binds an HF player playlist row from mLayoutId; a null item returns the inflated view
     * without binding it.
     */
    private View getHFPlayerRowView(View convertView, final int position, ViewGroup parent) {
        View view = null;

        if (convertView != null && convertView.getId() == R.id.playlist_view_hf_player_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), mLayoutId, null);

            view.setId(R.id.playlist_view_hf_player_row);
        }

        MediaItem item = (MediaItem) super.getItem(getMediaItemListIndex(position));

        if (item == null) {
            return view;
        }

        getListUtility().setPlaylistListRow(view, item, position);

        // Process buttons show only with the multi-choice layout.
        if (mLayoutId == R.layout.library_playlist_list_multichoice_row) {
            getListUtility().setAllProcButtonVisibility(view, View.VISIBLE);
        } else {
            getListUtility().setAllProcButtonVisibility(view, View.GONE);
        }
        // get drawable
        PlaylistImageContainer thumbnails = (PlaylistImageContainer) view.findViewById(R.id.container_image_playlist);
        loadPlaylistDrawable(item, thumbnails);

        // set buttons
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.image_button_delete);
        // The listener captures this bind's position, so it is replaced each time a recycled view
        // is rebound.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execDelete(view, position);
            }
        });

        ImageView dropButton = (ImageView) view.findViewById(R.id.image_view_drop);
        // Delete and drop controls appear only in edit mode, and the two spacer views below swap
        // visibility with them.
        if (m_is_edit_now) {
            deleteButton.setVisibility(View.VISIBLE);
            dropButton.setVisibility(View.VISIBLE);
        } else{
            deleteButton.setVisibility(View.GONE);
            dropButton.setVisibility(View.GONE);
        }

        View spaceView = view.findViewById(R.id.space);
        if (spaceView != null) {
            spaceView.setVisibility((m_is_edit_now) ? View.GONE : View.VISIBLE);
        }

        View addSpaceView = view.findViewById(R.id.image_playlist_adjust_space);
        if (addSpaceView != null) {
            addSpaceView.setVisibility((m_is_edit_now) ? View.VISIBLE : View.GONE);
        }

        return view;
    }

    /**
     * Top header row, titled with the app name string.
     */
    private View getHfPlayerSectionRowView(View convertView, ViewGroup parent) {
        View view = null;
        if (convertView != null && convertView.getId() == R.id.playlist_view_hf_player_section_row) {
            view = convertView;
        } else {
            view = View.inflate(parent.getContext(), R.layout.library_section_row, null);

            view.setId(R.id.playlist_view_hf_player_section_row);
        }

        TextView text = (TextView) view.findViewById(R.id.text_view_section_title);

        if (text != null) {
            text.setText(text.getContext().getString(R.string.str_app_name));
        }

        return view;
    }

    /**
     * Records the list index of the first Android playlist (PlaylistID with its top bit set) and
     * of the first external playlist (PlaylistType 3). The scan stops at the first Android item,
     * so an external item after it is not recorded. For example, kinds [HF, HF, external,
     * external, Android] give external 2 and Android 4. Does nothing outside grouped mode.
     */
    private void updateAndroidSectionIndex(MediaItemList mediaItemList) {

        if (mPlaylistType != -1)
                return;

        if (mediaItemList == null) {
                nolog.isLoggingEnabled();
                return;
        }

        int androidFirstIndex = -1;
        int externalFirstIndex = -1;

        // The read lock is held for the whole scan and released in finally even if a read throws.
        mediaItemList.rdLock();

        try {
            int length = mediaItemList.getLength();
            for (int i = 0; i < length; i++) {
                MediaItem item = mediaItemList.get(i);

                if (item == null)
                    continue;

                boolean is_androiod = ((item.getLong(MediaItemProperty.PlaylistID) & 0x8000000000000000L) != 0) ? true : false;

                if (is_androiod) {
                    androidFirstIndex = i;
                    break;
                }

                // external
                if (externalFirstIndex == -1) {
                    if (item.getLong(MediaItemProperty.PlaylistType) == 3) {
                        externalFirstIndex = i;
                    }
                }
            }
        } finally {
            mediaItemList.unlock();
        }

        // Assigned only after a full scan; a null list returns early and leaves the previous
        // values in place.
        mAndroidPlaylistFirstIndex = androidFirstIndex;
        mExternalPlaylistFirstIndex = externalFirstIndex;
    }


    /**
     * Returns false when the container already has a worker task for this item, so its load is not
     * restarted. Otherwise it cancels any task for a different item, as when a recycled row is
     * rebound to another playlist, and returns true.
     */
    private static boolean cancelPotentialWork(MediaItem item, PlaylistImageContainer container) {
        PlaylistDrawable.WorkerTask task = getWorkerTask(container);
        if (task != null) {
            if(task.equalsTask(item)) {
                return false;
            } else {
                task.cancel(true);
            }
        }
        return true;
    }

    /**
     * Returns the worker task held by the container's current PlaylistDrawable, or null when the
     * container or its drawable is absent or the drawable is of another kind.
     */
    private static PlaylistDrawable.WorkerTask getWorkerTask(PlaylistImageContainer container) {
        if (container != null) {
            Drawable drawable = container.getImageDrawable();
            if (drawable instanceof PlaylistDrawable) {
                return  ((PlaylistDrawable)drawable).getWorkerTask();
            }
        }

        return null;
    }

    /**
     * Shows a drawable from the memory cache, keyed by PlaylistID, when one exists; otherwise
     * places a placeholder PlaylistDrawable holding a new worker task in the container and starts
     * that task.
     */
    private void loadPlaylistDrawable(final MediaItem item, final PlaylistImageContainer container) {
        Drawable playlistDrawable = null;

        if (container == null)
            return;

        if (cancelPotentialWork(item, container)) {
            playlistDrawable = PlaylistDrawableCache.getDrawableFromMemoryCache(item.getLong(MediaItemProperty.PlaylistID));

            if (playlistDrawable != null) {
                container.setImageDrawable(playlistDrawable);
            } else {
                PlaylistDrawable.WorkerTask task = new PlaylistDrawable.WorkerTask(container);

                playlistDrawable = new PlaylistDrawable(container.getContext().getResources(), null, task);
                // The placeholder is set before the task starts so that a later bind of this
                // container can find the task through getWorkerTask.
                container.setImageDrawable(playlistDrawable);

                task.execute(item);
            }
        }
    }

    /**
     * Passes the delete button view, not the position or the item, to the delete listener; Android
     * playlists, with the top bit of PlaylistID set, are skipped.
     */
    private void execDelete(View view, final int position) {
        final MediaItem item = (MediaItem) super.getItem(getMediaItemListIndex(position));

        if (item != null) {
            long namespaceId = item.getLong(MediaItemProperty.PlaylistID);
            if ((namespaceId & 0x8000000000000000L) != 0) {
                // This is read only.
                return;
            }
            if(mOnDeleteButtonClickListener != null) {
                mOnDeleteButtonClickListener.onClick(view);
            }
        }
    }

    public boolean getIsEditNow() {
        return m_is_edit_now;
    }

    /**
     * Maps a display position to a list index, or -1 for header and edit rows. In grouped mode it
     * first drops the top header and the edit row (two rows, or one with multi-choice), then steps
     * back over the External and Android headers before the position. With external at 2, Android
     * at 4 and the plain layout, position 5 becomes 3, past the External header, giving index 2;
     * position 8 becomes 6, past the Android header at 5, giving index 4.
     */
    private int getMediaItemListIndex(int position) {
        int index = -1;
        if (mPlaylistType != -1) {
            return position;
        }

        int editRow = ((mLayoutId == R.layout.library_playlist_list_multichoice_row) ? 0 : NUMBER_OF_EDIT_ROW);
        if (position <= editRow) {
            return index;
        }

        position -= editRow + 1;

        if (mAndroidPlaylistFirstIndex >= 0 || mExternalPlaylistFirstIndex >= 0) {
            if (mAndroidPlaylistFirstIndex >=0 && mExternalPlaylistFirstIndex >= 0) {
                // With both sections present, the Android header sits one row past androidFirst
                // because the External header before it adds a row.
                if (position == (mAndroidPlaylistFirstIndex + 1) || (position == mExternalPlaylistFirstIndex)) {
                    return index;
                } else if (position > (mAndroidPlaylistFirstIndex + 1)) {
                    return position - 2;
                } else if (position > mExternalPlaylistFirstIndex) {
                    return position - 1;
                }
            } else if (mAndroidPlaylistFirstIndex >= 0 && mExternalPlaylistFirstIndex < 0) {
                if (position == mAndroidPlaylistFirstIndex) {
                    return index;
                } else if (position > mAndroidPlaylistFirstIndex) {
                    return position - 1;
                }
            } else {
                if (position == mExternalPlaylistFirstIndex) {
                    return index;
                } else if (position > mExternalPlaylistFirstIndex) {
                    return position - 1;
                }
            }
        }

        // Positions before any section header map to the same index.
        index = position;

        return index;
    }

    /**
     * Adds the header and edit rows to the media count in grouped mode. For example, five
     * playlists with both sections and the plain layout give 5 + 3 headers + 1 edit row = 9.
     */
    @Override
    public int getCount() {
        int count = super.getCount();

        if (count > 0 && mPlaylistType == -1) {
                if (mAndroidPlaylistFirstIndex >= 0) {
                    if (mExternalPlaylistFirstIndex >= 0) {
                        count += NUMBER_OF_SECTIONS;
                    } else {
                        count += (NUMBER_OF_SECTIONS - 1);
                    }
                    if (mLayoutId != R.layout.library_playlist_list_multichoice_row) {
                        count += NUMBER_OF_EDIT_ROW;
                    }
                } else if (mExternalPlaylistFirstIndex >= 0) {
                    if (mLayoutId == R.layout.library_playlist_list_multichoice_row) {
                        count += (NUMBER_OF_SECTIONS - 1);
                    } else {
                        count += (NUMBER_OF_SECTIONS - 1) + NUMBER_OF_EDIT_ROW;
                    }
                } else {
                    if (mLayoutId == R.layout.library_playlist_list_multichoice_row) {
                        count++;
                    } else {
                        count += NUMBER_OF_EDIT_ROW + 1;
                    }
                }
        } else if (mPlaylistType == -1) {
            if (mLayoutId == R.layout.library_playlist_list_multichoice_row) {
                count = NUMBER_OF_EDIT_ROW;
            } else {
                count = NUMBER_OF_EDIT_ROW + 1;
            }
        }

        return count;
    }

    /**
     * Returns null for header and edit rows.
     */
    @Override
    public Object getItem(int position) {
        int index = getMediaItemListIndex(position);
        String msg= "getItem(" + position + ") = " + index;
        nolog.isLoggingEnabled();
        return (index != -1) ? super.getItem(index) : null;
    }

    /**
     * Returns the media list index for a display position, the same value getMediaItemListIndex
     * gives, including -1 for header and edit rows.
     */
    public int getItemDisplayPosition(int position) {
        return getMediaItemListIndex(position);
    }

    /**
     * Positions serve as ids, so an id changes when rows are added or removed above it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Chooses the row kind with the same position arithmetic as getMediaItemListIndex. Outside
     * grouped mode every row is an HF player row unless mLayoutId is 0. In grouped mode position 0
     * is the top header and, with the plain layout, position 1 is the edit row.
     */
    @Override
    public int getItemViewType(int position) {
        int view_type = HF_PLAYER_ROW_VIEW_TYPE;

        if (mPlaylistType != -1) {
                if (mLayoutId != 0) {
                    return HF_PLAYER_ROW_VIEW_TYPE;
                } else {
                    return ANDROID_ROW_VIEW_TYPE;
                }
        }

        int editRow = ((mLayoutId == R.layout.library_playlist_list_multichoice_row) ? 0 : NUMBER_OF_EDIT_ROW);

        if (position > editRow) {
            position -= editRow + 1;

            if ((mAndroidPlaylistFirstIndex >=0) && (mExternalPlaylistFirstIndex >= 0)) {
                if (position == (mAndroidPlaylistFirstIndex + 1)) {
                    view_type = SECTION_ANDROID_ROW_VIEW_TYPE;
                } else if (position == (mExternalPlaylistFirstIndex)) {
                    view_type = SECTION_EXTERNAL_ROW_VIEW_TYPE;
                } else if (position > (mAndroidPlaylistFirstIndex + 1)) {
                    view_type = ANDROID_ROW_VIEW_TYPE;
                } else if (position > mExternalPlaylistFirstIndex) {
                    view_type = EXTERNAL_ROW_VIEW_TYPE;
                }
            } else if (mAndroidPlaylistFirstIndex >= 0) {

                if (position == mAndroidPlaylistFirstIndex) {
                    view_type = SECTION_ANDROID_ROW_VIEW_TYPE;
                } else if (position > mAndroidPlaylistFirstIndex) {
                    view_type = ANDROID_ROW_VIEW_TYPE;
                }
            } else if (mExternalPlaylistFirstIndex >= 0) {

                if (position == mExternalPlaylistFirstIndex) {
                    view_type = SECTION_EXTERNAL_ROW_VIEW_TYPE;
                } else if (position > mExternalPlaylistFirstIndex) {
                    view_type = EXTERNAL_ROW_VIEW_TYPE;
                }
            }
        } else if (position == 0) {
            view_type = HF_PLAYER_SECTION_ROW_VIEW_TYPE;
        } else { // Edit Row Index is 1
            view_type = EDIT_ROW_VIEW_TYPE;
        }
        return view_type;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_MAX;
    }

    /**
     * Each row is a RelativeLayout wrapper whose one child is the content view. The old child is
     * detached and passed to the builder as its convertView; the builder reuses it only when its
     * id matches and otherwise inflates a new one.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = null;
        RelativeLayout relativeLayout = null;

        if(convertView == null) {
            relativeLayout = new RelativeLayout(parent.getContext());
        } else {
            relativeLayout = (RelativeLayout)convertView;
        }

        View boundContentView = relativeLayout.getChildAt(0);
        if(boundContentView != null) {
            relativeLayout.removeViewAt(0);
        }

        View contentView = boundContentView;

        int type = getItemViewType(position);
        switch(type) {
        case EDIT_ROW_VIEW_TYPE:
            contentView = getEditRowView(contentView, parent);
            relativeLayout.setTag(EDIT_ROW_VIEW_TAG);
            break;

        case HF_PLAYER_ROW_VIEW_TYPE:
            contentView = getHFPlayerRowView(contentView, position, parent);
            relativeLayout.setTag(HF_PLAYER_ROW_VIEW_TAG);
            break;

        case HF_PLAYER_SECTION_ROW_VIEW_TYPE:
            contentView = getHfPlayerSectionRowView(contentView, parent);
            relativeLayout.setTag(HF_PLAYER_SECTION_ROW_VIEW_TAG);
            break;

            case SECTION_EXTERNAL_ROW_VIEW_TYPE:
                contentView = getExternalSectionRowView(contentView, parent);
                relativeLayout.setTag(EXTERNAL_SECTION_ROW_VIEW_TAG);
                break;

            case EXTERNAL_ROW_VIEW_TYPE:
                contentView = getExternalRowView(contentView, position, parent);
                relativeLayout.setTag(EXTERNAL_ROW_VIEW_TAG);
                break;

            case SECTION_ANDROID_ROW_VIEW_TYPE:
                contentView = getAndroidSectionRowView(contentView, parent);
                relativeLayout.setTag(ANDROID_SECTION_ROW_VIEW_TAG);
                break;

            case ANDROID_ROW_VIEW_TYPE:
                contentView = getAndroidRowView(contentView, position, parent);
                relativeLayout.setTag(ANDROID_ROW_VIEW_TAG);
                break;

        default:
            String msg = "unsupport item view type(" + type + ")";
            nolog.isLoggingEnabled();
            break;
        }
    
        relativeLayout.addView(contentView, 0);

        return relativeLayout;
    }

    /**
     * Header and edit rows cannot be selected.
     */
    @Override
    public boolean isEnabled(int position) {
        return (getMediaItemListIndex(position) != -1);
    }

    /**
     * Indices are recomputed before the base class is notified, so getCount and the view types
     * read current values when the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        MediaItemList mediaItemList = getMediaItemList();        
        updateAndroidSectionIndex(mediaItemList);
        super.notifyDataSetChanged();
    }

    @Override
    protected int getSectionProperty() {
        return -1;
    }

    /**
     * Recomputes the section indices for the new list before handing it to the base class.
     */
    @Override
    protected void setMediaItemList(MediaItemList mediaItemList) {
        updateAndroidSectionIndex(mediaItemList);    
        super.setMediaItemList(mediaItemList);
    }

    /**
     * Converts a display position by removing the top header and, outside multi-choice, the edit
     * row; with the plain layout position 3 becomes index 1.
     */
    @Override
    protected void removeItemAt(int position) {
        int edit_row = ((mLayoutId == R.layout.library_playlist_list_multichoice_row) ? 0 : NUMBER_OF_EDIT_ROW);
        super.removeItemAt(position - (edit_row + 1));
    }

    public void setDeleteButtonClickListener(onDeleteButtonClickListener listener) {
        mOnDeleteButtonClickListener = listener;
    }

    public void setEditButtonClickListener(onEditButtonClickListener listener) {
        mOnEditButtonClickListener = listener;
    }

    public void setNewButtonClickListener(onNewButtonClickListener listener) {
        mOnNewButtonClickListener = listener;
    }

    /**
     * Callbacks set by the owner; each may be null, and every call site checks for that first.
     */
    private onEditButtonClickListener mOnEditButtonClickListener = null;
    private onDeleteButtonClickListener mOnDeleteButtonClickListener = null;
    private onNewButtonClickListener mOnNewButtonClickListener = null;

    public interface onDeleteButtonClickListener {
        void onClick(View v);
    }
    /**
     * isEdit is true when entering edit mode and false when leaving it.
     */
    public interface onEditButtonClickListener {
        void onClick(boolean isEdit);
    }
    public interface onNewButtonClickListener {
        void onClick(View v);
    }

}
