/*
 * Drives the settings screen of the running app. It opens settings from the main menu, clicks rows
 * by view id, and reaches dialogs by their fragment tags. The tests then check stored preferences,
 * row subtitles, static PlaybackFragment colours, the playing service, the library and cache
 * databases, started intents and toasts. Every test calls openSettings first, which sets the
 * activity and screen fields that the click and lookup helpers use. Work that runs in the
 * background is awaited through TestHost.waitFor on BackgroundTask.running or on a new toast.
 */
package com.elvaza.Stellio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import afzkl.development.colorpickerview.view.ColorPickerView;

import com.elvaza.Stellio.Activities.LiveSpec;
import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Dialogs.FoldersChooserDialog;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Views.CompoundCheckboxPref;
import com.un4seen.bass.BASS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity activity;
    private View screen;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestHost.reset();
        prefs = SettingsFragment.getAppPreferences();
        // The scan folder starts at the external storage root, and a user session with id 0 and an
        // empty token is saved before every test.
        prefs.edit().putString("scanfolder", Environment.getExternalStorageDirectory().getPath()).commit();
        UserSession.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), 0, "");
    }

    private SettingsFragment openSettings() {
        activity = TestHost.startApp();
        // Clicking the menu entry puts the settings fragment in R.id.content; its view becomes the
        // screen that all row lookups search.
        activity.findViewById(R.id.menuSettings).performClick();
        settle();
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        screen = f.getView();
        return (SettingsFragment) f;
    }

    /** Runs the main thread, delayed posts included. */
    private static void settle() {
        // Idling the looper for 100 ms also runs posts that are delayed a little, such as dialogs
        // shown after a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private View dialogView(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String subTitle(int id) {
        // Every preference row holds its own subtitle view, so the lookup goes through the row
        // first.
        return ((TextView) screen.findViewById(id).findViewById(R.id.textPrefSubTitle)).getText().toString();
    }

    /** Clicks the row of the dialog's list whose text view (textId) shows text. */
    private static void clickRow(View dialog, int textId, String text) {
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // Rows are built from the adapter one by one, and the first whose text matches is clicked.
        // If no row matches, an AssertionError names the missing text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                list.performItemClick(row, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void opensFromTheMenuWithHeadersAndCurrentValues() {
        // Both values are stored before the screen opens, so the subtitles must come from the
        // preferences as they load.
        prefs.edit().putString("scanfolder", "/sdcard/Music").putString("stringColor", "#FF112233").commit();
        openSettings();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prefAudio).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.prefAbout).getVisibility());
        assertEquals("/sdcard/Music", subTitle(R.id.prefScanFolder));
        assertEquals("#FF112233", subTitle(R.id.prefElementsColor));
    }

    @Test
    public void folderRowsStoreTheChosenFolder() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "Base");
        File target = new File(base, "Target");
        target.mkdirs();
        String[] keys = {"beginningfolder", "folderalbumart", "foldertracks", "scanfolder"};
        int[] rows = {R.id.prefInitFolder, R.id.prefAlbumArtFolder, R.id.prefVkFolder, R.id.prefScanFolder};
        // All four folder keys start at Base, so the chooser opens on Base, where "Target" is the
        // row to pick.
        for (String key : keys) prefs.edit().putString(key, base.getPath()).commit();
        openSettings();
        // The scan time is set to nonzero after start-up, so the check at the end shows that
        // choosing a scan folder reset it to 0.
        prefs.edit().putLong("oldscantime", 5).commit();
        for (int i = 0; i < rows.length; i++) {
            click(rows[i]);
            View dialog = dialogView("FoldersChooserDialog");
            clickRow(dialog, R.id.textTitle, "Target");
            dialog.findViewById(R.id.buttonChoose).performClick();
            settle();
            // The canonical path is expected because that is the form of the path the chooser
            // stores.
            assertEquals(keys[i], target.getCanonicalPath(), prefs.getString(keys[i], null));
            assertEquals(target.getCanonicalPath(), subTitle(rows[i]));
        }
        // A new scan folder makes the next start scan again.
        assertEquals(0, prefs.getLong("oldscantime", -1));
    }

    @Test
    public void folderChooserCreatesRenamesAndDeletesFolders() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // The chooser opens on the parent of "Music", so "Music" shows up as a row in its list.
        prefs.edit().putString("beginningfolder", music.getParent()).commit();
        openSettings();
        music.mkdirs();
        new File(music, "alpha1.mp3").createNewFile();
        // A library row under "Music" lets the rename below be checked against the library, not
        // just the file system.
        PlaylistDatabase.getInstance().addTrack(music.getCanonicalPath() + "/alpha1.mp3", music.getCanonicalPath(), "A", "B", "", "C");
        click(R.id.prefInitFolder);
        View dialog = dialogView("FoldersChooserDialog");

        dialog.findViewById(R.id.buttonNewFolder).performClick();
        settle();
        ((EditText) dialogView("newFolderDialog").findViewById(R.id.editNewPlaylist)).setText("Fresh");
        dialogView("newFolderDialog").findViewById(R.id.buttonSaveNewDialog).performClick();
        settle();
        // The new folder is made in the folder the chooser shows, which is next to "Music".
        assertTrue(new File(music.getParentFile(), "Fresh").isDirectory());

        // Rename the folder of a library track: the library follows the new path.
        rowMenu(dialog, music.getName(), R.id.itemEditAlbum);
        ((EditText) dialogView("editFolderDialog").findViewById(R.id.editNewPlaylist)).setText("Renamed");
        dialogView("editFolderDialog").findViewById(R.id.buttonSaveNewDialog).performClick();
        File renamed = new File(music.getParentFile(), "Renamed");
        // Renaming runs in the background, so the test waits until the folder exists and the task
        // has finished before reading the library.
        TestHost.waitFor(() -> renamed.isDirectory() && !BackgroundTask.running);
        // The one library path under the new folder is the track's old file name under the renamed
        // folder.
        assertEquals(renamed.getCanonicalPath() + "/alpha1.mp3", libraryPaths(renamed.getCanonicalPath()));

        // Delete it after confirming: the folder and its tracks are gone.
        rowMenu(dialog, "Renamed", R.id.itemDeleteFile);
        // Deleting needs the confirmation dialog. After it, both the folder and its library rows
        // are expected gone, and an empty string means no rows.
        dialogView("SureDialog").findViewById(R.id.buttonSure).performClick();
        TestHost.waitFor(() -> !renamed.exists() && !BackgroundTask.running);
        assertEquals("", libraryPaths(renamed.getCanonicalPath()));
    }

    /** Opens the dots popup of the folder row named name and picks the menu item. */
    private static void rowMenu(View dialog, String name, int itemId) {
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        // The first row whose title matches has its dots button clicked, and the menu item is then
        // picked through the latest popup's listener, as a tap on that item would do.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                row.findViewById(R.id.imageDots).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
                settle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** The library's paths under the folder, joined. */
    private static String libraryPaths(String folder) {
        StringBuilder sb = new StringBuilder();
        // LIKE with folder + "/%" matches every path below the folder at any depth. The matches
        // are joined with no separator, so one match gives its path and none gives "".
        Cursor c = PlaylistDatabase.getInstance().database.rawQuery("SELECT _data FROM alltracks WHERE _data LIKE ?",
                new String[]{folder + "/%"});
        while (c.moveToNext()) sb.append(c.getString(0));
        c.close();
        return sb.toString();
    }

    @Test
    public void chosenElementColourReachesThePlayer() {
        openSettings();
        click(R.id.prefElementsColor);
        View dialog = dialogView("ColorPickerDialog");
        ((ColorPickerView) dialog.findViewById(R.id.color_picker_view)).setColor(0xFF3366CC, true);
        // Setting the colour with the callback flag updates the hex label while the dialog is
        // still open.
        assertEquals("#FF3366CC", ((TextView) dialog.findViewById(R.id.textColor)).getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        settle();
        assertEquals(0xFF3366CC, prefs.getInt("intColor", 0));
        assertEquals("#FF3366CC", subTitle(R.id.prefElementsColor));
        // Choosing a colour turns the cover colour off, and the player takes the new colour.
        assertFalse(prefs.getBoolean("averagecolor", true));
        assertFalse(PlaybackFragment.useAverageColor);
        assertEquals(0xFF3366CC, PlaybackFragment.currentColor);
    }

    @Test
    public void averageColourCheckboxSwitchesThePlayerColours() {
        prefs.edit().putBoolean("averagecolor", true).putInt("intColor", 0xFF228844).commit();
        openSettings();
        // Switching the cover colour off falls back to the stored colour, 0xFF228844. Switching it
        // on again should give a different, computed colour.
        click(R.id.prefUseAverageColor);
        assertFalse(prefs.getBoolean("averagecolor", true));
        assertFalse(PlaybackFragment.useAverageColor);
        assertEquals(0xFF228844, PlaybackFragment.currentColor);
        click(R.id.prefUseAverageColor);
        assertTrue(prefs.getBoolean("averagecolor", false));
        assertTrue(PlaybackFragment.useAverageColor);
        assertTrue(PlaybackFragment.currentColor != 0xFF228844);
    }

    @Test
    public void checkboxRowStoresItsValueAndReachesThePlayer() throws Exception {
        openSettings();
        // Shipped tracks are played so there is a live channel to watch when crossfade changes.
        TestHost.play(activity, TestHost.shippedTracks(), 0);
        int first = PlayingService.player.channel;
        checkboxRow("Crossfade between tracks").performClick();
        TestHost.runServices();
        assertFalse(prefs.getBoolean("crossfadeonchange", true));

        activity.startService(new Intent(activity, PlayingService.class).setAction("Stellio.Next"));
        TestHost.runServices();
        // The wait needs both the index and a new channel, so the check below runs only after the
        // old stream has been replaced.
        TestHost.waitFor(() -> PlayingService.currentIndex == 1 && PlayingService.player.channel != first);
        // Without the crossfade the first track is freed at once instead of sliding out.
        assertEquals(-1, BASS.Inspect.state(first));
    }

    private View checkboxRow(String title) {
        // Only the direct children of the scroll content are searched; a row is matched when it is
        // a checkbox preference and its title is the given text.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof CompoundCheckboxPref && title.equals(((TextView) row.findViewById(R.id.textPrefTitle)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void languageAndEncodingListsStoreTheChoice() {
        openSettings();
        click(R.id.prefLanguages);
        // The stored language value is the full row label, including its code.
        clickRow(dialogView("PrefDialog_language"), R.id.textItem, "Русский - ru");
        assertEquals("Русский - ru", prefs.getString("language", null));
        assertEquals("Русский - ru", subTitle(R.id.prefLanguages));

        click(R.id.prefEncodings);
        // The encoding row also stores the full label "Central European - Cp1250". getEncodingName
        // gives only the part after the " - ", "Cp1250".
        clickRow(dialogView("PrefDialog_encoding"), R.id.textItem, "Central European - Cp1250");
        assertEquals("Central European - Cp1250", subTitle(R.id.prefEncodings));
        // The scanner reads the charset part.
        assertEquals("Cp1250", SettingsFragment.getEncodingName(prefs));
    }

    @Test
    public void vkRowLogsOutAndThenOffersLogin() {
        // A saved session with a user name makes the row show that name as its subtitle.
        UserSession.getInstance().saveCredentials(RuntimeEnvironment.getApplication(), 5, "token");
        UserSession.getInstance().saveUserName("Ivan", RuntimeEnvironment.getApplication());
        openSettings();
        assertEquals("Ivan", subTitle(R.id.prefVkLogout));

        click(R.id.prefVkLogout);
        // One click logs out and turns the row into the authorization entry. A second click on the
        // same row opens the login screen.
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertEquals(activity.getString(R.string.authorization),
                ((TextView) screen.findViewById(R.id.prefVkLogout).findViewById(R.id.textPrefTitle)).getText().toString());

        click(R.id.prefVkLogout);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void rateContactShareAndSiteRowsStartTheirIntents() {
        openSettings();
        click(R.id.prefEvaluateApp);
        // The rate row opens the store page of this package, checked by the end of its data
        // string.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=com.elvaza.Stellio"));

        click(R.id.prefContact);
        // The contact row starts a chooser, so the mail intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@player.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(R.id.prefOnSite);
        assertEquals("http://player.example/buy/?utm_source=stellio&utm_medium=app",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Without an app to share with, the row only says so.
        click(R.id.prefShareApp);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With no ResolveInfo for ACTION_SEND text/plain, nothing starts and an error toast shows.
        // After one is registered, the same click starts a share whose text carries the package
        // name.
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, new android.content.pm.ResolveInfo());
        click(R.id.prefShareApp);
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("com.elvaza.Stellio"));
    }

    @Test
    public void licencesAndPolicyShowTheirTexts() {
        openSettings();
        click(R.id.prefLicenses);
        String licences = ((TextView) dialogView("LicenseDialog").findViewById(R.id.textLicense)).getText().toString();
        assertTrue(licences.contains("Jaudiotagger") && licences.contains("Apache License"));
        ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LicenseDialog")).dismiss();
        settle();
        click(R.id.prefPolicy);
        assertTrue(((TextView) dialogView("LicenseDialog").findViewById(R.id.textTitle)).getText().toString()
                .equals(activity.getString(R.string.privacy)));
        assertTrue(((TextView) dialogView("LicenseDialog").findViewById(R.id.textLicense)).getText().toString().contains("VK"));
    }

    @Test
    public void dropDbEmptiesTheLibraryUnlessAScanRuns() throws Exception {
        openSettings();
        PlaylistDatabase.getInstance().addTrack("/sdcard/a.mp3", "/sdcard", "A", "B", "", "C");
        // While a background task is marked running, dropping the library is refused with a
        // "please wait" toast and the row stays in the table.
        BackgroundTask.running = true;
        click(R.id.prefDropDb);
        assertEquals(activity.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertEquals("/sdcard/a.mp3", libraryPaths("/sdcard"));
        BackgroundTask.running = false;
        click(R.id.prefDropDb);
        assertEquals("", libraryPaths("/sdcard"));
        assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheRowsDeleteCoversAndVkTracks() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File cover = new File(dir, "cover.jpg");
        File track = new File(dir, "track.mp3");
        openSettings();
        cover.createNewFile();
        track.createNewFile();
        MusicDatabase db = MusicDatabase.getInstance();
        // The cover file and a cache row are set up for each cache row, so each delete can be
        // checked against both the file system and the database.
        db.insertImage("key", cover.getPath(), "http://127.0.0.1/cover.jpg");
        db.insertCachedTrack(new Audio("Band", "Song", "http://127.0.0.1/t.mp3", "", (byte) 1), 0, "", track.getPath());

        click(R.id.prefCoversDeleteCache);
        doneAfter(() -> dialogView("SureDialog").findViewById(R.id.buttonSure).performClick());
        assertFalse(cover.exists() || db.hasImage("key"));

        // "Don't ask again" is remembered: the next delete needs no confirmation.
        click(R.id.prefVkDeleteCache);
        // Ticking the checkbox before confirming stores the choice. The third delete below then
        // runs without any SureDialog, which the assertNull checks.
        dialogView("SureDialog").findViewById(R.id.checkBox).performClick();
        doneAfter(() -> dialogView("SureDialog").findViewById(R.id.buttonSure).performClick());
        assertFalse(track.exists() || db.hasCachedTrack("Band", "Song"));
        db.insertCachedTrack(new Audio("Band", "Song", "http://127.0.0.1/t.mp3", "", (byte) 1), 0, "", track.getPath());
        doneAfter(() -> click(R.id.prefVkDeleteCache));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SureDialog"));
        assertFalse(db.hasCachedTrack("Band", "Song"));
    }

    /** Runs the action and waits for the "Done" toast shown when its background work has ended. */
    private void doneAfter(Runnable action) {
        // The count is read before the action, so a toast from an earlier step cannot satisfy the
        // wait.
        int shown = ShadowToast.shownToastCount();
        action.run();
        TestHost.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(activity.getString(R.string.successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdingThePolicyRowOpensTheVisualizer() {
        openSettings();
        // A long press on the policy row, unlike a plain click, starts the LiveSpec activity.
        screen.findViewById(R.id.prefPolicy).performLongClick();
        assertEquals(LiveSpec.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
