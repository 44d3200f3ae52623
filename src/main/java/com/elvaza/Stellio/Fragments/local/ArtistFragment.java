/*
 * Lists artist names and routes a tap either to that artist's albums or straight to their tracks.
 * loadArtistTracks fetches an artist's tracks in the stored Artist sort order and serves both the
 * base class's menu and this click handler.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class ArtistFragment extends AbstractAlbumArtistFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Context context = getActivity();

        // Created before the base layout is inflated, because the base onViewCreated attaches it
        // to the list.
        adapter = new ArtistAdapter(context, this, R.menu.action_album_artist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id) {
        String item = (String) adapter.getItem(position);
        // An artist with two or more known albums opens an album list filtered to them; otherwise
        // the tracks are shown directly.
        if (hasMultipleAlbums(item)) {
            replaceFragment(AlbumFragment.newInstance(item), true);
        } else {
            replaceFragment(
                    ListTracksFragment.newInstance(loadArtistTracks(item, getActivity()), item,
                            ItemsList.Artist, null),
                    true);
        }

    }

    private boolean hasMultipleAlbums(String artist) {
        // LIMIT 2 is enough to tell one album from several. Rows with album "<unknown>" are
        // excluded, and the artist match here is exact, not case-insensitive: albums A, B and
        // "<unknown>" give two rows and true, while A and "<unknown>" give one row and false.
        Cursor cursor = PlaylistDatabase.getInstance().database
                .rawQuery("SELECT DISTINCT album FROM alltracks WHERE artist = ? AND album != ? LIMIT 2",
                        new String[] {
                                artist, "<unknown>"
                        });
        boolean result = cursor.getCount() > 1;
        cursor.close();
        return result;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.artists);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.icon_artists;
    }

    @Override
    protected ArrayList loadItems(String filter) {
        return loadArtistTracks(filter, getActivity());
    }

    @Override
    protected ItemsList buildSearchState() {
        return ItemsList.Artist;
    }

    /**
     * Tracks whose artist equals filter, ignoring case, in the stored Artist sort order, with
     * "sortArtist_check" passed to fromCursor. The cursor is closed before the list is returned.
     */
    public static ArrayList loadArtistTracks(String filter, Context context) {
        SharedPreferences prefs = SettingsFragment.getPreferences(context);
        String sortOrder = AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.Artist);

        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
        Cursor artistCursor = playlistDatabase.database.query("alltracks",
                PlaylistDatabase.columns, "artist COLLATE NOCASE = ?", new String[] {
                        filter
                },
                null, null, sortOrder);
        ArrayList tracks = Audio.fromCursor(artistCursor, prefs.getBoolean("sortArtist_check", false));

        artistCursor.close();
        return tracks;
    }

    /**
     * Returns each artist, grouped without regard to case, with its track count, for names
     * containing filter, ordered case-insensitively. The caller must close the cursor.
     */
    public static Cursor queryArtistNames(String filter) {
        return PlaylistDatabase
                .getInstance().database
                .rawQuery(
                        "SELECT artist, count(artist) FROM alltracks GROUP BY artist COLLATE NOCASE HAVING artist LIKE ? ORDER BY artist COLLATE NOCASE ASC",
                        new String[] {
                                "%" + filter + "%"
                        });
    }
}
