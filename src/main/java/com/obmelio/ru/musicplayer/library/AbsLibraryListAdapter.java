/*
 * Base adapter that exposes a MediaItemList to a ListView and builds a fast-scroll section index
 * from one string property of each item. getSections scans the whole list and rebuilds mSections
 * and mSectionMap. getPositionForSection and getSectionForPosition only read that state, so their
 * answers follow the last getSections call and not the current list. Subclasses supply the section
 * property, item ids and row views. The owning fragment swaps lists through setMediaItemList and
 * must notify observers itself.
 */
package com.obmelio.ru.musicplayer.library;

import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.nolog;

public abstract class AbsLibraryListAdapter extends BaseAdapter implements SectionIndexer, WrapperListAdapter {
    /**
     * Returned by subclasses' getItemId when a position has no item.
     */
    protected static final long INVALID_ID = -1;
    private static final String TAG = "AbsLibraryListAdapter";
    /**
     * Distinct section strings in order of first appearance; filled only by getSections.
     */
    private final List<String> mSections = new ArrayList<>();
    /**
     * Maps each section string to the position of the first item carrying it; kept in step with
     * mSections, so every listed section has an entry.
     */
    private final Map<String, Integer> mSectionMap = new HashMap<>();
    private final LibraryListUtility mUtility;
    /**
     * Null until setMediaItemList is called, so getCount reports 0 and getItem returns null.
     */
    private MediaItemList mMediaItemList;


    public AbsLibraryListAdapter(LibraryListUtility utility) {
        super();
        mUtility = utility;
    }


    @Override
    public int getCount() {
        return mMediaItemList != null ? mMediaItemList.getLength() : 0;
    }


    @Override
    public Object getItem(int position) {
        return mMediaItemList != null ? mMediaItemList.get(position) : null;
    }


    protected final LibraryListUtility getListUtility() {
       return mUtility;
    }


    protected final MediaItemList getMediaItemList() {
        return mMediaItemList;
    }


    @Override
    public int getPositionForSection(int sectionIndex) {

        // Example: after getSections on values A, A, B, index 1 gives B's first position, 2. An
        // out-of-range index falls back to the last position, or -1 when there is no list.
        if (sectionIndex < mSections.size() && sectionIndex >= 0) {
            
            return mSectionMap.get(mSections.get(sectionIndex));
        }

        MediaItemList itemList = getMediaItemList();
        if (itemList != null) {
            return itemList.getLength() - 1;
        }

        return -1;
    }


    @Override
    public int getSectionForPosition(int position) {

        // A null item maps to section 0; a string absent from the last getSections scan gives -1
        // from indexOf.
        MediaItem item = getMediaItemList().get(position);
        if (item == null) {
            return 0;
        }
        
        String section = item.getString(getSectionProperty());

        return mSections.indexOf(section);
    }


    protected abstract int getSectionProperty();


    @Override
    public Object[] getSections() {

        int property = getSectionProperty();
        // A negative property turns section indexing off.
        if (property < 0) {
            return null;
        }

        MediaItemList itemList = getMediaItemList();
        if (itemList == null) {
            return null;
        }

        // The index is rebuilt from scratch on every call, so it reflects the list as it is now.
        mSections.clear();
        mSectionMap.clear();

        int length = itemList.getLength();
        int i = 0;
        while (i < length) {
            
            MediaItem item = itemList.get(i);
            if (item == null) {
                ++i;
                continue;
            }
            String str = item.getString(property);
            // The first occurrence wins, so values A, A, B, A give sections [A, B] with A at 0 and
            // B at 2; later non-adjacent A items share A's first position.
            if (!mSections.contains(str)) {
                mSections.add(str);
                mSectionMap.put(str, Integer.valueOf(i));
            }
            ++i;
        }
        return mSections.toArray();
    }


    @Override
    public ListAdapter getWrappedAdapter() {
        // Wraps no other adapter, so it returns itself.
        return this;
    }


    protected void removeItemAt(final int position) {
        
        MediaItemList list = mMediaItemList;
        if (list == null) {
            nolog.log();
            return;
        }

        // Only the erase runs under the list's write lock, and finally releases it even if the
        // erase throws; observers are not notified here.
        list.wrLock();
        try {
            list.eraseItemAt(position);
        } finally {
            list.unlock();
        }
    }


    /**
     * Does not notify observers or rebuild sections; the caller must call notifyDataSetChanged.
     */
    protected void setMediaItemList(MediaItemList list) {
        mMediaItemList = list;
    }
}
