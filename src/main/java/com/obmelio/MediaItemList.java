package com.obmelio;

/**
 * A list of {@link MediaItem}s held by the native side: a query result or the player's queue.
 * A queue also keeps the current track and its play order; rdLock/wrLock guard it against the
 * player thread.
 */
public class MediaItemList {
    static {
        System.loadLibrary("ObmelioLibrary");
    }

    public MediaItemList() {
        mNativeContext = jniNew();
    }

    /**
     * Takes over an existing native handle.
     */
    public MediaItemList(long context) {
        mNativeContext = context;
    }

    public void dispose() {
        if (mNativeContext != 0) {
            jniDispose(mNativeContext);
            mNativeContext = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    public int getLength() {
        return jniGetLength(mNativeContext);
    }

    /**
     * Returns null for an index out of the list.
     */
    public MediaItem get(int index) {
        long item = jniGet(mNativeContext, index);
        if (item == 0) return null;
        return new MediaItem(item);
    }

    public void add(MediaItem item) {
        if (item == null) return;
        jniAddItem(mNativeContext, item.mNativeContext);
    }

    public void add(MediaItemList list) {
        if (list == null) return;
        jniAddItemList(mNativeContext, list.mNativeContext);
    }

    public void addItem(MediaItem item) {
        add(item);
    }

    public void addItemList(MediaItemList list) {
        add(list);
    }

    public void insertItemToNext(MediaItem item) {
        if (item == null) return;
        jniInsertItemToNext(mNativeContext, item.mNativeContext);
    }

    public void insertItemListToNext(MediaItemList list) {
        if (list == null) return;
        jniInsertItemListToNext(mNativeContext, list.mNativeContext);
    }

    public void eraseItemAt(int index) {
        jniEraseItemAt(mNativeContext, index);
    }

    public void moveItem(int from, int to) {
        jniMoveItem(mNativeContext, from, to);
    }

    /**
     * Index of the current track in the list, -1 when there is none.
     */
    public int getCurrentTrack() {
        return jniGetCurrentTrack(mNativeContext);
    }

    /**
     * Position of the current track in the play order (which differs from the index under
     * shuffle).
     */
    public int getCurrentPlayOrder() {
        return jniGetCurrentPlayOrder(mNativeContext);
    }

    /**
     * Index of the track played after the current one, -1 when there is none.
     */
    public int getNextTrack(boolean repeat) {
        return jniGetNextTrack(mNativeContext, repeat);
    }

    /**
     * Index of the track played before the current one, -1 when there is none.
     */
    public int getPrevTrack() {
        return jniGetPrevTrack(mNativeContext);
    }

    public boolean isEditing() {
        return jniIsEditing(mNativeContext);
    }

    public void rdLock() {
        jniRdLock(mNativeContext);
    }

    public void wrLock() {
        jniWrLock(mNativeContext);
    }

    public void unlock() {
        jniUnlock(mNativeContext);
    }

    private native long jniNew();
    private native void jniDispose(long context);
    private native int jniGetLength(long context);
    private native long jniGet(long context, int index);
    private native void jniAddItem(long context, long item);
    private native void jniAddItemList(long context, long list);
    private native void jniInsertItemToNext(long context, long item);
    private native void jniInsertItemListToNext(long context, long list);
    private native void jniEraseItemAt(long context, int index);
    private native void jniMoveItem(long context, int from, int to);
    private native int jniGetCurrentTrack(long context);
    private native int jniGetCurrentPlayOrder(long context);
    private native int jniGetNextTrack(long context, boolean repeat);
    private native int jniGetPrevTrack(long context);
    private native boolean jniIsEditing(long context);
    private native void jniRdLock(long context);
    private native void jniWrLock(long context);
    private native void jniUnlock(long context);
    public long mNativeContext = 0L;
}
