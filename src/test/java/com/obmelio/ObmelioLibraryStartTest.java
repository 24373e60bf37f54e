/*
 * Runs ObmelioLibrary.initialize on the Robolectric application and checks what it sets up: an
 * HDLibraryMP shared library, a player with no device connected, and a locked unlocker whose
 * change state moves once the unlocker package is installed. A second test shadows Configuration
 * so the build claims to be the hardware one, and expects initialize to refuse the device and stay
 * uninitialized.
 */
package com.obmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.obmelio.configuration.Configuration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Start-up of the core library, and the device and licence gates it sets up. */
@RunWith(RobolectricTestRunner.class)
public class ObmelioLibraryStartTest {
    private Application mApp;

    /** The portable-player hardware build, which this build is not. */
    @Implements(Configuration.class)
    public static class DapBuild {
        @Implementation
        protected static int getProductType() {
            // Returning 1 is what makes initialize take the hardware-build path in the second
            // test.
            return 1;
        }
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void initializeSetsUpTheLibraryThePlayerAndALockedUnlocker() {
        ObmelioLibrary.initialize(mApp);
        assertTrue(ObmelioLibrary.isInitialize());
        assertTrue(HDLibrary.getSharedLibrary() instanceof HDLibraryMP);
        assertNotNull(MusicPlayer.getSharedPlayer());
        assertFalse(MusicPlayer.getSharedPlayer().isObmelioDeviceConnected());
        assertFalse(UnlockerService.isUnlocked());
        assertEquals(0, UnlockerService.getChangeLockedState());

        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = UnlockerService.UNLOCKER_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(unlocker);
        // Installing a package named UNLOCKER_PACKAGE moves the change state from 0 to 1.
        assertEquals(1, UnlockerService.getChangeLockedState());
    }

    @Test
    @Config(shadows = DapBuild.class)
    public void theHardwareBuildRefusesADeviceThatIsNoDap() {
        try {
            ObmelioLibrary.initialize(mApp);
            // Reached only if initialize returns normally, which the test treats as failure.
            fail();
        } catch (SecurityException e) {
            assertEquals("this application work only on DAP", e.getMessage());
        }
        // The refused initialize leaves the library marked as not initialized.
        assertFalse(ObmelioLibrary.isInitialize());
    }
}
