// Stand-in for the longevitysoft plist library (not served by any registry): base of the parsed
// plist values. A value of a kind that has no class here (date, data) is a plain PListObject.
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {
}
