/*
 * Checks how the touch control maps preset points to screen positions on a fixed 300 by 200
 * rectangle, the sampled curve built from those positions, and the mapping back to frequency and
 * gain.
 */
package com.obmelio.ru.musicplayer.equalizer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.RectF;

import com.obmelio.ru.musicplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The curve maths: preset points become control points, and the curve runs through them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EQTouchControlTest {

    @Test
    public void theCurveRunsThroughThePointsAndMapsBackToTheirFrequenciesAndGains() {
        Application app = RuntimeEnvironment.getApplication();
        EQTouchControl touch = EQTouchControl.getSharedControl(app);
        touch.setControlPointImageDrwable(R.drawable.selector_control_point_image_drawable);
        // Left 20, top 10, right 320, bottom 210. That gives 300 px across for the ten octaves
        // from 31.25 Hz to 32000 Hz (32000 / 31.25 = 1024 = 2^10), and 200 px down for the 24 dB
        // from +12 to -12.
        RectF rect = new RectF(20, 10, 320, 210);
        touch.setup(rect);

        EQSettingData data = new EQSettingData();
        data.points = Arrays.asList(Arrays.asList(31.25f, 6f), Arrays.asList(250f, 2f),
                Arrays.asList(1000f, -3f), Arrays.asList(32000f, 0f));
        EQSetting setting = new EQSetting(app);
        setting.setEqSettingData(data);
        touch.setEQSetting(setting);

        // 31.25 Hz is the left edge, 250 Hz three tenths across; +12 dB the top, -12 dB the bottom.
        List<ControlPoint> points = touch.getTouchPointList();
        assertEquals(4, points.size());
        assertEquals(20f, points.get(0).getLocation().x, 0.01f);
        // +6 dB: 10 + (12 - 6) / 24 × 200 = 60.
        assertEquals(60f, points.get(0).getLocation().y, 0.01f);
        // 250 Hz is three octaves up: 20 + 0.3 × 300 = 110. +2 dB gives 10 + 10 / 24 × 200 =
        // 93.33.
        assertEquals(110f, points.get(1).getLocation().x, 0.01f);
        assertEquals(93.33f, points.get(1).getLocation().y, 0.01f);
        assertEquals(320f, points.get(3).getLocation().x, 0.01f);

        // Builds the sampled curve that getCurrentEqCurve returns next: one y value per pixel
        // column, so the index is x - 20.
        touch.getEQCurve();
        float[] y = touch.getCurrentEqCurve().getYData();
        assertEquals(300, y.length);
        // Only the first three points are checked this way: the last sits at x = 320, index 300,
        // one past the end. Instead y[299] is checked against its 0 dB height, 10 + 100 = 110.
        for (int i = 0; i < 3; i++) {
            assertEquals(points.get(i).getLocation().y, y[(int) (points.get(i).getLocation().x - 20)], 1f);
        }
        assertEquals(110f, y[299], 1f);

        List<List<Float>> back = setting.initWithControlPoints(points, rect).getPoints();
        for (int i = 0; i < 4; i++) {
            // Frequencies must come back within 0.1% of their value, a tolerance that grows with
            // frequency on the log scale.
            assertEquals(data.points.get(i).get(0), back.get(i).get(0), data.points.get(i).get(0) * 0.001f);
            assertEquals(data.points.get(i).get(1), back.get(i).get(1), 0.01f);
        }
    }
}
