/*
 * Shows the VK playlists of a user, friend or group, loaded through AlbumsTask and filtered by the
 * search text. For the user's own playlists it adds create, rename and delete actions. Each action
 * runs an async task, then updates the adapter and the full items list, and saves the list with
 * ListFileStore on a background thread. Dialog callbacks are fields so they can be reattached to
 * dialogs the fragment manager restores. editPosition must be set by showEditDialog before the
 * rename callback fires.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Dialogs.IndexConfirmListener;
import com.elvaza.Stellio.Dialogs.NewPlaylistDialog;
import com.elvaza.Stellio.Dialogs.SureDialog;
import com.elvaza.Stellio.Dialogs.StringActionListener;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.Tasks.AlbumsTask;
import com.elvaza.Stellio.Tasks.ResolveUserIdTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.util.ArrayList;

public class PlaylistVkFragment extends AbstractVkFragment {
    private long vkId;
    ItemsList listType;
    private String title;
    /**
     * Rename callback. It sends the new name and the album id at editPosition to
     * RenamePlaylistTask. On success it replaces that row with an album keeping the same id under
     * the new name. With no search active, the adapter list becomes the full list, and then the
     * list is saved.
     */
    private final StringActionListener editListener=new StringActionListener() {
        @Override
        public void onNameEntered(String name) {
            RenamePlaylistTask task=new RenamePlaylistTask(getActivity());
            task.setListener(new TaskListener<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    handleResult(result);
                }

                @Override
                public void onError(String errorString) {
                    if (!isUnavailable()){
                        ToastUtils.showToast(getString(R.string.error)+": "+errorString,getActivity());
                    }
                }

                public void handleResult(Boolean result) {
                    if (!PlaylistVkFragment.this.isUnavailable())
                    {
                        if (result) {
                          ToastUtils.showToast(R.string.successfully,getActivity());
                            // Skips the update if the list is gone or editPosition no longer
                            // points inside the adapter's rows.
                            if (PlaylistVkFragment.this.items != null && adapter.items.size() > editPosition) {
                                adapter.setItemAt(editPosition, new AudioAlbum(((AudioAlbum) adapter.getItemAt(editPosition)).album_id, name));
                                if (AudioFileUtils.isBlank(getSearchText())) items = adapter.items;
                                saveItems();
                            }
                        }
                        else
                        {
                           ToastUtils.showToast(R.string.error,getActivity());
                                    }
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,name,((AudioAlbum)adapter.getItemAt(editPosition)).album_id);
        }
        

        @Override
        public boolean isNameTaken(String name) {
            // Renaming never reports a name as taken, so the rename dialog runs no duplicate
            // check.
            return false;
        }
    };

    /**
     * Create callback. isNameTaken checks titles case-sensitively against the rows currently in
     * the adapter, which are the filtered rows when a search is active.
     */
    private final StringActionListener createListener=new StringActionListener() {
        @Override
        public boolean isNameTaken(String name) {
            AudioAlbum album;
            if (adapter != null && adapter.items != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    album = (AudioAlbum) adapter.getItemAt(i);
                    if (album.title.equals(name)) {
                        return true;
                    }
                }

            }
            return false;
        }

        @Override
        public void onNameEntered(String playlistName) {
            ResolveUserIdTask task=new ResolveUserIdTask(getActivity());
            task.setListener(new TaskListener<Long>()
            {
                @Override
                    public void onResult(Long result) {
                    handleResult(result);
                    }

                    public void handleResult(Long result) {
                        if (!isUnavailable()) {
                            // A null or zero result counts as a failure. Any other value becomes
                            // the id of the new playlist, which is inserted at the top of the full
                            // list.
                            if (result == null || result == 0) {
                                ToastUtils.showToast(getString(R.string.error) + ": Unknown error",getActivity());
                            } else {
                                ToastUtils.showToast(R.string.successfully,getActivity());
                                if (adapter != null) {
                                    items.add(0, new AudioAlbum(result, playlistName));
                                    saveItems();
                                    // Re-runs the current search so the adapter shows the new
                                    // playlist only if it matches the filter.
                                    onSearchQueryChanged(getSearchText());
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String errorString) {
                        if (!isUnavailable()) {
                            ToastUtils.showToast(getString(R.string.error) + ": " + errorString,getActivity());
                        }
                    }
                }
            );
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,playlistName);
            }
            };

	// Store instance variables based on arguments passed Fragment
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        vkId=getArguments().getLong("vk_id");
        listType=AppUtils.itemsListFromOrdinal( getArguments().getInt("icon"));
        title=getArguments().getString("title");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
        // After recreation, the fragment manager restores open dialogs without their callbacks.
        // Dialogs found under "tag_create", "tag_edit" and "SureDialog" get this instance's
        // listeners back, and a confirmed delete goes to deletePlaylist.
        if (savedInstanceState != null) {
            NewPlaylistDialog dialog =(NewPlaylistDialog)getActivity().getSupportFragmentManager().
                    findFragmentByTag("tag_create");
            if (dialog!=null)
            {
                dialog.setCallback(createListener);
            }
            dialog =(NewPlaylistDialog)getActivity().getSupportFragmentManager().
                    findFragmentByTag("tag_edit");
            if (dialog!=null)
            {
                dialog.setCallback(editListener);
            }
            SureDialog sureDialog=(SureDialog)getActivity().getSupportFragmentManager().
                    findFragmentByTag("SureDialog");
            if (sureDialog!=null)
            {
               sureDialog.setResultListener(new IndexConfirmListener() {
                   @Override
                   public void onIndexConfirmed(int index) {
                       deletePlaylist(index);
                   }
               });
            }
        }

        // Group playlists get the groups icon and friend playlists the friends icon; every other
        // type, including the user's own, gets the music icon.
        int icon= listType.equals(ItemsList.GroupsPlaylistsVk)?R.drawable.icon_vk_groups:
                (listType.equals(ItemsList.FriendsPlaylistVk)?R.drawable.icon_vk_friends:R.drawable.icon_music);
        setTitleAndIcon(title, icon);
	}
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        listType=AppUtils.itemsListFromOrdinal(getArguments().getInt("icon"));
        // Only the user's own playlists get a custom menu: bar_playlist normally, or bar_ordinal
        // while searching. When nested in a parent fragment, searching also swaps the action-bar
        // title for its custom view.
        if (listType.equals(ItemsList.MyPlaylistsVk))
        {
            if (!searchActive){
            inflater.inflate(R.menu.bar_playlist,menu);
            }
        else
            {
               inflater.inflate(R.menu.bar_ordinal, menu);
                if (getParentFragment() != null) {
                    ActionBar act = getActivity().getActionBar();
                    act.setDisplayShowCustomEnabled(true);
                    act.setDisplayShowTitleEnabled(false);}
            }
        }
        else super.onCreateOptionsMenu(menu, inflater);

    }
	@Override
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        boolean handled=true;
        switch (aItem.getItemId())
        {

                     case R.id.itemNewPlaylist:
                         // Mode 1 opens the dialog for creating a playlist; its tag must stay
                         // "tag_create" so onActivityCreated can find it after recreation.
                         NewPlaylistDialog dialog=NewPlaylistDialog.newInstanceWithCount(1,
                                 adapter==null?0:adapter.getCount());
                         dialog.setCallback(createListener);
                         dialog.show(getActivity().getSupportFragmentManager(),"tag_create");
                         break;
            default:
                handled=super.onOptionsItemSelected(aItem);
        }

        return  handled;
    }
    final void saveItems()
    {
        // The thread reads the items field when it runs, not when saveItems is called, so a later
        // reassignment of items can change what gets written.
        Thread th=new Thread(new Runnable() {
            @Override
            public void run() {
                ListFileStore store=new ListFileStore(AudioAlbum.class);
                store.writeList(items);
            }
        });
        th.start();
    }
	  @Override
	    protected void loadData(boolean flush) {
	    	 AlbumsTask task=new AlbumsTask(getActivity());
	    	 task.setListener(this);
             boolean my= listType.equals(ItemsList.MyPlaylistsVk);
	    	 // A flush is honoured only for the user's own playlists. For example,
	    	 // FriendsPlaylistVk with flush true passes false, vkId, false, false.
	    	 task.execute(flush && my,this.vkId,listType.equals(ItemsList.GroupsPlaylistsVk),my);
	    }
	@Override
	protected void populateAdapter(ArrayList items) {
		// Keeps the loaded list in the arguments under "playlists".
		getArguments().putParcelableArrayList("playlists",items);
		if (adapter == null) {
			// The adapter is created once, with the album action menu for the user's own playlists
			// and an empty menu otherwise. Later loads reuse it, un-hide it and swap its items.
			adapter = new PlaylistAdapter(this,getActivity(), items,this,listType.equals(ItemsList.MyPlaylistsVk)? R.menu.action_vk_album:R.menu.bar_empty);
             listView.setAdapter(adapter);
		} else {
        // A nested fragment's list view can lose its adapter, so the existing adapter is attached
        // again.
        if (getParentFragment()!=null && listView.getAdapter()==null){listView.setAdapter(adapter);}
		adapter.hidden=false;
		adapter.setItems(items);
		}
	}
    @Override
    protected ArrayList filterItems(String query) {
        ArrayList<AudioAlbum> result = new ArrayList<AudioAlbum>();
        for (AudioAlbum item : ((ArrayList<AudioAlbum>) items)) {
            // Titles are lower-cased but the query is used as given, so the caller must pass a
            // lower-case query for mixed-case titles to match.
            if (item.title.toLowerCase()
                    .contains(query)
                    ) {
                result.add(item);
            }
        }
        return result;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        AudioAlbum item=(AudioAlbum)(adapter.getItemAt(position));
        AbstractVkListFragment fragment;
        // The user's own playlists open an editable playlist view by album id; other owners'
        // playlists open a track list that also needs the owner's vkId.
        if (listType.equals(ItemsList.MyPlaylistsVk))
        {
        fragment=  ListPlaylistVkFragment.newInstance(item.title, null,item.album_id);
        }
        else
        {
            fragment=  ListVkTracksFragment.newInstance(
                    item.title, listType, null, item.album_id, vkId);
        }
        MainActivity act=getMainActivity();
        // Touch mode 1 is set before replacing this fragment, matching the mode the host uses for
        // its first page.
        act.getSlidingMenu().setTouchModeAbove(1);
        replaceFragment(fragment, true);
    }
    void deletePlaylist(int position) {
        DeleteAudioTask task = new DeleteAudioTask(getActivity());
        task.setListener(new TaskListener<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                handleResult(result);
            }

            @Override
            public void onError(String errorString) {
                if (!isDetached() && getActivity() != null) {
                    ToastUtils.showToast(getString(R.string.error) + " " + errorString,getActivity());
                }
            }

            public void handleResult(Boolean result) {
                if (!PlaylistVkFragment.this.isUnavailable()) {
                    if (result) {
                        // On success, the row is removed from the adapter. With no search active,
                        // the adapter list becomes the full list. Otherwise the same album object
                        // is also removed from the full items list, so the filtered and full lists
                        // stay in sync before saving.
                        if (items != null && items.size() > position) {
                            AudioAlbum removed = (AudioAlbum) adapter.getItemAt(position);
                            adapter.removeItemAt(position);
                            if (AudioFileUtils.isBlank(getSearchText())) {
                                items = adapter.items;
                            } else {
                                items.remove(removed);
                            }
                            saveItems();
                        }
                    } else {
                        ToastUtils.showToast(R.string.error, getActivity());
                    }
                }
            }
        });
        // The album id is read at the position when the task starts, so the position must still be
        // valid at that point.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,((AudioAlbum)adapter.getItemAt(position)).album_id);
        }
        int editPosition=666;
        /**
         * Records the row to rename for editListener and opens the dialog in mode 2 under
         * "tag_edit", the tag onActivityCreated looks up.
         */
        void showEditDialog(int position)
        {
            editPosition=position;
            NewPlaylistDialog dialog=NewPlaylistDialog.newInstanceWithCount(2,
            adapter==null?0:adapter.getCount());
            dialog.setCallback(editListener);
            dialog.show(getActivity().getSupportFragmentManager(),"tag_edit");
        }
}
