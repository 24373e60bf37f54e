package com.obmelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.obmelio.HDLibrary;
import com.obmelio.MusicPlayer;
import com.obmelio.ObmelioLibrary;
import com.obmelio.ScanService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The part of the device that the host plays under Robolectric, shared by the tests and the host
 * runner: audio files on the external storage, the storage permissions a user grants, the
 * process that runs a service of the app (HostContextImpl runs them), and running the main
 * looper until a condition holds.
 */
public final class HostDevice {
    /** WAV files written here are 8 kHz, 16 bit, mono. */
    public static final int WAV_RATE = 8000;

    private HostDevice() {
    }

    /** The Music folder, on the external storage as on a device. */
    public static File musicDir() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    /** Writes a silent WAV file of the given length at a path below the Music folder. */
    public static File putWav(String relativePath, int seconds) throws IOException {
        File file = new File(musicDir(), relativePath);
        file.getParentFile().mkdirs();
        int data = seconds * WAV_RATE * 2;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(WAV_RATE).putInt(WAV_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            out.write(h.array());
            out.write(new byte[data]);
        }
        return file;
    }

    /** Copies a folder of the machine (the host run's music) into the Music folder. */
    public static void putFolder(File from) throws IOException {
        Path base = from.toPath();
        try (java.util.stream.Stream<Path> paths = Files.walk(base)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = musicDir().toPath().resolve(base.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
    }

    /** Wi-Fi connected or not (Robolectric's device has only mobile data). */
    public static void setWifi(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The user has granted the storage permissions that the app asks for. */
    public static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Runs a step of a service of the app in the process the manifest names for it. A service of
     * another process (ScanService in ":remote") runs with that process's own core library, set up
     * as the app does there: ScanService.checkRemoteService, then ObmelioLibrary.initialize with
     * the database only.
     */
    static void inProcess(String processName, Runnable step) {
        Application app = RuntimeEnvironment.getApplication();
        if (processName == null || processName.equals(app.getPackageName())) {
            step.run();
            return;
        }
        Object[] saved = {ObmelioLibrary.isInitialize(), ObmelioLibrary.getContext(),
                HDLibrary.getSharedLibrary(), MusicPlayer.getSharedPlayer()};
        try {
            setProcess(app, processName);
            ScanService.checkRemoteService(app, app.getPackageName());
            ReflectionHelpers.<AtomicBoolean>getStaticField(ObmelioLibrary.class, "mIsInitialized").set(false);
            ObmelioLibrary.initialize(app, ObmelioLibrary.kInitializeDataBase, null);
            step.run();
        } finally {
            ReflectionHelpers.<AtomicBoolean>getStaticField(ObmelioLibrary.class, "mIsInitialized")
                    .set((Boolean) saved[0]);
            ReflectionHelpers.setStaticField(ObmelioLibrary.class, "mContext", saved[1]);
            ReflectionHelpers.setStaticField(HDLibrary.class, "mLib", saved[2]);
            ReflectionHelpers.setStaticField(MusicPlayer.class, "mLib", saved[3]);
            setProcess(app, app.getPackageName());
            ScanService.checkRemoteService(app, app.getPackageName());
        }
    }

    /**
     * Lets the main looper run, and the engine's threads work, until the condition holds or about
     * timeoutMs of real time has passed. The clock moves 1 ms per task, so that an animation
     * posting itself again ends, and 50 ms per round, so that delayed tasks come due.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + timeoutMs; ; ) {
            for (int i = 0; i < 5000 && !looper.isIdle(); i++) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void setProcess(Application app, String processName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                processName, Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
