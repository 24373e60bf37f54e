package obmelio.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * Each test starts the app in a new process, as a device would: Robolectric keeps the classes
 * (and so their statics) from one test to the next, so before the Application of a test is
 * created, the statics that a process start sets up are put back to their first values (the core
 * library, the process's singletons that keep a Context, the Application's start state, caches and
 * screen states), and the device's storage is mounted with its media store.
 * Registered in META-INF/services for Robolectric; kept out of com.obmelio, whose classes
 * Robolectric instruments, as it is made before the sandbox can run instrumented code.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    /**
     * The device's external storage: one path for the whole run, as on a device (the app keeps it
     * in statics, e.g. SettingManager's default music folder), found empty by each test.
     */
    private static Path sExternalStorage;

    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The last test's process dies with its threads: its AsyncTasks are let finish, and what
        // they posted to the main thread is dropped.
        ThreadPoolExecutor tasks = ReflectionHelpers.getStaticField(load(loader, "android.os.AsyncTask"), "THREAD_POOL_EXECUTOR");
        for (long end = System.nanoTime() + 5_000_000_000L; tasks.getActiveCount() > 0 && System.nanoTime() < end; ) {
            LockSupport.parkNanos(1_000_000);
        }
        // Its timers (a screen's java.util.Timer posts to the main looper) end, as Timer.cancel
        // ends them.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread") || t.getContextClassLoader() != loader) continue;
            Object queue = ReflectionHelpers.getField(t, "queue");
            synchronized (queue) {
                ReflectionHelpers.setField(t, "newTasksMayBeScheduled", false);
                ReflectionHelpers.callInstanceMethod(queue, "clear");
                queue.notify();
            }
        }
        ReflectionHelpers.callStaticMethod(load(loader, "org.robolectric.shadows.ShadowPausedLooper"), "resetLoopers");
        try {
            if (sExternalStorage == null) {
                sExternalStorage = Files.createDirectory(Files.createTempDirectory("device").resolve("sdcard"));
            }
            File[] left = sExternalStorage.toFile().listFiles();
            for (File f : left == null ? new File[0] : left) delete(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Class<?> environment = load(loader, "org.robolectric.shadows.ShadowEnvironment");
        ReflectionHelpers.callStaticMethod(environment, "setExternalStorageDirectory",
                ReflectionHelpers.ClassParameter.from(Path.class, sExternalStorage));
        // ... and it is mounted.
        ReflectionHelpers.callStaticMethod(environment, "setExternalStorageState",
                ReflectionHelpers.ClassParameter.from(File.class, sExternalStorage.toFile()),
                ReflectionHelpers.ClassParameter.from(String.class, "mounted"));
        ReflectionHelpers.callStaticMethod(environment, "setExternalStorageState",
                ReflectionHelpers.ClassParameter.from(String.class, "mounted"));
        // The device's media store, which scans that storage, in place of Robolectric's own.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
        ReflectionHelpers.callStaticMethod(load(loader, "com.obmelio.host.HostMediaStore"), "install");
        // The services of the last test's process are gone too (Robolectric calls no resetter of
        // a shadow of ours).
        ReflectionHelpers.callStaticMethod(load(loader, "com.obmelio.host.HostContextImpl"), "reset");
        ReflectionHelpers.<AtomicBoolean>getStaticField(load(loader, "com.obmelio.ObmelioLibrary"), "mIsInitialized").set(false);
        clear(loader, "com.obmelio.ObmelioLibrary", "mContext");
        clear(loader, "com.obmelio.HDLibrary", "mLib");
        clear(loader, "com.obmelio.MusicPlayer", "mLib");
        clear(loader, "com.obmelio.UnlockerService", "mContext");
        ReflectionHelpers.setStaticField(load(loader, "com.obmelio.UnlockerService"), "mIsUnlocked", false);
        ReflectionHelpers.<AtomicBoolean>getStaticField(load(loader, "com.obmelio.ScanService"), "mIsRemoteService").set(false);
        clear(loader, "com.obmelio.ru.musicplayer.app.SettingManager", "m_class");
        clear(loader, "com.obmelio.ru.musicplayer.app.FontManager", "m_context");
        clear(loader, "com.obmelio.ru.musicplayer.equalizer.EQSettingManager", "m_this");
        clear(loader, "com.obmelio.ru.musicplayer.equalizer.PlistManager", "instance");
        clear(loader, "com.obmelio.ru.musicplayer.equalizer.EQTouchControl", "m_control");
        clear(loader, "com.obmelio.ru.musicplayer.equalizer.AsyncDownloader", "mInstance");
        clear(loader, "com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData", "sInstance");
        clear(loader, "com.obmelio.ru.musicplayer.ads.consent.AppConsentInformation", "instance");
        clear(loader, "com.google.ads.consent.ConsentInformation", "sInstance");
        clear(loader, "com.google.firebase.analytics.FirebaseAnalytics", "sInstance");
        ReflectionHelpers.setStaticField(load(loader, "com.obmelio.ru.musicplayer.ads.consent.ConsentFragment"), "isFinishConsentInfoUpdate", false);
        ReflectionHelpers.setStaticField(load(loader, "com.obmelio.ru.musicplayer.ads.consent.ConsentFragmentCompat"), "isFinishConsentInfoUpdate", false);
        resetStatics(load(loader, "com.obmelio.UsbHost"));
        ReflectionHelpers.setStaticField(load(loader, "com.obmelio.ru.musicplayer.content.MediaButtonReceiver"), "mLastClickTime", 0L);
        Class<?> common = load(loader, "com.obmelio.ru.musicplayer.util.PlayerCommon");
        ReflectionHelpers.setStaticField(common, "sTagParsedMediaItemCache",
                ReflectionHelpers.callConstructor(load(loader, common.getName() + "$TagParsedMediaItemCache")));
        String player = "com.obmelio.ru.musicplayer.player.hfplayer.PlayerArtWorkHfPlayerActivity";
        ReflectionHelpers.setStaticField(load(loader, player), "ARTWORK_PLAYER_FRAGMENT_STATE",
                constant(loader, player + "$ArtWorkPlayerFragmentState", "UNDEFINED"));
        ReflectionHelpers.setStaticField(load(loader, player), "PLAYER_FRAGMENT_STATE",
                constant(loader, player + "$PlayerFragmentState", "STATE_UNDEFINED"));
        Class<?> app = load(loader, "com.obmelio.ru.musicplayer.app.MusicPlayerApplication");
        ReflectionHelpers.<AtomicInteger>getStaticField(app, "mHDLibraryInitializeResult").set(0);
        ReflectionHelpers.<AtomicInteger>getStaticField(app, "mHDLibraryInitializeExecution").set(0);
        ReflectionHelpers.<AtomicBoolean>getStaticField(app, "mIsNeedFeaturedEQDirCopy").set(false);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) delete(c);
        f.delete();
    }

    private static Class<?> load(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object constant(ClassLoader loader, String enumName, String name) {
        return Enum.valueOf((Class) load(loader, enumName), name);
    }

    /** Puts every static field of the class that is not final back to its default value. */
    private static void resetStatics(Class<?> type) {
        for (java.lang.reflect.Field f : type.getDeclaredFields()) {
            int m = f.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
            Class<?> t = f.getType();
            ReflectionHelpers.setStaticField(type, f.getName(), t == boolean.class ? (Object) false
                    : t == int.class ? (Object) 0 : null);
        }
    }

    private static void clear(ClassLoader loader, String className, String field) {
        ReflectionHelpers.setStaticField(load(loader, className), field, null);
    }
}
