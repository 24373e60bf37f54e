// Stand-in for the longevitysoft plist library: a <real>.
package com.longevitysoft.android.xml.plist.domain;

public class Real extends PListObject {
    private final Float mValue;

    public Real(Float value) {
        mValue = value;
    }

    public Float getValue() {
        return mValue;
    }
}
