package com.obmelio.shadows;

import com.obmelio.MediaItemList;
import com.obmelio.shadows.ShadowMediaItem.Item;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the native side of {@link MediaItemList}: the entries in list order, and for a
 * queue the current entry and the play order (the list order, or a shuffled copy).
 */
@Implements(MediaItemList.class)
public class ShadowMediaItemList {

    /** One place in a list; the same item may sit in several places. */
    static final class Entry {
        final Item mItem;

        Entry(Item item) {
            mItem = item;
        }
    }

    /** The list itself. */
    public static final class Items {
        final List<Entry> mEntries = new ArrayList<>();
        List<Entry> mOrder;
        Entry mCurrent;
        /** Set once the list is changed after it was made: a queue the user has edited. */
        boolean mEditing;
        final ReentrantLock mLock = new ReentrantLock();

        public Items() {
        }

        public Items(List<Item> items) {
            for (Item item : items) mEntries.add(new Entry(item));
        }

        public synchronized List<Item> items() {
            List<Item> items = new ArrayList<>();
            for (Entry e : mEntries) items.add(e.mItem);
            return items;
        }

        synchronized List<Entry> playOrder() {
            return mOrder != null ? mOrder : mEntries;
        }

        public synchronized int length() {
            return mEntries.size();
        }

        public synchronized Item get(int index) {
            return index >= 0 && index < mEntries.size() ? mEntries.get(index).mItem : null;
        }

        public synchronized void add(Item item) {
            Entry e = new Entry(item);
            mEntries.add(e);
            if (mOrder != null) mOrder.add(e);
            mEditing = true;
        }

        synchronized void insertNext(List<Item> items) {
            int at = mCurrent == null ? mEntries.size() : mEntries.indexOf(mCurrent) + 1;
            int orderAt = mOrder == null ? 0 : (mCurrent == null ? mOrder.size() : mOrder.indexOf(mCurrent) + 1);
            for (Item item : items) {
                Entry e = new Entry(item);
                mEntries.add(at++, e);
                if (mOrder != null) mOrder.add(orderAt++, e);
            }
            mEditing = true;
        }

        synchronized void erase(int index) {
            if (index < 0 || index >= mEntries.size()) return;
            Entry e = mEntries.get(index);
            if (e == mCurrent) {
                int next = playOrder().indexOf(e) + 1;
                mCurrent = next < playOrder().size() ? playOrder().get(next) : null;
            }
            mEntries.remove(index);
            if (mOrder != null) mOrder.remove(e);
            mEditing = true;
        }

        synchronized void move(int from, int to) {
            if (from < 0 || from >= mEntries.size() || to < 0 || to >= mEntries.size()) return;
            mEntries.add(to, mEntries.remove(from));
            mEditing = true;
        }

        public synchronized int current() {
            return mEntries.indexOf(mCurrent);
        }

        public synchronized void setCurrent(int index) {
            mCurrent = index >= 0 && index < mEntries.size() ? mEntries.get(index) : null;
        }

        public synchronized int currentPlayOrder() {
            return playOrder().indexOf(mCurrent);
        }

        /** Index of the entry after (step 1) or before (step -1) the current one in play order. */
        public synchronized int step(int step, boolean wrap) {
            List<Entry> order = playOrder();
            if (order.isEmpty()) return -1;
            int at = order.indexOf(mCurrent) + step;
            if (at < 0 || at >= order.size()) {
                if (!wrap) return -1;
                at = (at + order.size()) % order.size();
            }
            return mEntries.indexOf(order.get(at));
        }

        /** Shuffles the play order, the current entry first; off goes back to the list order. */
        public synchronized void shuffle(boolean on, Random random) {
            if (!on) {
                mOrder = null;
                return;
            }
            mOrder = new ArrayList<>(mEntries);
            Collections.shuffle(mOrder, random);
            if (mCurrent != null) {
                mOrder.remove(mCurrent);
                mOrder.add(0, mCurrent);
            }
        }
    }

    public static Items items(MediaItemList list) {
        return list == null ? null : Handles.get(list.mNativeContext);
    }

    /** A new Java list on a new handle to these items. */
    public static MediaItemList wrap(Items items) {
        return new MediaItemList(Handles.put(items));
    }

    @Implementation
    protected long jniNew() {
        return Handles.put(new Items());
    }

    @Implementation
    protected void jniDispose(long context) {
        Handles.drop(context);
    }

    @Implementation
    protected int jniGetLength(long context) {
        Items items = Handles.get(context);
        return items == null ? 0 : items.length();
    }

    @Implementation
    protected long jniGet(long context, int index) {
        Items items = Handles.get(context);
        return items == null ? 0 : Handles.put(items.get(index));
    }

    @Implementation
    protected void jniAddItem(long context, long item) {
        Items items = Handles.get(context);
        Item it = Handles.get(item);
        if (items != null && it != null) items.add(it);
    }

    @Implementation
    protected void jniAddItemList(long context, long list) {
        Items items = Handles.get(context);
        Items other = Handles.get(list);
        if (items != null && other != null) {
            for (Item it : other.items()) items.add(it);
        }
    }

    @Implementation
    protected void jniInsertItemToNext(long context, long item) {
        Items items = Handles.get(context);
        Item it = Handles.get(item);
        if (items != null && it != null) items.insertNext(Collections.singletonList(it));
    }

    @Implementation
    protected void jniInsertItemListToNext(long context, long list) {
        Items items = Handles.get(context);
        Items other = Handles.get(list);
        if (items != null && other != null) items.insertNext(other.items());
    }

    @Implementation
    protected void jniEraseItemAt(long context, int index) {
        Items items = Handles.get(context);
        if (items != null) items.erase(index);
    }

    @Implementation
    protected void jniMoveItem(long context, int from, int to) {
        Items items = Handles.get(context);
        if (items != null) items.move(from, to);
    }

    @Implementation
    protected boolean jniIsEditing(long context) {
        Items items = Handles.get(context);
        return items != null && items.mEditing;
    }

    @Implementation
    protected int jniGetCurrentTrack(long context) {
        Items items = Handles.get(context);
        return items == null ? -1 : items.current();
    }

    @Implementation
    protected int jniGetCurrentPlayOrder(long context) {
        Items items = Handles.get(context);
        return items == null ? -1 : items.currentPlayOrder();
    }

    @Implementation
    protected int jniGetNextTrack(long context, boolean repeat) {
        Items items = Handles.get(context);
        return items == null ? -1 : items.step(1, repeat);
    }

    @Implementation
    protected int jniGetPrevTrack(long context) {
        Items items = Handles.get(context);
        return items == null ? -1 : items.step(-1, false);
    }

    @Implementation
    protected void jniRdLock(long context) {
        Items items = Handles.get(context);
        if (items != null) items.mLock.lock();
    }

    @Implementation
    protected void jniWrLock(long context) {
        jniRdLock(context);
    }

    @Implementation
    protected void jniUnlock(long context) {
        Items items = Handles.get(context);
        if (items != null && items.mLock.isHeldByCurrentThread()) items.mLock.unlock();
    }
}
