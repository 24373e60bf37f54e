/*
 * Round-trips an EQSettingData through the plist writer and reader field by field. It also checks
 * the three bundled presets and the flat fallback for a malformed file. The shared plist manager
 * comes from a bare Application, and both tests work under its files directory.
 */
package com.obmelio.ru.musicplayer.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Presets as property lists: written and read back, the bundled ones, a broken file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlistManagerTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final PlistManager mPlist = PlistManager.getSharedManager(mApp);

    @Test
    public void aSavedPresetReadsBackFieldByField() throws Throwable {
        EQSettingData data = new EQSettingData();
        data.eqId = "id-1";
        // Contains &, < and > so the test can check XML escaping on disk.
        data.presetName = "R&B <Live>";
        data.eqType = 0;
        data.points = Arrays.asList(Arrays.asList(31.25f, 3.5f), Arrays.asList(1000f, -2f), Arrays.asList(32000f, 0f));
        data.numPoints = 3;
        data.offsetGain = "0";
        data.author = "Ren";
        data.htmlEn = true;
        data.htmlJa = false;
        data.selected = false;
        data.displayNo = 7;
        File file = new File(mApp.getFilesDir(), "Preset_EQ/a.plist");
        mPlist.savePlist(file.getPath(), data);
        // The file must hold the escaped form, while the in-memory name stays unescaped after
        // saving.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("R&amp;B &lt;Live&gt;"));
        assertEquals("R&B <Live>", data.presetName);

        EQSettingData read = new EQSettingData();
        mPlist.loadPlist(file.getPath(), read);
        assertEquals("id-1", read.eqId);
        assertEquals("R&B <Live>", read.presetName);
        assertEquals(Integer.valueOf(0), read.eqType);
        assertEquals(data.points, read.points);
        assertEquals(Integer.valueOf(3), read.numPoints);
        assertEquals("0", read.offsetGain);
        assertEquals("Ren", read.author);
        assertEquals(Boolean.TRUE, read.htmlEn);
        assertEquals(Boolean.FALSE, read.htmlJa);
        // htmlDe was never set, so it must come back null rather than false.
        assertNull(read.htmlDe);
        assertEquals(Boolean.FALSE, read.selected);
        assertEquals(Integer.valueOf(7), read.displayNo);
    }

    @Test
    public void theBundledPresetsAreReadAndABrokenFileGivesTheFlatCurve() throws Exception {
        List<EQSetting> presets = mPlist.loadPresetEqSetting();
        // Three bundled presets, with Bass Boost first as EQSettingManagerTest counts on, starting
        // at +6 dB at 31.25 Hz.
        assertEquals(3, presets.size());
        assertEquals("Bass Boost", presets.get(0).getPresetName());
        assertEquals(Arrays.asList(31.25f, 6f), presets.get(0).getPoints().get(0));

        File broken = new File(mApp.getFilesDir(), "broken.plist");
        // Stops in the middle of the document, inside the points key, so the parse cannot
        // complete.
        Files.write(broken.toPath(), "<plist><dict><key>points".getBytes(StandardCharsets.UTF_8));
        EQSetting setting = new EQSetting(mApp, broken.getPath());
        // A failed load leaves a flat two-point curve: 0 dB at both ends of the 31.25 Hz to 32000
        // Hz range.
        assertEquals(Integer.valueOf(2), setting.getNumPoints());
        assertEquals(Arrays.asList(31.25f, 0f), setting.getPoints().get(0));
        assertEquals(Arrays.asList(32000f, 0f), setting.getPoints().get(1));
    }
}
