/*
 * Checks that a timed waitForCompletion on an AsyncOperation returns false while the operation is
 * unfinished and true once finish has been called.
 */
package com.obmelio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timed wait that an operation's waiters rest on. */
@RunWith(RobolectricTestRunner.class)
public class AsyncOperationTest {

    @Test
    public void aTimedWaitGivesUpUnlessTheOperationFinishes() {
        AsyncOperation op = new AsyncOperation();
        // Nothing has called finish yet, so this 100 ms wait must give up and return false.
        assertFalse(op.waitForCompletion(100));
        op.finish();
        assertTrue(op.waitForCompletion(100));
    }
}
