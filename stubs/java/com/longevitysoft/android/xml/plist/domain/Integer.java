// Stand-in for the longevitysoft plist library: an <integer>.
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {
    private final java.lang.Integer mValue;

    public Integer(java.lang.Integer value) {
        mValue = value;
    }

    public java.lang.Integer getValue() {
        return mValue;
    }
}
