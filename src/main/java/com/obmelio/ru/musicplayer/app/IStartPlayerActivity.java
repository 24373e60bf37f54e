package com.obmelio.ru.musicplayer.app;

import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * プレイヤーアクティビティを起動するインテントを提供するデリゲートが実装するインターフェース.
 */
public interface IStartPlayerActivity {
    /**
     * プレイヤーアクティビティを起動するインテントを提供する.
     * @return プレイヤーアクティビティを起動するインテント。
     */
    @NonNull Intent getPlayerActivityIntent();
}
