/*
 * A plain holder for one entry of the "other" list: a category id, an icon file path and a title,
 * set and read through paired accessors with no checks. Until they are set, the id is 0 and both
 * strings are null.
 */
package com.obmelio.ru.musicplayer.library;

/**
 * 表示項目「その他」用リスト情報表示クラス
 */
public class OtherListEntity {
    private int m_category_id;                        // カテゴリ識別ＩＤ
    private String m_icon_file;                        // アイコン画像へのパス
    private String m_title;

    public int getCategoryID() {
        return( m_category_id );
    }

    public String getIconFile() {
        return( m_icon_file );
    }

    public String getTitle() {
        return( m_title );
    }

    public void setCategoryID(int id) {
        m_category_id = id;
    }

    public void setIconFile( String path ) {
        m_icon_file = path;
    }

    public void setTitle( String title ) {
        m_title = title;
    }
}
