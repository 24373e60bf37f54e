/*
 * Tests what happens when a USB DAC is attached and permission is granted. The tests drive the app
 * only through system broadcasts and the shadow UsbManager, then check which activity the app
 * starts and what that screen shows. A device from another vendor leads to the unlocker offer. The
 * maker's vendor number leads to the unlock information screen. Once its "don't show again" box is
 * checked, a later attach of the same device goes straight to the USB information screen, so that
 * setting carries across attaches.
 */
package com.obmelio.ru.musicplayer.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmelio.UsbHost;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.app.SettingManager;
import com.obmelio.ru.musicplayer.unlock.UnlockInfoActivity;
import com.obmelio.ru.musicplayer.usbinfo.dap.UsbInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A USB DAC is attached, the user grants the permission, and the app shows what it can do. */
@RunWith(RobolectricTestRunner.class)
public class UsbDeviceObserverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A DAC with one audio control interface, as the system reports it. */
    private static UsbDevice dac(int vendor, int product, String name) {
        // The interface uses class 1 and subclass 1, which the USB standard defines as Audio and
        // Audio Control; the interface id, alternate setting and protocol are all zero.
        UsbInterface audio = new UsbInterface(0, 0, "Audio Control", 1, 1, 0);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {audio});
        // The device path ends with the product number, so product 7 gives "/dev/bus/usb/001/007"
        // and product 1 gives "/dev/bus/usb/001/001".
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + product, vendor, product, 0, 0, 0,
                "maker", name, "1.0", new UsbConfiguration[] {config}, "1", true, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * Plugs the DAC in and grants the permission that the app asks for: the player service's
     * receiver has the answer; returns the screen started.
     */
    private Intent attachAndGrant(UsbDevice device) {
        // The device is registered without permission (false), so the app has to request it before
        // acting.
        shadowOf((UsbManager) mApp.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Idling the main looper delivers the attach broadcast before the simulated permission
        // answer arrives.
        ShadowLooper.idleMainLooper();
        // This stands for the system's reply to the permission request, with the grant flag set to
        // true.
        mApp.sendBroadcast(new Intent(UsbHost.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        // Returns whatever activity the app started in response, or null if it started none.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void eachDacOpensItsUnlockInformationAndTheChoiceHolds() {
        // another maker's DAC: the unlocker app is offered
        UsbDevice other = dac(0x0abc, 7, "Other DAC");
        Intent offer = attachAndGrant(other);
        assertEquals(UnlockInfoActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(UnlockInfoActivity.SHOW_OTHER_FRAGMENT, offer.getIntExtra(UnlockInfoActivity.KEY_UNLOCK_INFO_ACTIVITY, 0));
        UnlockInfoActivity otherInfo = Robolectric.buildActivity(UnlockInfoActivity.class, offer).setup().get();
        ShadowLooper.idleMainLooper();
        // button2 on the other-vendor screen opens the unlocker's store page.
        otherInfo.findViewById(R.id.button2).performClick();
        assertEquals("market://details?id=com.obmelio.jp.hfplayer_unlocker",
                shadowOf(otherInfo).getNextStartedActivity().getDataString());
        // The first device is detached before the next one is attached.
        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        ShadowLooper.idleMainLooper();

        // the maker's DAC: its unlocked functions, until the user says not to show them again
        UsbDevice device = dac(4660, 1, "Obmelio USB DAC");
        Intent info = attachAndGrant(device);
        assertEquals(UnlockInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(UnlockInfoActivity.SHOW_OBMELIO_FRAGMENT, info.getIntExtra(UnlockInfoActivity.KEY_UNLOCK_INFO_ACTIVITY, 0));

        ActivityController<UnlockInfoActivity> unlock = Robolectric.buildActivity(UnlockInfoActivity.class, info).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("Obmelio USB DAC",
                ((TextView) unlock.get().findViewById(R.id.textViewDeviceName)).getText().toString());
        ((CheckBox) unlock.get().findViewById(R.id.checkBox1)).setChecked(true);
        // The checkbox choice is read back only after pause and stop, which shows that it is saved
        // as the screen leaves the foreground.
        unlock.pause().stop();
        assertTrue(SettingManager.getSharedManager().getPurchaseActivityDontShowNext());

        // plugged in again: straight to the device's information
        mApp.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        // With "don't show again" saved, the same device now opens UsbInfoActivity instead of the
        // unlock screen.
        Intent usbInfo = attachAndGrant(device);
        assertEquals(UsbInfoActivity.class.getName(), usbInfo.getComponent().getClassName());
        UsbInfoActivity activity = Robolectric.buildActivity(UsbInfoActivity.class, usbInfo).setup().get();
        ShadowLooper.idleMainLooper();
        // The name field starts with a tab character.
        assertEquals("\tObmelio USB DAC",
                ((TextView) activity.findViewById(R.id.Usb_Information_TextView_Name)).getText().toString());
        String rates = ((TextView) activity.findViewById(R.id.Usb_Information_TextView_Info)).getText().toString();
        // The full rates text is passed as the failure message, so a failing run shows what was
        // listed.
        assertTrue(rates, rates.contains("192"));
    }
}
