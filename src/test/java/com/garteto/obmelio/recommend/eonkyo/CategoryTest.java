/*
 * Checks Category.get_mAllData. It returns one map per ranking group, Single first and then Album,
 * keyed by each ranking's position in the group from 0. Each entry holds its check key, made as
 * group, underscore and request; the request name; a section title; and its group's key. The check
 * flags come from recommend_settings when the argument is false, and from
 * recommend_temporary_check when it is true.
 */
package com.garteto.obmelio.recommend.eonkyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The rankings a user can add: grouped, keyed and checked from the saved or the dialog's file. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void rankingsAreGroupedInOrderWithTheirSavedChecks() {
        Application app = RuntimeEnvironment.getApplication();
        // The saved settings check the Album group and its Rock ranking. The temporary file checks
        // only Single_Jazz.
        app.getSharedPreferences("recommend_settings", 0).edit()
                .putBoolean("Album", true).putBoolean("Album_Rock", true).commit();
        app.getSharedPreferences("recommend_temporary_check", 0).edit()
                .putBoolean("Single_Jazz", true).commit();

        List<Map<Integer, Category>> saved = new Category(app).get_mAllData(false);
        assertEquals(2, saved.size());
        Category pop = saved.get(0).get(0);
        assertEquals("Single_Pop", pop.get_mCheckKey());
        assertEquals("Pop", pop.get_mRequest());
        assertEquals("Pop (Single)", pop.get_vSectionTitle());
        assertEquals("Single", pop.get_mGroupCheckKey());
        Category rock = saved.get(1).get(1);
        assertEquals("Album_Rock", rock.get_mCheckKey());
        assertTrue(rock.get_mIsCheck());
        assertTrue(rock.get_mIsGroupCheck());
        // Single's entry at position 2 is unchecked in the saved settings; the temporary file
        // checks it below.
        assertFalse(saved.get(0).get(2).get_mIsCheck());

        List<Map<Integer, Category>> chosen = new Category(app).get_mAllData(true);
        // With true, only the temporary file counts: Single_Jazz at position 2 is checked, and
        // Album_Rock, checked only in the saved settings, is not.
        assertTrue(chosen.get(0).get(2).get_mIsCheck());
        assertFalse(chosen.get(1).get(1).get_mIsCheck());
    }
}
