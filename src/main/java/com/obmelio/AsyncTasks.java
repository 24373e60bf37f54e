/*
 * Keeps pushed AsyncOperation objects in a thread-safe deque in push order and blocks until queued
 * operations complete.
 */
package com.obmelio;

import java.util.concurrent.LinkedBlockingDeque;

public class AsyncTasks {
    public AsyncTasks() {}

    public void push(AsyncOperation op) {
        try {
            mTasks.putLast(op);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes operations from the head one at a time and waits on each, so operations pushed
     * meanwhile are waited on too and the queue ends empty.
     */
    public void waitForAll() {
        while(!mTasks.isEmpty()) {
            AsyncOperation op = mTasks.pollFirst();
            if(op == null) break;
            op.waitForCompletion();
        }
    }

    /**
     * Waits on the tail without removing it, repeating while a newer operation was pushed during
     * the wait.
     */
    public void waitForLast() {
        AsyncOperation op = mTasks.peekLast();
        while(op != null) {
            op.waitForCompletion();
            AsyncOperation last_op = mTasks.peekLast();
            if(last_op == op) break;
            op = last_op;
        }
    }

    private LinkedBlockingDeque<AsyncOperation> mTasks
            = new LinkedBlockingDeque<AsyncOperation>();
}
