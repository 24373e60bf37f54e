// Stand-in for the longevitysoft plist library (not served by any registry): reads a property list
// with the served dd-plist parser and hands it to the handler.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.PropertyListParser;

import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler mHandler;

    public void setHandler(PListXMLHandler handler) {
        mHandler = handler;
    }

    public PListXMLHandler getHandler() {
        return mHandler;
    }

    public void parse(InputStream is) throws Exception {
        if (mHandler == null) {
            throw new IllegalStateException("no handler set");
        }
        mHandler.setRoot(PropertyListParser.parse(is));
    }
}
