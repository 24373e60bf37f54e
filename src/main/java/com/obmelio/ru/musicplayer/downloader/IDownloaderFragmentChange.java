/*
 * Contract for a host that switches between downloader screens by index and opens the player.
 */
package com.obmelio.ru.musicplayer.downloader;

public interface IDownloaderFragmentChange {
    public static final int SHOW_ACCOUNT_INPUT = 0;
    public static final int SHOW_PURCHASE_MUSIC_LIST = 1;

    public void changeFragment(int newFragmentIndex);

    public void startPlayerActivity();
}
