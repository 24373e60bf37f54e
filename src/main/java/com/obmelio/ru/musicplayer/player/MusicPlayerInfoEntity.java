/*
 * Mutable holder pairing a title string with a value string; both start null and are stored
 * exactly as given.
 */
package com.obmelio.ru.musicplayer.player;

public class MusicPlayerInfoEntity {
	private String m_title = null;
    private String m_value = null;
    
    public String getTitle() {
        return m_title;
    }

    public String getValue() {
        return m_value;
    }

    public void setTitle(String value) {
    	m_title = value;
    }

    public void setValue(String value) {
        m_value = value;
    }
}
