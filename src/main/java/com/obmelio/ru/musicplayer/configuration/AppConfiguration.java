/*
 * Tells the app which activity class is the main screen.
 */
package com.obmelio.ru.musicplayer.configuration;

import com.obmelio.ru.musicplayer.library.LibraryListActivity;

public class AppConfiguration {
    public static Class<?> getMainActivityClass() {
        return LibraryListActivity.class;
    }
}
