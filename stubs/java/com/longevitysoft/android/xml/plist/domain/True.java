// Stand-in for the longevitysoft plist library: a <true/>.
package com.longevitysoft.android.xml.plist.domain;

public class True extends PListObject {
}
