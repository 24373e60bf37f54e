/*
 * Holds two distinct integer job IDs as shared static constants.
 */
package com.obmelio.ru.musicplayer.app;

/**
 * ジョブIDの一覧.
 */
public class JobIdConstants {
    public static final int JOBID_APP_PLAYBACK_CLIENT = 1;
    public static final int JOBID_MUSICPLAYER_INTENTSERVICE = 2;
}
