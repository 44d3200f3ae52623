/*
 * Lists album names, either all of them or, when built with an artist name, under that artist's
 * title and icon with a header that opens all of the artist's tracks. It fills the base class's
 * hooks: an album name becomes its tracks through loadAlbums, and the search state is always
 * Album. The static query helpers read the alltracks table from PlaylistDatabase.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class AlbumFragment extends AbstractAlbumArtistFragment implements View.OnClickListener {
    String artistName;
    LruCache albumCache;

    /**
     * A null artist leaves the bundle empty, so onCreate reads null and the fragment lists all
     * albums.
     */
    public static AlbumFragment newInstance(String artistName) {
        AlbumFragment fragment = new AlbumFragment();
        Bundle bundle = new Bundle();
        if (artistName != null) {
            bundle.putString("artist", artistName);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context context = getActivity();

        // The adapter must exist before the base onViewCreated attaches it to the list.
        adapter = new AlbumAdapter(this, context, this, R.menu.action_album_artist);

        // This layout replaces the base one, so it must also contain android.R.id.list and
        // R.id.pullToRefresh, which the base classes look up.
        View result = inflater.inflate(R.layout.list_albums, container, false);
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // The artist header is shown only in the artist-filtered mode; otherwise it keeps its
        // layout visibility.
        if (artistName != null) {
            View artistView = view.findViewById(R.id.linearArtistInAlbum);
            artistView.setOnClickListener(this);
            artistView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artistName = getArguments().getString("artist", null);
        // Holds at most 1000 entries and is emptied in onDetach() below.
        albumCache = new LruCache<Integer, String>(1000);

    }

    @Override
    protected ArrayList loadItems(String filter) {
        return loadAlbums(filter, getActivity());
    }

    @Override
    protected ItemsList buildSearchState() {
        return ItemsList.Album;
    }

    @Override
    protected String getTitle() {
        // Without an artist the title is the albums string; with one, the artist's name.
        return artistName == null ? getString(R.string.albums) : artistName;
    }

    @Override
    protected int getIconRes() {
        return artistName == null ? R.drawable.icon_albums : R.drawable.icon_artists;
    }


    /**
     * Tracks whose album equals filter, ignoring case, in the stored Album sort order (default
     * track number), with the "sortAlbum_check" flag passed to fromCursor. The cursor is
     * closed before returning.
     */
    public static ArrayList loadAlbums(String filter, Context context) {
        SharedPreferences prefs = SettingsFragment.getPreferences(context);
        String sortOrder = AbstractAlbumArtistFragment.getSortOrder(prefs, ItemsList.Album);
        PlaylistDatabase playlistDatabase = PlaylistDatabase.getInstance();
        Cursor albumCursor = playlistDatabase.database.query("alltracks", PlaylistDatabase.columns,
                "album COLLATE NOCASE = ?", new String[] {
                        filter
                },
                null, null, sortOrder);
        // The "sortAlbum_check" flag is read from the same preferences as the sort order.
        ArrayList tracks = Audio.fromCursor(albumCursor, prefs.getBoolean("sortAlbum_check", false));

        albumCursor.close();
        return tracks;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        albumCache.evictAll();
    }

    @Override
    public void onClick(View view) {
        // Opens every track by the artist, across all albums, as an Artist track list.
        ArrayList artistTracks = ArtistFragment.loadArtistTracks(artistName, getActivity());
        replaceFragment(
                ListTracksFragment.newInstance(artistTracks, artistName, ItemsList.Artist, null),
                true);
    }

    /**
     * Returns one row per album, grouped and ordered without regard to case, whose name contains
     * filter. An empty filter becomes "%%", which matches every non-null album. The caller must
     * close the cursor.
     */
    public static Cursor queryAlbumNames(String filter) {
        return PlaylistDatabase
                .getInstance().database
                .rawQuery(
                        "SELECT album,artist FROM alltracks GROUP BY album  COLLATE NOCASE HAVING album LIKE ? ORDER BY album COLLATE NOCASE ASC",
                        new String[] {
                                "%" + filter + "%"
                        });
    }
}
