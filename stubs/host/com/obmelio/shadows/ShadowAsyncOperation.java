package com.obmelio.shadows;

import com.obmelio.AsyncOperation;
import com.obmelio.shadows.ShadowMediaItemList.Items;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Stands in for the native side of {@link AsyncOperation}: state Doing, Canceled on cancel,
 * Finished or FinishedByCancellation on finish; a result list; wait blocks until finished. The
 * engine's work runs on its own worker thread and finishes the operation after the callback.
 */
@Implements(AsyncOperation.class)
public class ShadowAsyncOperation {

    /** The operation itself. */
    public static final class Op {
        volatile int mState = AsyncOperation.Doing;
        volatile Items mValue;
        final CountDownLatch mDone = new CountDownLatch(1);

        public boolean isCanceled() {
            return mState == AsyncOperation.Canceled;
        }

        public void setValue(Items value) {
            mValue = value;
        }

        synchronized void cancel() {
            if (mState == AsyncOperation.Doing) mState = AsyncOperation.Canceled;
        }

        synchronized void finish() {
            if (mDone.getCount() == 0) return;
            mState = mState == AsyncOperation.Canceled ? AsyncOperation.FinishedByCancellation : AsyncOperation.Finished;
            mDone.countDown();
        }
    }

    /** Work run by the engine for an operation. */
    public interface Work {
        void run(Op op, AsyncOperation operation);
    }

    /** Starts work on the worker and returns its operation; the operation finishes after it. */
    public static AsyncOperation start(Executor worker, final Work work) {
        final AsyncOperation operation = new AsyncOperation();
        final Op op = Handles.get(operation.mNativeContext);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run(op, operation);
                } finally {
                    op.finish();
                }
            }
        });
        return operation;
    }

    @Implementation
    protected long jniNew() {
        return Handles.put(new Op());
    }

    @Implementation
    protected void jniCancel(long context) {
        Op op = Handles.get(context);
        if (op != null) op.cancel();
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected void jniFinish(long context) {
        Op op = Handles.get(context);
        if (op != null) op.finish();
    }

    @Implementation
    protected int jniGetState(long context) {
        Op op = Handles.get(context);
        return op == null ? AsyncOperation.Finished : op.mState;
    }

    @Implementation
    protected long jniGetValue(long context) {
        Op op = Handles.get(context);
        return op == null ? 0 : Handles.put(op.mValue);
    }

    @Implementation
    protected int jniWait(long context) {
        Op op = Handles.get(context);
        if (op == null) return AsyncOperation.Finished;
        try {
            op.mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return op.mState;
    }
}
