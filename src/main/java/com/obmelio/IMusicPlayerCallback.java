/*
 * Callback interface that reports an int event from a MusicPlayer.
 */
package com.obmelio;

public interface IMusicPlayerCallback {
    void callback(MusicPlayer player, int event);
}
