package com.obmelio.shadows;

import com.obmelio.MetaData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the native settings record behind {@link MetaData} (and so ReplayGainSettings,
 * NormalizerSettings and the DSP settings): typed values by key; a key never set reads as null.
 */
@Implements(MetaData.class)
public class ShadowMetaData {

    private static Map<Integer, Object> values(long context) {
        Map<Integer, Object> values = Handles.get(context);
        return values != null ? values : new ConcurrentHashMap<>();
    }

    private static <T> T get(long context, int key, Class<T> type) {
        Object v = values(context).get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    private static void set(long context, int key, Object value) {
        if (value == null) {
            values(context).remove(key);
        } else {
            values(context).put(key, value);
        }
    }

    @Implementation
    protected long jniNew() {
        return Handles.put(new ConcurrentHashMap<Integer, Object>());
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected Boolean jniGetBoolean(long context, int key) {
        return get(context, key, Boolean.class);
    }

    @Implementation
    protected Float jniGetFloat32(long context, int key) {
        return get(context, key, Float.class);
    }

    @Implementation
    protected Integer jniGetInt32(long context, int key) {
        return get(context, key, Integer.class);
    }

    @Implementation
    protected String jniGetString(long context, int key) {
        return get(context, key, String.class);
    }

    @Implementation
    protected void jniSetBoolean(long context, int key, boolean as) {
        set(context, key, as);
    }

    @Implementation
    protected void jniSetFloat32(long context, int key, float as) {
        set(context, key, as);
    }

    @Implementation
    protected void jniSetInt32(long context, int key, int as) {
        set(context, key, as);
    }

    @Implementation
    protected void jniSetString(long context, int key, String as) {
        set(context, key, as);
    }
}
