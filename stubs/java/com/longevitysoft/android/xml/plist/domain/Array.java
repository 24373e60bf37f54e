// Stand-in for the longevitysoft plist library: an <array>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its items in the order added.
 */
public class Array extends PListObject {
    private final List<PListObject> mItems = new ArrayList<>();

    public void add(PListObject item) {
        mItems.add(item);
    }

    public PListObject get(int index) {
        return mItems.get(index);
    }

    public int size() {
        return mItems.size();
    }
}
