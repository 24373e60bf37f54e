/*
 * Gives access to the two players: playlist playback and preview.
 */
package com.obmelio.ru.musicplayer.service;

public interface IPlayerService {
    IPlaylistPlayer getPlaylistPlayer();
    IPreviewPlayer getPreviewPlayer();
}
