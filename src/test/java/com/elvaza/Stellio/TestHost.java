package com.elvaza.Stellio;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.vk.AdApi;
import com.elvaza.Stellio.vk.CoverSearch;
import com.elvaza.Stellio.vk.VkApi;
import com.elvaza.Stellio.vk.VkAuth;
import com.un4seen.bass.BASS;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cover.CoverStandIn;
import standin.vk.VkStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests: starts the app, hands the services the intents the app starts them
 * with (Robolectric only records them), copies the shipped audio files, and resets the app's
 * static state between tests.
 */
public final class TestHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static VkStandIn vk;
    private static ActivityController<MainActivity> appController;

    private TestHost() {
    }

    /** Clears what the app keeps in statics and its databases, as a fresh install would have. */
    public static void reset() {
        services.clear();
        // The scan folder defaults to "/": a test without music scans the empty storage instead.
        SettingsFragment.getAppPreferences().edit().putString("scanfolder", Environment.getExternalStorageDirectory().getAbsolutePath()).commit();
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
        for (String playlist : db.getPlaylistNames()) db.deletePlaylist(playlist);
        MusicDatabase.getInstance().db.delete("cached_tracks", null, null);
        if (vk != null) vk.stop();
        vk = null;
        UserSession session = UserSession.getInstance();
        session.accessToken = null;
        session.userName = null;
        session.userId = 0;
        // A device has a native library folder (PlayingService loads BASS plugins from it).
        File lib = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib");
        lib.mkdirs();
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
        installedAt(System.currentTimeMillis());
        // Until a test starts a stand-in, every server the app calls is a closed port on this machine.
        String none = "http://127.0.0.1:9/";
        VkApi.apiUrl = none + "method/";
        VkAuth.authUrl = none + "authorize";
        VkAuth.redirectUrl = none + "blank.html";
        AdApi.adUrl = none + "ad.php";
        AdApi.adTestUrl = AdApi.adUrl;
        AdApi.licenseUrl = none + "license.php";
        CoverSearch.searchUrl = none + "api/";
    }

    /** The app's first install time, which the device sets when the app is installed. */
    public static void installedAt(long time) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = time;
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
        appController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = appController.get();
        waitFor(() -> !BackgroundTask.running);
        // A device runs the services the start asked for at once, before the user can tap.
        runServices();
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

    /**
     * Starts the VK stand-in with the data in test resources vk/; signedIn stores its user's
     * session as a finished sign-in does.
     */
    public static VkStandIn startVk(boolean signedIn) throws Exception {
        startVk(new File(TestHost.class.getResource("/vk/session.json").toURI()).getParentFile());
        if (signedIn) {
            UserSession.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), 1, "tok-ivan-1");
            UserSession.getInstance().saveUserName("Ivan Petrov", RuntimeEnvironment.getApplication());
        }
        return vk;
    }

    /** Starts the VK stand-in on a loopback port with a data folder and points the app's VK hosts at it. */
    public static VkStandIn startVk(File data) throws Exception {
        vk = new VkStandIn(data, 0);
        // A device has a native library folder, which the player's start lists.
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = RuntimeEnvironment.getApplication().getDir("lib", 0).getPath();
        VkApi.apiUrl = vk.baseUrl() + "/method/";
        VkAuth.authUrl = vk.baseUrl() + "/authorize";
        VkAuth.redirectUrl = vk.baseUrl() + "/blank.html";
        return vk;
    }

    /**
     * Signs in as a user does: taps the VK header, opens the sign-in activity it asks for and
     * hands it the sign-in page's redirect (the WebView loads no pages here, so the page is
     * fetched without following redirects), then gives its result back. Returns the sign-in
     * activity.
     */
    public static LoginActivity signInVk(MainActivity activity) throws Exception {
        activity.findViewById(R.id.linearVk).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.vkontakteview);
        HttpURLConnection conn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        conn.setInstanceFollowRedirects(false);
        String redirect = conn.getHeaderField("Location");
        conn.disconnect();
        shadowOf(web).getWebViewClient().onPageStarted(web, redirect, null);
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** The three shipped audio files in a music folder, as tracks with their tags. */
    public static ArrayList<Audio> shippedTracks() throws Exception {
        File dir = musicFolder("alpha1.mp3", "alpha2.mp3", "beta1.mp3");
        ArrayList<Audio> tracks = new ArrayList<>();
        tracks.add(new Audio("Alpha Band", "First Song", new File(dir, "alpha1.mp3").getPath(), "Alpha Album", (byte) 0));
        tracks.add(new Audio("Alpha Band", "Second Song", new File(dir, "alpha2.mp3").getPath(), "Alpha Album", (byte) 0));
        tracks.add(new Audio("Beta Trio", "Blue Tune", new File(dir, "beta1.mp3").getPath(), "Beta Album", (byte) 0));
        return tracks;
    }

    /** Makes tracks the player's queue through the app, plays track index and waits until it is loaded. */
    public static void play(MainActivity activity, ArrayList<Audio> tracks, int index) {
        final boolean[] buffered = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buffered[0] = true;
            }
        };
        activity.registerReceiver(receiver, new IntentFilter("Stellio.TrackBuffered"));
        PlayingService.isPlaying = true;
        activity.setQueueAndLoad(tracks, index);
        waitFor(() -> buffered[0]);
        activity.unregisterReceiver(receiver);
    }

    /** The screen turns: the system recreates the activity from its saved state. */
    public static MainActivity rotate() {
        return appController.recreate().get();
    }

    /** The user leaves the app and the system destroys its activity. */
    public static void leaveApp() {
        appController.pause().stop().destroy();
    }

    /** Destroys the services that were stopped or stopped themselves, as the system does. */
    public static void stopServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }
    }

    private static CoverStandIn covers;

    /** Starts the cover search stand-in on the images in test resources covers/ and points CoverSearch at it. */
    public static CoverStandIn startCovers() throws Exception {
        if (covers != null) covers.stop();
        covers = new CoverStandIn(new File(TestHost.class.getResource("/covers").toURI()), 0);
        CoverSearch.searchUrl = covers.searchUrl();
        return covers;
    }

    /** The first line of each row of a list as it shows it: title, name, album or artist, genre. */
    public static List<String> rows(ListView list) {
        List<String> result = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            for (int id : new int[]{R.id.textTitle, R.id.textItem, R.id.textAlbumArtist, R.id.textGenre}) {
                if (row.findViewById(id) != null) {
                    result.add(((TextView) row.findViewById(id)).getText().toString());
                    break;
                }
            }
        }
        return result;
    }

    /** Waits until the list shows exactly these rows; fails with the rows it shows. */
    public static void assertRows(AbstractSearchFragment list, String... expected) {
        List<String> want = Arrays.asList(expected);
        try {
            waitFor(() -> list.listView.getAdapter() != null && rows(list.listView).equals(want));
        } catch (AssertionError e) {
            Assert.assertEquals(want, list.listView.getAdapter() == null ? null : rows(list.listView));
        }
    }

    /** Draws the activity's window into a PNG file and says where. */
    public static void screenshot(Activity activity, String file) throws Exception {
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
