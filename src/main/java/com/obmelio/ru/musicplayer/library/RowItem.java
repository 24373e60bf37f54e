/*
 * Holds one list row, either a section row with its key or a media item with its index in the
 * backing MediaItemList, read and written through plain accessors.
 */
package com.obmelio.ru.musicplayer.library;

import com.obmelio.MediaItem;

public class RowItem {
    private MediaItem item;
    private String section_key;
    /**
     * Stays false unless setIsSection is called, so a new row counts as an item row.
     */
    private boolean is_section = false;
    private int mediaitemlist_index;

    public boolean getIsSection() {
        return is_section;
    }

    public MediaItem getItem() {
        return item;
    }

    public String getSectionKey() {
        return section_key;
    }

    public int getMediaItemListIndex() {
        return mediaitemlist_index;
    }

    public void setIsSection(boolean is_section) {
        this.is_section = is_section;
    }

    public void setItem(MediaItem item) {
        this.item = item;
    }

    public void setSectionKey(String section_key) {
        this.section_key = section_key;
    }

    public void setMediaItemListIndex(int index) {
        this.mediaitemlist_index = index;
    }

}
