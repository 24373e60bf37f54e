package com.obmelio.host;

import android.content.res.AssetManager;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's assets as Android lists them: a folder's list holds its own entries (files and
 * subfolders), where Robolectric's asset manager lists every file below the folder by its
 * relative path (so "Featured_EQ" gave "Mika/Live_Hall.plist" instead of "Mika").
 */
@Implements(value = AssetManager.class, minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE, isInAndroidSdk = false)
public class HostAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager14.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> names = new LinkedHashSet<>();
        for (String name : all) names.add(name.split("/")[0]);
        return names.toArray(new String[0]);
    }

    @Resetter
    public static void reset() {
        ShadowArscAssetManager14.reset();
    }
}
