package com.obmelio.ru.musicplayer.app;

import com.obmelio.ru.musicplayer.util.ApplicationUiUtility;

/**
 * アプリケーションのUI関連ユーティリティを提供するデリゲートが実装すべきインターフェース.
 * <ul>
 *     <li>{@link ApplicationUiUtility} </li>
 * </ul>
 */
public interface IApplicationUiUtilityGetter {
    /**
     * アプリケーションのUI関連ユーティリティを取得する.
     * @return アプリケーションのUI関連ユーティリティ。
     */
    ApplicationUiUtility getApplicationUiUtility();
}
