package com.obmelio.ru.musicplayer.dap.library.edit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** The tab order file: the default order, a saved order read back, an older list made current. */
@RunWith(RobolectricTestRunner.class)
public class TabPageEditorManageDataTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The tabs as read by a new process: type, and "-" for a hidden one. */
    private List<String> readAgain() {
        ReflectionHelpers.setStaticField(TabPageEditorManageData.class, "sInstance", null);
        List<String> tabs = new ArrayList<>();
        for (TabPageEditorData tab : TabPageEditorManageData.getSharedInstance(mApp).getTabPageList()) {
            tabs.add((tab.isVisible() ? "" : "-") + tab.getPageType());
        }
        return tabs;
    }

    @Test
    public void theOrderIsSavedAndReadBack() {
        assertEquals(List.of("8", "0", "1", "9", "3", "2", "4", "5", "6", "7"), readAgain());
        Vector<TabPageEditorData> order = new Vector<>();
        order.add(new TabPageEditorData(true, 2));
        order.add(new TabPageEditorData(false, 0));
        TabPageEditorManageData.getSharedInstance(mApp).saveToFile(mApp, order);
        assertEquals(List.of("2", "-0"), readAgain());

        // A list saved before the album artists tab existed gets it last.
        Vector<TabPageEditorData> older = new Vector<>();
        for (int type = 0; type < 9; type++) older.add(new TabPageEditorData(type != 4, type));
        TabPageEditorManageData.getSharedInstance(mApp).saveToFile(mApp, older);
        assertEquals(List.of("0", "1", "2", "3", "-4", "5", "6", "7", "8", "9"), readAgain());
    }
}
