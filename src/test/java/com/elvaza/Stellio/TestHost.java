package com.elvaza.Stellio;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.un4seen.bass.BASS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: starts the app, hands the services the intents the app starts them
 * with (Robolectric only records them), copies the shipped audio files, and resets the app's
 * static state between tests.
 */
public final class TestHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private TestHost() {
    }

    /** Clears what the app keeps in statics and its databases, as a fresh install would have. */
    public static void reset() {
        services.clear();
        BASS.BASS_Free(); // no channel of an earlier test plays on
        PlayingService.playlist = null;
        PlayingService.isPlaying = false;
        PlayingService.currentIndex = 0;
        PlayingService.shuffle = false;
        PlayingService.loop = false;
        PlayingService.isForeground = false;
        PlayingService.shuffleOrder.clear();
        PlayingService.remoteHelper = null;
        BackgroundTask.running = false;
        ActivityTask.running = false;
        MainActivity.running = false;
        PlaylistDatabase db = PlaylistDatabase.getInstance();
        db.database.delete("alltracks", null, null);
        MusicDatabase.getInstance();
        // A device has a native library folder (PlayingService loads BASS plugins from it).
        File lib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        lib.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
    }

    /** A folder on the device's storage holding copies of the shipped audio files named. */
    public static File musicFolder(String... names) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Music" + System.nanoTime());
        dir.mkdirs();
        for (String name : names) {
            try (InputStream in = TestHost.class.getResourceAsStream("/audio/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        SettingsFragment.getAppPreferences().edit().putString("scanfolder", dir.getAbsolutePath()).commit();
        return dir;
    }

    /** Starts the app as the launcher does and waits until its first work (e.g. the scan) is done. */
    public static MainActivity startApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !BackgroundTask.running);
        return activity;
    }

    /** Runs every service start the app asked for, creating each service once. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> controller = services.get(component.getClassName());
            if (controller == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                    controller = Robolectric.buildService(type).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(component.getClassName(), controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    /** The running instance of a service class, or null if the app never started it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Lets the main thread run what was posted to it. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread and started services until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
                idle();
                runServices();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }
}
