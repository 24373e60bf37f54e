// Stand-in for the longevitysoft plist library: a parsed property list.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private final PListObject mRootElement;

    public PList(PListObject rootElement) {
        mRootElement = rootElement;
    }

    public PListObject getRootElement() {
        return mRootElement;
    }
}
