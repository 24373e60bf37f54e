/*
 * Lets an implementer supply its playlist player; callers must handle a null return.
 */
package com.obmelio.ru.musicplayer.app;

import android.support.annotation.Nullable;

import com.obmelio.ru.musicplayer.service.IPlaylistPlayer;

public interface IPlaylistPlayerAvailable {
    /**
     * プレイリストプレイヤーを取得する.
     * @return プレイリストプレイヤー。取得できない場合はnull。
     */
    @Nullable IPlaylistPlayer getPlaylistPlayer();
}
