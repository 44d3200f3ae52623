/*
 * Exercises the folder browser through the running app. setUp builds a music folder with two
 * tracks and a Sub folder holding a copy of one of them, sets the beginning folder preference to
 * the external storage root, starts the app and opens the folders screen from the side menu. Each
 * test drives the list with Robolectric shadows (clicks, row popup menus and confirm dialogs) and
 * then reads the fragment's subFolders and tracks through shown(). Background work is awaited with
 * TestHost.waitFor before asserting, and the static rowMenu helper is also used by PlaylistsTest.
 */
package com.elvaza.Stellio.Fragments.local;

import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.content;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder browser, from the storage root the settings give down to the music folder. */
@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    private MainActivity activity;
    /**
     * The scanned music folder; Sub, and in renamesAFolder also Sub2, are created inside it.
     */
    private File music;
    private FoldersFragment folders;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        music = TestHost.musicFolder("alpha1.mp3", "alpha2.mp3");
        File sub = new File(music, "Sub");
        sub.mkdir();
        // Sub gets a copy of alpha1.mp3, so it holds exactly one track, which later assertions
        // read as "First Song".
        Files.copy(new File(music, "alpha1.mp3").toPath(), new File(sub, "one.mp3").toPath());
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Committed before startApp so the folders screen begins at the storage root, which
        // goesDownIntoFoldersAndBackUp returns to after two back presses.
        SettingsFragment.getAppPreferences().edit().putString("beginningfolder", root).commit();
        activity = TestHost.startApp();
        // Clicking the side menu row and then idling lets the fragment transaction run, so
        // content(activity) returns the FoldersFragment.
        activity.findViewById(R.id.menuFolders).performClick();
        TestHost.idle();
        folders = (FoldersFragment) content(activity);
    }

    @Test
    public void goesDownIntoFoldersAndBackUp() {
        shadowOf(folders.listView).clickFirstItemContainingText(music.getName());
        // Inside the music folder, Sub is the only subfolder and both top-level tracks are listed
        // by title.
        assertEquals("[Sub] [First Song, Second Song]", shown());
        // Row 0 is Sub; opening it shows no subfolders and only the copied track.
        shadowOf(folders.listView).performItemClick(0);
        assertEquals("[] [First Song]", shown());
        // Each back press moves up one folder: the first returns to the music folder, the second
        // to the root set in setUp.
        activity.onBackPressed();
        assertEquals("[Sub] [First Song, Second Song]", shown());
        activity.onBackPressed();
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), folders.currentDir.getAbsolutePath());
    }

    @Test
    public void playsAFolderFromItsMenu() {
        // Play all on the first root row must queue all three tracks, Sub's copy included.
        rowMenu(folders.listView, 0, R.id.itemPlayAll);
        assertEquals(3, PlayingService.playlist.size());
        assertTrue(PlayingService.isPlaying);
    }

    @Test
    public void hidesAFolderWithNomedia() {
        shadowOf(folders.listView).clickFirstItemContainingText(music.getName());
        // Removing Sub from the store asks for confirmation first; only after it is the .nomedia
        // marker written.
        rowMenu(folders.listView, 0, R.id.itemRemoveFromStore);
        confirm();
        assertTrue(new File(music, "Sub/.nomedia").exists());
        assertEquals("[] [First Song, Second Song]", shown());
        // A fresh scan must not bring Sub back, because the marker stays in the folder.
        activity.startScan();
        TestHost.waitFor(() -> !com.elvaza.Stellio.Tasks.BackgroundTask.running);
        assertEquals("[] [First Song, Second Song]", shown());
    }

    @Test
    public void renamesAFolder() throws Exception {
        // A sibling whose name begins with the renamed folder's name keeps its tracks.
        File sibling = new File(music, "Sub2");
        sibling.mkdir();
        Files.copy(new File(music, "alpha2.mp3").toPath(), new File(sibling, "two.mp3").toPath());
        // The scan runs before renaming so Sub2's track is already in the library, and the check
        // at the end shows the rename left it in place.
        activity.startScan();
        TestHost.waitFor(() -> !com.elvaza.Stellio.Tasks.BackgroundTask.running);
        shadowOf(folders.listView).clickFirstItemContainingText(music.getName());
        // Row 0 is Sub, which is listed ahead of Sub2.
        rowMenu(folders.listView, 0, R.id.itemEditAlbum);
        View dialog = dialog("editFolderDialog");
        ((TextView) dialog.findViewById(R.id.editNewPlaylist)).setText("Renamed");
        dialog.findViewById(R.id.buttonSaveNewDialog).performClick();
        // The rename finishes in the background, so the test waits until both the disk and the
        // fragment's subfolder list show the new name.
        TestHost.waitFor(() -> new File(music, "Renamed").exists() && folders.subFolders[0].getName().equals("Renamed"));
        shadowOf(folders.listView).performItemClick(0);
        assertEquals("[] [First Song]", shown());
        // The track's stored path must follow the folder to its new name.
        assertTrue(folders.tracks.get(0).getPath().endsWith("Renamed/one.mp3"));
        activity.onBackPressed();
        shadowOf(folders.listView).clickFirstItemContainingText("Sub2");
        assertEquals("[] [Second Song]", shown());
    }

    @Test
    public void deletesAFolder() {
        shadowOf(folders.listView).clickFirstItemContainingText(music.getName());
        // The delete also needs confirmation, and it finishes in the background.
        rowMenu(folders.listView, 0, R.id.itemDeleteFile);
        confirm();
        TestHost.waitFor(() -> !new File(music, "Sub").exists() && folders.subFolders.length == 0);
        // Only Sub goes; the music folder's own two tracks stay listed.
        assertEquals("[] [First Song, Second Song]", shown());
    }

    /** The subfolders and track titles the folder screen lists. */
    private String shown() {
        // Idles first so any pending UI work has updated the fragment's fields before they are
        // read.
        TestHost.idle();
        StringBuilder names = new StringBuilder("[");
        // names starts as "[" (length 1), so a separator is added only from the second name on;
        // for example, Sub then Sub2 gives "[Sub, Sub2".
        for (File f : folders.subFolders) names.append(names.length() > 1 ? ", " : "").append(f.getName());
        StringBuilder titles = new StringBuilder("[");
        for (int i = 0; i < folders.tracks.size(); i++) titles.append(i > 0 ? ", " : "").append(folders.tracks.get(i).getTitle());
        // For example: "[Sub] [First Song, Second Song]".
        return names + "] " + titles + "]";
    }

    /**
     * Idles so a dialog that has just been shown is attached before the lookup by tag; if no
     * fragment has that tag, the cast result is null and getView throws.
     */
    private View dialog(String tag) {
        TestHost.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void confirm() {
        dialog("SureDialog").findViewById(R.id.buttonSure).performClick();
        TestHost.idle();
    }

    /** Opens a row's menu with its dots and picks the item. */
    static void rowMenu(ListView list, int position, int itemId) {
        // Builds a fresh row view from the adapter, so the dots button is found even when the list
        // has not laid out its children.
        View row = list.getAdapter().getView(position, null, list);
        row.findViewById(R.id.imageDots).performClick();
        // Relies on the dots click having shown a popup; the shadow returns the most recently
        // shown one.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the menu item, the same as the user choosing
        // it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        TestHost.idle();
    }
}
