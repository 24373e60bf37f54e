/*
 * Builds fast-scroll sections for a directory list. getSections walks the items in order and opens
 * a section at each item whose key is new, recording section number to first item in
 * mSectionTable. getPositionForSection and getSectionForPosition only read that table, so
 * getSections must run after setItems before they return current answers.
 */
package com.obmelio.ru.musicplayer.library;

import android.util.SparseArray;
import android.widget.SectionIndexer;

import com.obmelio.MediaItem;
import com.obmelio.MediaItemList;
import com.obmelio.MediaItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.nolog;

/**
 * ディレクトリエントリのセクション表示用Indexer
 */
public final class DirectoryEntrySectionIndexer implements SectionIndexer {

    private static final boolean DEBUG = false;
    private static final String TAG = "DirectoryEntrySectionIndexer";
    /**
     * Section titles in section order, as returned by getSections.
     */
    private final List<String>  mSections;
    /**
     * Maps a section key to the position of the first item that opened it.
     */
    private final Map<SectionItem, Integer> mSectionMap;
    /**
     * Section number to the item that opened it; numbers are 0, 1, 2… in order of discovery.
     */
    private final SparseArray<SectionItem>  mSectionTable;
    private MediaItemList mItems;

    public DirectoryEntrySectionIndexer() {
        mSections       = new ArrayList<String>();
        mSectionMap     = new HashMap<SectionItem, Integer>();
        mSectionTable   = new SparseArray<SectionItem>();
    }

    @Override
    public int getPositionForSection(int section) {
        // The section number must come from the last getSections call.
        return mSectionTable.get(section).mSectionIndex;
    }

    /**
     * Keeps the last section whose start is at or before the position. With starts 0, 4 and 9,
     * position 6 passes 0 and 4 and stops at 9, giving section 1; positions before every start
     * give 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        for (int i = 0; i < mSectionTable.size(); i++) {
            // position より後ろから始まるセクションに達したら、直前のセクションが親
            SectionItem item = mSectionTable.valueAt(i);
            if( position < item.mSectionIndex ){
                break;
            }
            section = mSectionTable.keyAt(i);
        }
        return section;
    }

    @Override
    public Object[] getSections() {
        if( mItems == null ) return null;

        // All three structures are cleared so each call rebuilds from the current items only.
        mSections.clear();
        mSectionMap.clear();
        mSectionTable.clear();

        for (int i = 0; i < mItems.getLength(); i++) {
            MediaItem item = mItems.get(i);
            // Null items open no section, but their positions still count.
            if( item == null )  continue;
            SectionItem section = new SectionItem( item, i );
            // Only a directory item whose trimmed title matches an earlier directory's joins that
            // section; equals is false whenever either side is not a directory, so each
            // non-directory item opens its own section.
            if (!mSectionMap.containsKey(section)) {
                String message = "section index = " + mSections.size();
                nolog.log();
                mSectionTable.put(mSections.size(), section);
                mSections.add(section.getSectionTitle());
                mSectionMap.put(section, i);
            }

        }
        return mSections.toArray();
    }

    void setItems(MediaItemList items) {
        mItems = items;
    }

    /**
     * タイトルのセクション文字のみを保持しておくクラス
     */

    private static class SectionItem {

        /**
         * The MediaItem property read as the title.
         */
        private static final int PROPERTY_KEY               = 51;
        private final int        SECTION_TITLE_LENGTH_MAX   = 5;

        final int    mSectionIndex;
        final String mSectionName;
        final boolean mIsDir;

        public SectionItem(MediaItem item, int position) {
            if( item == null ){
                mSectionIndex   = -1;
                mSectionName    = "";
                mIsDir          = false;
            } else {
                mSectionIndex    = position;
                mSectionName     = getSectionTitle(item);
                mIsDir           = MediaItemUtils.isDirectory(item);
            }
        }

        @Override
        public boolean equals(Object o) {
            // For null this falls back to Object.equals, which returns false; any other argument
            // is cast to SectionItem.
            if (o == null) {
                return super.equals(o);
            }
            boolean ret = true;
            SectionItem i = (SectionItem) o;

            //コンテンツタイプがDirectoryでない場合は等しくない
            ret &= i.mIsDir & mIsDir;

            //トリミング後のセクションタイトルが等しくない場合は等しくない。
            ret &= i.mSectionName.equals(mSectionName);
            return ret;
        }

        @Override
        public int hashCode() {
            // Hashing only the name keeps equal items in the same bucket, since equal items share
            // a name.
            return mSectionName.hashCode();
        }

        /**
         * Takes at most the first five characters, uppercasing the first and lowercasing the rest,
         * so "music files" gives "Music" and "ab" gives "Ab".
         */
        private String getSectionTitle(MediaItem item) {
            String title = item.getString(PROPERTY_KEY);
            StringBuilder sb = new StringBuilder();

            int length = title.length();
            if (length > SECTION_TITLE_LENGTH_MAX) {
                length = SECTION_TITLE_LENGTH_MAX;
            }
            for (int i = 0; i < length; ++i) {
                if (i == 0) {
                    sb.append(title.substring(i, i + 1).toUpperCase());
                } else {
                    sb.append(title.substring(i, i + 1).toLowerCase());
                }
            }
            return sb.toString();
        }

        public String getSectionTitle() {
            return mSectionName;
        }

    }

}
