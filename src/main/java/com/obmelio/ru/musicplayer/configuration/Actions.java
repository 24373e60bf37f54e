/*
 * Holds the intent action and command strings exchanged with the player service. In the shown
 * senders every command is one intent whose action is ACTION_MEDIA_ACTION, and the specific
 * command travels as a String in its "actionId" extra, taken from the constants below. Whatever
 * reads these intents must match these exact values.
 */
package com.obmelio.ru.musicplayer.configuration;

public class Actions {
    public static final String ACTION_REMOVE_NOTIFICTION = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_REMOVE_NOTIFICTION";

    public static final String ACTION_MEDIA_ACTION = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_MEDIA_COMMAND";

    /**
     * From here on the constants serve as "actionId" extra values, not as intent actions, in the
     * shown senders.
     */
    public static final String ACTION_PREPARE = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_PREPARE";
    public static final String ACTION_PLAY = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_PLAY";
    public static final String ACTION_SKIP = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_SKIP";
    public static final String ACTION_SKIP_BACK = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_SKIP_BACK";
    public static final String ACTION_ALBUM_SKIP = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_ALBUM_SKIP";
    public static final String ACTION_ALBUM_SKIP_BACK = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_ALBUM_SKIP_BACK";
    public static final String ACTION_SEEK = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_SEEK";
    public static final String ACTION_PAUSE = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_PAUSE";
    public static final String ACTION_PLAY_TOGGLE = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_PLAY_TOGGLE";
    public static final String ACTION_REPEAT = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_REPEAT";
    public static final String ACTION_SHUFFLE = "com.obmelio.ru.musicplayer.MusicPlayerService.ACTION_SHUFFLE";
}
