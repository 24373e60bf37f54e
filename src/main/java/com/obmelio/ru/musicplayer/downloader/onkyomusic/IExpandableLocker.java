package com.obmelio.ru.musicplayer.downloader.onkyomusic;

import java.util.List;

import uk.co.braratra.android.sdk.api.object.SDILocker;

/**
 * Lockerリスト生成用IF
 */
interface IExpandableLocker {

    /**
     * Lockerのリリース情報をExpandableListにセットする
     * @param lockerReleases {@link List} リリースリスト
     * @param nextReleasePage 次のリリースページ
     * @param listCount 現在のExpandableList数
     * @param releaseCount 総リリース数
     */
    void createExpandableLockerList(List<SDILocker.lockerReleaseData> lockerReleases, int nextReleasePage, int listCount, int releaseCount);

}
