/*
 * Drives the purchase screen as a user reaches it under Robolectric. A click on the purchase entry
 * in settings gives the intent that opens the screen. The screen's texts and bottom bar are
 * checked. Its first button must start the store's page for a result, and a cancelled return must
 * leave the app locked with the screen still open.
 */
package com.obmelio.ru.musicplayer.unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obmelio.SystemInfo;
import com.obmelio.UnlockerService;
import com.obmelio.ru.musicplayer.R;
import com.obmelio.ru.musicplayer.preference.SettingFragment;
import com.obmelio.ru.musicplayer.preference.SettingsActivity;
import com.obmelio.ru.musicplayer.preference.SettingsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The purchase screen lists the paid functions and links to the unlocker app in the store. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    @Test
    public void listsThePaidFunctionsAndStaysLockedAfterTheStore() {
        // opened from the settings screen, as the purchase entry opens it
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click goes through the settings tests' own helpers, so the screen is opened with the
        // intent that settings sends rather than one built here.
        SettingsActivityTest.click((SettingFragment) SettingsActivityTest.top(settings),
                R.string.key_setting_purchase_unlocker);
        Intent open = shadowOf(settings).getNextStartedActivity();
        // Building from the captured intent hands the screen whatever extras settings put on it.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, open).setup().get();
        String cpu = ((TextView) activity.findViewById(R.id.textViewFunctionDesc3)).getText().toString();
        // The core count is read from SystemInfo at run time, so on an eight-core host the text
        // must contain "8 cores". The assertion message is the whole text, which shows what was
        // there instead.
        assertTrue(cpu, cpu.contains(SystemInfo.getCpuCount() + " cores"));
        assertEquals(activity.getString(R.string.ONKStringPurchaseFunctionUpsamplingTitle),
                ((TextView) activity.findViewById(R.id.textViewFunctionTitle2)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBottom).getVisibility());

        // Robolectric records the activity this button starts instead of opening it, and the next
        // line reads that record.
        activity.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        // The request code must be the screen's constant, since the result sent back below is
        // matched to it.
        assertEquals(PurchaseActivity.REQUEST_CODE_GOOGLE_PLAY_UN_LOCKER, store.requestCode);
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        // The view intent must point at the store's details page for the unlocker package.
        assertEquals("market://details?id=com.obmelio.jp.hfplayer_unlocker", store.intent.getDataString());

        // back from the store without the unlocker installed: nothing is unlocked
        shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        // A cancelled store visit installs nothing, so the service must still report locked and
        // the screen must not finish.
        assertFalse(UnlockerService.isUnlocked());
        assertFalse(activity.isFinishing());
    }
}
