/*
 * Holds a section index and a row index as two public mutable ints.
 */
package com.obmelio.ru.musicplayer.library;

/**
 * IndexPath パスクラス
 */
public class IndexPath {
    public int section;
    public int row;
}
