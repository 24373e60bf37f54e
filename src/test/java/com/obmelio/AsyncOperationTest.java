package com.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules an operation's waiters rest on: finishing, cancelling, and the timed wait. */
@RunWith(RobolectricTestRunner.class)
public class AsyncOperationTest {

    @Test
    public void aTimedWaitGivesUpUnlessTheOperationFinishes() {
        AsyncOperation op = new AsyncOperation();
        assertEquals(AsyncOperation.Doing, op.getState());
        assertFalse(op.waitForCompletion(100));
        op.finish();
        assertTrue(op.waitForCompletion(100));
        assertEquals(AsyncOperation.Finished, op.waitForCompletion());
    }

    @Test
    public void aCancelledOperationFinishesByCancellation() {
        AsyncOperation op = new AsyncOperation();
        op.cancel();
        assertEquals(AsyncOperation.Canceled, op.getState());
        assertFalse(op.waitForCompletion(49));
        op.finish();
        assertEquals(AsyncOperation.FinishedByCancellation, op.getState());
        assertTrue(op.waitForCompletion(100));
    }
}
