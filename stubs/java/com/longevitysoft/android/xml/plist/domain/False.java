// Stand-in for the longevitysoft plist library: a <false/>.
package com.longevitysoft.android.xml.plist.domain;

public class False extends PListObject {
}
