package com.obmelio;

import java.io.File;

public class MediaItemListUtils {

    /**
     * The mount points of the storage volumes, each as a directory item (title, path and the
     * directory MIME type). Empty before the library has a context.
     */
    public static MediaItemList getStorageItems() {
        MediaItemList list = new MediaItemList();
        for (String path : StorageDeviceManager.getStoragePaths()) {
            MediaItem item = new MediaItem();
            item.setString(MediaItemProperty.ContentTitle, new File(path).getName());
            item.setString(MediaItemProperty.FilePath, path);
            item.setString(MediaItemProperty.MimeType, "text/directory");
            list.add(item);
        }
        return list;
    }
}
