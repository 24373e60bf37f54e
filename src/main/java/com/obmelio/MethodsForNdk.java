/*
 * Static helpers returning the current locale string from the library's context and the storage
 * root that contains a given path.
 */
package com.obmelio;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class MethodsForNdk {

    /**
     * This returns null until ObmelioLibrary has a context. The result is the Locale's toString
     * form, such as "en_US".
     */
    @Nullable
    public static String getCurrentLocale() {
        final Context context = ObmelioLibrary.getContext();
        if (context == null) {return null;}
        final Resources resources = context.getResources();
        final Configuration config = resources.getConfiguration();
        return config.locale.toString();
    }

    // pathを含むストレージのルートパスを返す。該当するものが無ければnullを返す
    @Nullable
    public static String getStorageRootFromPath(@NonNull String path) {
        // Roots are tested in the order StorageDeviceManager.getStoragePaths returns them, by
        // plain string prefix, so the first one that starts path wins; for example roots "/a" and
        // "/a/b" both match "/a/b/c" and the one listed earlier is returned.
        for (String storageRootPath : StorageDeviceManager.getStoragePaths()) {
            if (path.startsWith(storageRootPath)) {
                return storageRootPath;
            }
        }
        return null;
    }

}
