/*
 * Shows the user's own track list. onMenuItemAction routes each row's popup action to helpers of
 * AbstractVkListFragment, and onTrackMoved reports a drag-reorder through a MoveAudioTask by
 * sending the ids of the moved track's new neighbours.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;

import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.CoversDialog;
import com.elvaza.Stellio.R;

public class ListMyMusicVkFragment extends AbstractVkListFragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onMenuItemAction(MenuItem item, final int position) {
        switch (item.getItemId()) {
            case R.id.itemDeleteCache:
                deleteCachedTrack(position);
                break;
            case R.id.itemDownload:
                downloadTrack((Audio)adapter.getItemAt(position), getActivity());
                break;
            case R.id.itemDislike:
                addToMyMusic(position);
                break;
            case R.id.itemMoveToAlbum:
                addToPlaylistDialog((Audio)adapter.getItemAt(position), true);
                break;
            case R.id.itemShare:
                shareAudio((Audio)adapter.getItemAt(position), false);
                break;
            case R.id.itemGetLiricks:
                showLyrics(position);
                break;
            case R.id.itemCover:
                CoversDialog.newInstance((Audio) adapter.items.get(position), position).show(getActivity().getSupportFragmentManager(), "CoversDialog");
                break;

        }

        // Runs after every action, including item ids that match no case.
        hideKeyboard();
    }

    public void onTrackMoved(int oldPosition, int position, boolean wasPlaylist) {
        super.onTrackMoved(oldPosition, position, wasPlaylist);
        // Neighbours are read around the track's new position; for example in [A, B, X, D] with X
        // now at 2, it sends next D, previous B, then X's id.
        Audio audio = (Audio) adapter.getItemAt(position);
        long audioId = audio.getId();
        long nextId = -1;
        long prevId = -1;

        // the last track has no following neighbour, the first none before it
        if (position == adapter.getCount() - 1) {
            nextId = -1;
            prevId = ((Audio) adapter.getItemAt(position-1)).getId();
        } else if (position == 0){
            nextId =  ((Audio) adapter.getItemAt(position + 1 )).getId();
            prevId = -1;
        } else
        {
            nextId =  ((Audio) adapter.getItemAt(position + 1 )).getId();
            prevId = ((Audio) adapter.getItemAt(position -1 )).getId();
        }
        MoveAudioTask moveTask = new MoveAudioTask(getActivity());
        // Arguments go in the order next id, previous id, moved id, with -1 standing for an absent
        // neighbour.
        moveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nextId , prevId, audioId);
    }

    @Override
    protected int getIconResId() {
        return R.menu.action_vk_my;
    }

    @Override
    protected int getActionMenuRes() {
        return R.menu.action_mode_vk_my;
    }

}
