/*
 * Declares a separate single-item preview player. Callers load an item with setSourceAndPrepare,
 * then play, pause, seek by ratio and release it. IPreviewListener reports when it is prepared,
 * completes, fails or changes state.
 */
package com.obmelio.ru.musicplayer.service;

import com.obmelio.MediaItem;

public interface IPreviewPlayer {
    interface IPreviewListener {
        void onPrepared(IPreviewPlayer player);
        void onCompletion(IPreviewPlayer player);
        void onError(IPreviewPlayer player);
        void onChangeState(IPreviewPlayer player, int state);
    }

    void setSourceAndPrepare(MediaItem item);
    void play();
    void pause();
    void release();
    void setListener(IPreviewListener listener);
    boolean isPlaying();
    boolean isPrepared();
    int getDuration();
    int getCurrentTime();
    void seekTo(float ratio);
}
