package obmelio.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each test starts the app in a new process, as a device would: Robolectric keeps the classes
 * (and so their statics) from one test to the next, so before the Application of a test is
 * created, the statics that a process start sets up are put back to their first values (the core
 * library, the process's singletons that keep a Context, the Application's start state).
 * Registered in META-INF/services for Robolectric; kept out of com.obmelio, whose classes
 * Robolectric instruments, as it is made before the sandbox can run instrumented code.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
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
        clear(loader, "com.obmelio.ru.musicplayer.dap.library.edit.TabPageEditorManageData", "sInstance");
        Class<?> app = load(loader, "com.obmelio.ru.musicplayer.app.MusicPlayerApplication");
        ReflectionHelpers.<AtomicInteger>getStaticField(app, "mHDLibraryInitializeResult").set(0);
        ReflectionHelpers.<AtomicInteger>getStaticField(app, "mHDLibraryInitializeExecution").set(0);
        ReflectionHelpers.<AtomicBoolean>getStaticField(app, "mIsNeedFeaturedEQDirCopy").set(false);
    }

    private static Class<?> load(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(ClassLoader loader, String className, String field) {
        ReflectionHelpers.setStaticField(load(loader, className), field, null);
    }
}
