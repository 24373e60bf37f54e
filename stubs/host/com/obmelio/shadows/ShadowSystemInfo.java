/*
 * The clock is the cpufreq maximum (kHz); failing that, the first "cpu MHz" of /proc/cpuinfo times
 * 1000; failing both, 0.
 */
package com.obmelio.shadows;

import com.obmelio.SystemInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stands in for the engine's CPU figures: this machine's core count and clock (kHz). */
@Implements(SystemInfo.class)
public class ShadowSystemInfo {

    @Implementation
    protected static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Implementation
    protected static int getCpuClock() {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(
                    Paths.get("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))).trim());
        } catch (IOException | NumberFormatException e) {
            try {
                Matcher m = Pattern.compile("cpu MHz\\s*:\\s*([0-9.]+)")
                        .matcher(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))));
                return m.find() ? (int) (Double.parseDouble(m.group(1)) * 1000) : 0;
            } catch (IOException e2) {
                return 0;
            }
        }
    }
}
