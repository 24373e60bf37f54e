/*
 * Starts the InfoLog service with a few recommendation settings saved, covering a group, a
 * ranking, a string setting and a flag. It then waits for the service to stop itself once its
 * background pass over those settings ends.
 */
package com.garteto.obmelio.recommend.navigation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obmelio.host.HostContextImpl;
import com.obmelio.host.HostDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoLogTest {

    @Test
    public void logsTheRecommendationSettingsAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These values give the service's pass both checked keys and a string to read.
        app.getSharedPreferences("recommend_settings", 0).edit()
                .putBoolean("Single", true).putBoolean("Single_Pop", true)
                .putString("send_country", "JP").putBoolean("reload", true).commit();

        app.startService(new Intent(app, InfoLog.class));

        // Every category and setting is read on the service's thread, which then stops it.
        assertTrue(HostDevice.runUntil(() -> HostContextImpl.runningService(InfoLog.class) != null
                && shadowOf(HostContextImpl.runningService(InfoLog.class)).isStoppedBySelf(), 3000));
        // Stops the service and drains the main looper, so its shutdown callbacks run before the
        // test ends.
        app.stopService(new Intent(app, InfoLog.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
