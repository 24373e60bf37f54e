package com.obmelio.ru.musicplayer.downloader.onkyomusic;

/**
 * Fragmentチェンジイベント
 */
interface IObmelioMusicDownloaderFragmentChange {
    /** FragmentMode */
    enum FragmentMode {
        /**
         * NONE means no fragment has been placed yet. changeFragment only records it.
         */
        FLAGMENT_MODE_NONE,
        FLAGMENT_MODE_LOGIN,
        FLAGMENT_MODE_LIST,
    }
    /**
     * Fragmentチェンジ
     * @param fragmentMode {@link FragmentMode} フラグメントモード
     */
    void changeFragment(FragmentMode fragmentMode);

    /**
     * 再生アクティビティへ遷移
     */
    void startPlayerActivity();

}
