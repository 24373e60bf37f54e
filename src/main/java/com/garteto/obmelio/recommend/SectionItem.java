/*
 * Holds one recommendation section (its title, its cards, a view type and two preference keys) and
 * makes it Parcelable so it can travel in a Bundle or Intent. writeToParcel and the Parcel
 * constructor must handle the fields in the same order: title, cards, view type, checkKey,
 * checkAllKey.
 */
package com.garteto.obmelio.recommend;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SectionItem implements Parcelable {
    private String sectionTitle;
    private ArrayList<CardItem> allItemInSection;
    /**
     * Compared by SectionRecyclerAdapter against R.integer.view_type_list and view_type_list_add
     * to choose the row layout.
     */
    private int viewType;
    /**
     * Preference key set to false by the delete button in SectionRecyclerAdapter, together with
     * checkAllKey.
     */
    private String checkKey;
    private String checkAllKey;

    public SectionItem(){
    }

    public ArrayList<CardItem> getAllItemInSection() {
        return allItemInSection;
    }

    public String getCheckAllKey() {
        return checkAllKey;
    }

    public String getCheckKey() {
        return checkKey;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }

    public int getViewType() {
        return viewType;
    }

    public void setAllItemInSection(ArrayList<CardItem> allItemInSection) {
        this.allItemInSection = allItemInSection;
    }

    public void setCheckAllKey(String checkAllKey) {
        this.checkAllKey = checkAllKey;
    }

    public void setCheckKey(String checkKey) {
        this.checkKey = checkKey;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sectionTitle);
        // writeList writes each card with Parcel.writeValue, so CardItem must be a type that
        // writeValue accepts.
        dest.writeList(this.allItemInSection);
        dest.writeInt(this.viewType);
        dest.writeString(this.checkKey);
        dest.writeString(this.checkAllKey);
    }

    protected SectionItem(Parcel in) {
        this.sectionTitle = in.readString();
        this.allItemInSection = new ArrayList<>();
        // Cards are read back into a new list with CardItem's class loader so the platform can
        // find that class.
        in.readList(this.allItemInSection, CardItem.class.getClassLoader());
        this.viewType = in.readInt();
        this.checkKey = in.readString();
        this.checkAllKey = in.readString();
    }

    /**
     * Used by the platform to rebuild SectionItem objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<SectionItem> CREATOR = new Parcelable.Creator<SectionItem>() {
        @Override
        public SectionItem createFromParcel(Parcel source) {
            return new SectionItem(source);
        }

        @Override
        public SectionItem[] newArray(int size) {
            return new SectionItem[size];
        }
    };

}
