/*
 * Shows a track list whose kind comes from the ItemsList type in the arguments, optionally
 * preloaded with tracks and scoped to an album. The four factories write the same keys and differ
 * only in whether "tracks" and the album id "vk_id2" are present. onCreate reads the album id
 * back, onListReady saves the list's state to the settings preferences, drag stores reorders for
 * saved lists, and onMenuItemAction dispatches row actions.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.Helpers.MusicDatabase;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class ListVkTracksFragment extends AbstractVkListFragment {

    /**
     * No album id is stored, so onCreate reads 0, the value Bundle.getLong gives for an absent
     * key.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList listType, String searchField, long vkId)
    {
        ListVkTracksFragment f = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id", vkId);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the first factory plus a preloaded track list; the album id again comes back as 0.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList listType, String searchField, long vkId, ArrayList items)
    {
        ListVkTracksFragment f = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id", vkId);
        args.putParcelableArrayList("tracks", items);
        f.setArguments(args);
        return f;
    }

    /**
     * Album-scoped list without preloaded tracks.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList listType, String searchField, long vkId, long albumId)
    {
        ListVkTracksFragment f = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id2", albumId);
        args.putLong("vk_id", vkId);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void onListReady() {
        SharedPreferences prefs = AppUtils.getSettingsPrefs(getActivity());
        AppUtils.saveVkState(title,listType, prefs, vkId, getSearchText(), albumId);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set, which every factory here does; an absent "vk_id2" yields 0.
        albumId = getArguments().getLong("vk_id2");
    }

    /**
     * Carries both a preloaded list and an album id.
     */
    public static ListVkTracksFragment newInstance(String title, ItemsList listType, String searchField, long vkId, ArrayList items, long albumId)
    {
        ListVkTracksFragment f = new ListVkTracksFragment();
        Bundle args = new Bundle();
        args.putInt("icon", listType.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id", vkId);
        args.putLong("vk_id2", albumId);
        args.putParcelableArrayList("tracks", items);
        f.setArguments(args);
        return f;
    }

    @Override
    public void drag(int from, int to) {
        // Only the four saved list types have the swap written to the cached-track store; other
        // types store nothing here.
        if (listType == ItemsList.SavedVk || listType == ItemsList.FriendsSavedVk || listType == ItemsList.GroupsSavedVk || listType == ItemsList.MySavedVk)
            MusicDatabase.getInstance().swapCachedTracks((Audio) adapter.getItemAt(from),(Audio) adapter.getItemAt(to));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onMenuItemAction(MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.itemDeleteCache:
                deleteCachedTrack(position);
                break;
            case R.id.itemLike:
                // Passes this fragment along with the track and the activity.
                addAudioToVk((Audio)adapter.getItemAt(position), getActivity(),this);
                break;
            case R.id.itemToPlaylistFast:
                addToPlaylistDialog((Audio)adapter.getItemAt(position), false);
                break;
            case R.id.itemDownload:
                downloadTrack((Audio)adapter.getItemAt(position),getActivity());
                break;
            case R.id.itemShare:
                // The second argument is true only for a group's music list.
                shareAudio((Audio)adapter.getItemAt(position),listType.equals(ItemsList.GroupsMusicVk));
                break;
            case R.id.itemGetLiricks:
                showLyrics(position);
                break;
            case R.id.itemCover:
                CoversDialog.newInstance((Audio) adapter.items.get(position), position).show(getActivity().getSupportFragmentManager(), "CoversDialog");
                break;

        }
        // Hides the keyboard after any action.
        hideKeyboard();
    }

    @Override
    protected int getIconResId() {
        return R.menu.action_vk;
    }

    @Override
    protected int getActionMenuRes() {
        return R.menu.action_mode_vk;
    }
}
