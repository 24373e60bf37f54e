package com.obmelio.seto;

import android.support.annotation.Nullable;

import com.obmelio.MusicPlayer;

public class AudioEffect {

    /** Applies the native audio effect to the given player; does nothing for null. */
    public static void apply(@Nullable MusicPlayer player) {
        if (player == null) {
            return;
        }
        long ptr = player.getNativeContext();
        jniApply(ptr);
    }

    /**
     * The native side receives the player's native context handle as a long.
     */
    private static native void jniApply(long ptr);

}
