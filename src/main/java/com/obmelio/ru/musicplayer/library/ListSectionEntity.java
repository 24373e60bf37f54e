/*
 * Holds one section title for a list; the no-argument constructor starts it as an empty string,
 * not null.
 */
package com.obmelio.ru.musicplayer.library;

public class ListSectionEntity {

    protected String m_section_title;


    public ListSectionEntity() {
        m_section_title = "";
    }

    public ListSectionEntity(String section_title) {
        m_section_title = section_title;
    }

    public String getSectionTitle() {
        return m_section_title;
    }
}
