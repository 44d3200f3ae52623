/*
 * Exercises the row menu of the All songs list under Robolectric: the info dialog's tag editing,
 * sharing, deleting the file and setting it as ringtone, each starting from row 0. setUp resets
 * the host, installs the media store host, makes a music folder of three mp3 files, starts the app
 * and opens All songs. Each test then opens row 0's menu through FoldersTest.rowMenu and looks the
 * resulting dialog up by its fragment tag. list() reads the list view from whatever fragment fills
 * the content slot. dialog() idles the looper first, so a dialog shown by a pending transaction is
 * found.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.elvaza.Stellio.Fragments.local.FoldersTest.rowMenu;
import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.content;
import static com.elvaza.Stellio.Fragments.local.LocalLibraryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A track row's menu in All songs (Blue Tune is the first row). */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /**
     * Set anew in every setUp; the helpers read the list and dialogs through it.
     */
    private MainActivity activity;
    /**
     * The folder holding the three scanned files; tests check it on disk after an action.
     */
    private File music;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        MediaStoreHost.install();
        // Row 0 is beta1.mp3 (shown as Blue Tune): the delete and rename tests below both act on
        // that file.
        music = TestHost.musicFolder("alpha1.mp3", "alpha2.mp3", "beta1.mp3");
        activity = TestHost.startApp();
        // Opens All songs; the idle that follows lets the fragment transaction commit before any
        // test reads content(activity).
        activity.findViewById(R.id.menuAllSongs).performClick();
        TestHost.idle();
    }

    @Test
    public void infoShowsAndEditsTheTags() {
        rowMenu(list(), 0, R.id.itemInfo);
        View info = dialog("InfoDialog");
        assertEquals("Blue Tune", text(info, R.id.editTitle));
        assertEquals("Jazz", text(info, R.id.editGenre));
        assertEquals("1999", text(info, R.id.editYear));
        // Only the prefix is compared, so any text after the sample rate does not matter.
        assertTrue(text(info, R.id.textAudioInfo).startsWith("4 sec, 32 kbps, 22050Hz"));
        ((TextView) info.findViewById(R.id.editTitle)).setText("");
        ((TextView) info.findViewById(R.id.editArtist)).setText("Navy Trio");
        info.findViewById(R.id.buttonSave).performClick();
        // Saving finishes off the main path, so the test polls until the dialog fragment is gone
        // rather than idling once.
        TestHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("InfoDialog") == null);
        // A blank title falls back to the file name; the file keeps no title tag.
        assertEquals("[beta1, First Song, Second Song]", titles(content(activity)));
        // The expected string shows the index order: 0 title (now empty), 1 artist, 2 album, 3
        // genre.
        String[] tags = MainActivity.readLotTags(new File(music, "beta1.mp3").getPath());
        assertEquals("|Navy Trio|Beta Album|Jazz", tags[0] + "|" + tags[1] + "|" + tags[2] + "|" + tags[3]);
        // The playlist database is updated too, not only the file and the list on screen.
        assertEquals("Navy Trio", ((Audio) PlaylistDatabase.loadAllTracks(activity).get(0)).getArtist());
        rowMenu(list(), 0, R.id.itemInfo);
        // Reopening shows the file name in the title field, since the tag itself stays empty.
        assertEquals("beta1", text(dialog("InfoDialog"), R.id.editTitle));
    }

    @Test
    public void sharesTheFile() {
        rowMenu(list(), 0, R.id.itemShare);
        dialog("ShareDialog").findViewById(R.id.linearAudio).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the actual ACTION_SEND intent sits inside it under
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/beta1.mp3"));
    }

    @Test
    public void deletesTheFileAfterConfirming() {
        rowMenu(list(), 0, R.id.itemDeleteFile);
        // The file is removed only after the confirm button of the SureDialog, not by the menu
        // item alone.
        dialog("SureDialog").findViewById(R.id.buttonSure).performClick();
        TestHost.idle();
        assertFalse(new File(music, "beta1.mp3").exists());
        assertEquals("[First Song, Second Song]", titles(content(activity)));
        // The database drops from three tracks to two along with the file.
        assertEquals(2, PlaylistDatabase.loadAllTracks(activity).size());
    }

    @Test
    public void setsTheTrackAsRingtone() {
        rowMenu(list(), 0, R.id.itemSetAsRingtone);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // Only a non-null default is asked for, not which file it points to.
        assertNotNull(ringtone);
    }

    private ListView list() {
        // Throws ClassCastException if the content slot holds something other than a
        // ListTracksFragment.
        return ((ListTracksFragment) content(activity)).listView;
    }

    private View dialog(String tag) {
        // Idles first so a dialog shown by a posted transaction is already attached when it is
        // looked up.
        TestHost.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
