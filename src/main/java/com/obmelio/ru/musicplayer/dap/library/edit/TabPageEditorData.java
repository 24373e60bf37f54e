/*
 * Holds one tab's page type and visibility flag and carries them in a Bundle as a Parcelable or
 * through Java serialization. A parcel holds the flag as one byte followed by the type as an int,
 * and the private Parcel constructor reads them back in that order.
 */
package com.obmelio.ru.musicplayer.dap.library.edit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class TabPageEditorData implements Serializable, Parcelable {

    private static final String TAG = "TabPageEditorData";
    private static final boolean DEBUG = false;
    private static final long serialVersionUID = 8667053973653266529L;
    public static final Parcelable.Creator<TabPageEditorData> CREATOR = new Creator<TabPageEditorData>() {
        @Override
        public TabPageEditorData createFromParcel(Parcel source) {
            return new TabPageEditorData(source);
        }

        @Override
        public TabPageEditorData[] newArray(int size) {
            return new TabPageEditorData[size];
        }
    };

    private static final byte IS_VISIBLE = 1;
    private static final byte IS_INVISIBLE = 0;
    /**
     * The no-argument constructor leaves a visible tab of page type 0.
     */
    private boolean mVisible = true;
    private int mPageType = 0;

    public TabPageEditorData() {
    }

    private TabPageEditorData (Parcel in) {
        // Any byte other than IS_VISIBLE reads back as hidden.
        mVisible = in.readByte() == IS_VISIBLE;
        mPageType = in.readInt();
    }

    public TabPageEditorData( boolean isVisible, int type ) {
        mVisible = isVisible;
        mPageType = type;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPageType() {
        return mPageType;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setPageType(int pageType) {
        this.mPageType = pageType;
    }

    public void setVisible(boolean isVisible) {
        this.mVisible = isVisible;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Example: a visible tab of type 3 writes byte 1, then int 3; the order must match the
        // Parcel constructor.
        dest.writeByte( mVisible ? IS_VISIBLE : IS_INVISIBLE );
        dest.writeInt( mPageType );
    }
}
