// Stand-in for the longevitysoft plist library: a <dict>, its keys in file order.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> mConfigMap = new LinkedHashMap<>();

    public Map<java.lang.String, PListObject> getConfigMap() {
        return mConfigMap;
    }
}
