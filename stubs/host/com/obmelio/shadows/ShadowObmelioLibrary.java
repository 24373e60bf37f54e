package com.obmelio.shadows;

import android.content.Context;
import android.media.AudioManager;

import com.obmelio.ObmelioLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the engine's start-up (ObmelioLibrary.jniInitialize): it keeps the files folder,
 * where the player saves its last queue.
 */
@Implements(ObmelioLibrary.class)
public class ShadowObmelioLibrary {
    static volatile String sFilesDir;

    @Implementation
    protected static void jniInitialize(String databaseBaseDirPath, int productType, AudioManager audioManager,
                                        Context context) {
        sFilesDir = databaseBaseDirPath;
    }
}
