/*
 * Tests PurchaseList's layout of rows against the answers that DownloaderServiceV3 gets from the
 * store service, along with the auth answer for wrong and right credentials. answer() runs a
 * service task and waits until one of its callbacks stores a result, and each test then casts that
 * result to the response type it expects. The row counts and positions traced here are the same
 * ones DownloaderActivityTest waits for in the activity.
 */
package com.obmelio.ru.musicplayer.downloader.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obmelio.DownloaderService;
import com.obmelio.DownloaderServiceV3;
import com.obmelio.host.DownloadStoreService;
import com.obmelio.host.HostDevice;
import com.obmelio.jp.library.onkdownloader.TrackData;
import com.obmelio.jp.library.onkdownloader.v3.AuthResponse;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderConstants;
import com.obmelio.jp.library.onkdownloader.v3.DownloaderServiceTask;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderInfoResponse;
import com.obmelio.jp.library.onkdownloader.v3.GetOrderListResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The order list as the purchase list lays it out: orders, an open order's header, albums and tracks. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListTest {
    private DownloaderServiceV3 mService;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadStoreService.register().reset();
        mService = (DownloaderServiceV3) DownloaderService.getService();
    }

    @Test
    public void anOpenOrderListsItsHeaderAlbumsAndTracksAndStaysOpenOnARefresh() throws Exception {
        PurchaseList list = new PurchaseList();
        list.setOrderList((GetOrderListResponse) answer(mService.getOrderList("hanako", "piano-1234", "")));
        // Two order rows, 100201 and 100202, with nothing opened yet.
        assertEquals(2, list.getCount());
        assertEquals(PurchaseList.ITEM_TYPE_ORDER, list.get(1).getItemType());

        GetOrderInfoResponse order = (GetOrderInfoResponse) answer(mService.getOrderInfo("100201", "hanako", "piano-1234"));
        // Opening 100201 puts four rows right after it, header, album and two tracks, and returns
        // that count.
        assertEquals(4, list.setOrderInfo(order));
        int[] types = {PurchaseList.ITEM_TYPE_ORDER, PurchaseList.ITEM_TYPE_HEADER, PurchaseList.ITEM_TYPE_GOODS,
                PurchaseList.ITEM_TYPE_TRACK, PurchaseList.ITEM_TYPE_TRACK, PurchaseList.ITEM_TYPE_ORDER};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], list.get(i).getItemType());
        TrackData lowWater = (TrackData) list.get(4).getData();
        assertEquals("Low Water", lowWater.getString(DownloaderConstants.TrackDataTrackTitle));
        // A track is found by its task id, and from that row the lookups reach back to its album
        // at 2 and its order header at 1.
        assertEquals(4, list.getPosition(lowWater.getTaskId()));
        assertEquals(2, list.getGoodsDataPosition(list.get(4)));
        assertEquals(1, list.getOrderHeaderPosition(list.get(4)));
        // An order row is found by the hash code of its order number; 100202 has moved from 1 to 5
        // because four rows were inserted ahead of it.
        assertEquals(5, list.getPosition("100202".hashCode()));

        list.setOrderList((GetOrderListResponse) answer(mService.getOrderList("hanako", "piano-1234", "")));
        // Loading the order list again keeps 100201 open together with its four rows, so the count
        // stays at 6.
        assertEquals(6, list.getCount());
        assertTrue(list.get(0).isOpened());
        // Closing the order removes the same four rows, which brings 100202 back to position 1.
        assertEquals(4, list.removeOrderInfo("100201"));
        assertEquals(1, list.getPosition("100202".hashCode()));
    }

    @Test
    public void wrongCredentialsAnswerTheAuthError() throws Exception {
        AuthResponse auth = (AuthResponse) answer(mService.auth("hanako", "wrong"));
        // The wrong password returns -10000 as the result code, while the right one returns the
        // account's user name.
        assertEquals(-10000, auth.getInt(DownloaderConstants.AuthResCode));
        assertEquals("Hanako Yamada", ((AuthResponse) answer(mService.auth("hanako", "piano-1234"))).getString(DownloaderConstants.AuthUserName));
    }

    /** Runs the task and gives its answer, delivered on the main looper. */
    private static Object answer(DownloaderServiceTask task) throws InterruptedException {
        AtomicReference<Object> answer = new AtomicReference<>();
        task.setCallback(new DownloaderServiceTask.IDownloaderServiceTaskListener() {
            @Override
            public void onConnectionError(int code, String reason) {
                // On a connection error the reason string is stored, and the callers' casts to a
                // response type then fail instead of going on.
                answer.set(reason);
            }

            @Override
            public void onResponseAuth(AuthResponse response) {
                answer.set(response);
            }

            @Override
            public void onResponseGetOrderList(GetOrderListResponse response) {
                answer.set(response);
            }

            @Override
            public void onResponseGetOrderInfo(GetOrderInfoResponse response) {
                answer.set(response);
            }

            @Override
            public void onTaskCanceled() {
            }
        });
        task.execute();
        // The wait is not asserted; after a timeout or a cancel, answer is still null and null is
        // returned.
        HostDevice.runUntil(() -> answer.get() != null, 5000);
        return answer.get();
    }
}
