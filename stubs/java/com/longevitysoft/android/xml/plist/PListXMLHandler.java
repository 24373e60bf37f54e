// Stand-in for the longevitysoft plist library (not served by any registry): receives the tree that
// PListXMLParser reads with dd-plist and keeps it as a PList of this package's domain types.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.False;
import com.longevitysoft.android.xml.plist.domain.Integer;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.Real;
import com.longevitysoft.android.xml.plist.domain.String;
import com.longevitysoft.android.xml.plist.domain.True;

import java.util.Map;

/**
 * Turns the dd-plist tree passed to setRoot into a PList by recursive conversion: dictionaries,
 * arrays, strings and numbers become the matching domain types, a boolean number becomes True or
 * False, and any other node becomes a plain PListObject.
 */
public class PListXMLHandler {
    private PList mPlist;

    public PList getPlist() {
        return mPlist;
    }

    void setRoot(NSObject root) {
        mPlist = new PList(convert(root));
    }

    private static PListObject convert(NSObject obj) {
        if (obj instanceof NSDictionary) {
            final Dict dict = new Dict();
            for (Map.Entry<java.lang.String, NSObject> e : ((NSDictionary) obj).getHashMap().entrySet()) {
                dict.getConfigMap().put(e.getKey(), convert(e.getValue()));
            }
            return dict;
        }
        if (obj instanceof NSArray) {
            final Array array = new Array();
            for (NSObject item : ((NSArray) obj).getArray()) {
                array.add(convert(item));
            }
            return array;
        }
        if (obj instanceof NSString) {
            return new String(((NSString) obj).getContent());
        }
        if (obj instanceof NSNumber) {
            final NSNumber num = (NSNumber) obj;
            if (num.isBoolean()) {
                return num.boolValue() ? new True() : new False();
            }
            if (num.isInteger()) {
                return new Integer(num.intValue());
            }
            return new Real(num.floatValue());
        }
        return new PListObject();
    }
}
