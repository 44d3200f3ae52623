/*
 * Shows the tracks of one playlist. The factories record the list type, title, search text and
 * owner id in the arguments, optionally with the tracks to show, and onMenuItemAction dispatches
 * row menu actions to helpers of AbstractVkListFragment.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class ListPlaylistVkFragment extends AbstractVkListFragment {

    /**
     * The "icon" key holds the ordinal of ItemsList.MyPlaylistsVk in both factories, not a
     * drawable id.
     */
    public static ListPlaylistVkFragment newInstance(String title, String searchField, long vkId) {
        ListPlaylistVkFragment f = new ListPlaylistVkFragment();

        Bundle args = new Bundle();
        args.putInt("icon", ItemsList.MyPlaylistsVk.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id", vkId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Also stores the given tracks under "tracks" as a parcelable list, so every element must be
     * Parcelable.
     */
    public static ListPlaylistVkFragment newInstance(String title, String searchField, ArrayList items, long vkId) {
        ListPlaylistVkFragment f = new ListPlaylistVkFragment();

        Bundle args = new Bundle();
        args.putInt("icon", ItemsList.MyPlaylistsVk.ordinal());
        args.putString("search", searchField);
        args.putString("title", title);
        args.putLong("vk_id", vkId);
        args.putParcelableArrayList("tracks", items);
        f.setArguments(args);

        return f;
    }


    @Override
    protected int getIconResId() {
        return R.menu.action_vk_list_album;
    }

    @Override
    protected int getActionMenuRes() {
        return R.menu.action_mode_vk_album;
    }

    /**
     * Compared with the other track lists here, this dispatch has no move-to-album or like action
     * and does not hide the keyboard afterwards; ids matching no case do nothing.
     */
    @Override
    public void onMenuItemAction(MenuItem item, int position) {
        switch (item.getItemId()) {
            case R.id.itemDeleteCache:
                deleteCachedTrack(position);
                break;
            case R.id.itemDownload:
                downloadTrack((Audio) adapter.getItemAt(position),getActivity());
                break;
            case R.id.itemDislike:
                addToMyMusic(position);
                break;
            case R.id.itemShare:
                shareAudio((Audio) adapter.getItemAt(position),false);
                break;
            case R.id.itemGetLiricks:
                showLyrics(position);
                break;
            case R.id.itemCover:
                CoversDialog.newInstance((Audio) adapter.items.get(position), position).show(getActivity().getSupportFragmentManager(), "CoversDialog");
                break;
        }
    }
}
