/*
 * Size-type codes 0 to 4 for artwork images; 5 is the count, used as a cache capacity and bound.
 */
package com.obmelio.ru.musicplayer.util;

public interface ArtWorkConstants {
    public static final int ART_WORK_SMALL_SIZE = 0;
    public static final int ART_WORK_MEDIUM_SIZE = 1;
    public static final int ART_WORK_LARGE_SIZE = 2;
    public static final int ART_WORK_BG_SIZE = 3;
    public static final int ART_WORK_ACTION_BAR_SIZE = 4;
    public static final int ART_WORK_SIZE_TYPE_MAX = 5;

}
