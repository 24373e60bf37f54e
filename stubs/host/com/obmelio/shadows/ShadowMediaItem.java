/*
 * Handles map each native context to an Item. A handle that resolves to no item reads as 0, null
 * or an empty byte array and ignores writes, and a path that is not a file gives handle 0.
 */
package com.obmelio.shadows;

import com.obmelio.MediaItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native side of {@link MediaItem}: an item is a map of property values
 * (Long, String or byte[]) by MediaItemProperty key, kept in Java and reached by handle.
 */
@Implements(MediaItem.class)
public class ShadowMediaItem {

    /** The item itself; lists and the player share it by reference. */
    public static final class Item {
        final Map<Integer, Object> mProps = new ConcurrentHashMap<>();

        public long getLong(int key) {
            Object v = mProps.get(key);
            return v instanceof Long ? (Long) v : 0;
        }

        public String getString(int key) {
            Object v = mProps.get(key);
            return v instanceof String ? (String) v : null;
        }

        public Item set(int key, Object value) {
            if (value == null) {
                mProps.remove(key);
            } else {
                mProps.put(key, value);
            }
            return this;
        }
    }

    public static Item item(MediaItem item) {
        return item == null ? null : Handles.get(item.mNativeContext);
    }

    @Implementation
    protected long jniNew() {
        return Handles.put(new Item());
    }

    @Implementation
    protected static long jniCreateFromPath(String path) {
        if (path == null || !new File(path).isFile()) return 0;
        return Handles.put(AudioFiles.read(new File(path)));
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected long jniGetLong(long context, int key) {
        Item item = Handles.get(context);
        return item == null ? 0 : item.getLong(key);
    }

    @Implementation
    protected String jniGetString(long context, int key) {
        Item item = Handles.get(context);
        return item == null ? null : item.getString(key);
    }

    @Implementation
    protected byte[] jniGetImageData(long context, int key) {
        Item item = Handles.get(context);
        Object v = item == null ? null : item.mProps.get(key);
        return v instanceof byte[] ? (byte[]) v : new byte[0];
    }

    @Implementation
    protected void jniSetLong(long context, int key, long value) {
        Item item = Handles.get(context);
        if (item != null) item.set(key, value);
    }

    @Implementation
    protected void jniSetString(long context, int key, String value) {
        Item item = Handles.get(context);
        if (item != null) item.set(key, value);
    }
}
