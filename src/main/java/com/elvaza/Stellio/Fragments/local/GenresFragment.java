/*
 * Shows the local library grouped by genre by reusing the shared album/artist list screen,
 * supplying its own adapter, title, icon and search type. When a genre is opened, loadItems hands
 * its name to loadGenreTracks, which reads the matching tracks from the playlist database.
 * queryGenresLike supplies the genre rows, each with a count of its tracks.
 */
package com.elvaza.Stellio.Fragments.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class GenresFragment extends AbstractAlbumArtistFragment {

    @Override
    protected ItemsList buildSearchState() {
        return ItemsList.Genre;
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.genres);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.icon_genres;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        adapter = new GenreAdapter(getActivity(), this, R.menu.action_album_artist);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // Genres are stored in the "composer" column of the track table.
    public static ArrayList loadGenreTracks(String artistName, Context context) {
        SharedPreferences prefs = SettingsFragment.getPreferences(context);
        // Matching ignores letter case, so "rock" also finds tracks tagged "Rock". Sort order
        // comes from the saved genre sort settings.
        Cursor query = PlaylistDatabase.getInstance().database.query("alltracks", PlaylistDatabase.columns, "composer COLLATE NOCASE = ? ", new String[]{artistName}, null, null, getSortOrder(prefs, ItemsList.Genre));
        // The cursor is fully read into Audio objects before it is closed on the next line.
        ArrayList tracks = Audio.fromCursor(query, prefs.getBoolean("sortGenre_check", false));
        query.close();
        return tracks;
    }

    @Override
    protected ArrayList loadItems(String name) {
        return loadGenreTracks(name, getActivity());
    }

    public static Cursor queryGenresLike(String filter) {
        // The filter is wrapped as %filter%, so "ro" matches both "Rock" and "Euro Pop". A % or _
        // typed by the user acts as a wildcard, and groups are merged ignoring case.
        return PlaylistDatabase.getInstance().database.rawQuery("SELECT composer, count(composer) FROM alltracks GROUP BY composer COLLATE NOCASE HAVING composer LIKE ? ORDER BY composer COLLATE NOCASE ASC", new String[]{"%" + filter + "%"});
    }
}
