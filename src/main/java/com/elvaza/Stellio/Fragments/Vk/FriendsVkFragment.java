/*
 * Lists the user's friends. loadData runs a UsersTask whose result reaches the base class's
 * showItems, the search filter matches first or last names, and tapping a friend opens that
 * friend's music in a MyMusicHostFragment keyed by the friend's uid.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.UsersTask;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class FriendsVkFragment extends AbstractVkFragment {

    @Override
    protected void loadData(boolean refresh) {
        UsersTask task = new UsersTask(getActivity());
        task.setListener(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, refresh);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long item) {
        return true;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void populateAdapter(ArrayList itemList) {
        // The first result creates and attaches the adapter; later results unhide it, since
        // buildSearchState hides it on errors, and swap in the new list.
        if (adapter == null) {
            adapter = new FriendsAdapter(getActivity(), itemList, this, R.menu.bar_empty);
            listView.setAdapter(adapter);
        } else {
            adapter.hidden = false;
            adapter.setItems(itemList);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList filterItems(String query) {
        ArrayList new_data = new ArrayList();
        for (Object dat : items) {
            User user = (User) dat;
            // The query arrives lowercased from onSearchQueryChanged; an empty query matches every
            // friend, and a match on either name is enough.
            if (user.first_name.toLowerCase().contains(query) || user.last_name.toLowerCase().contains(query))
                new_data.add(dat);
        }
        return new_data;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleAndIcon(getResources().getString(R.string.Friends), R.drawable.icon_vk_friends);
    }

    public void onItemClick(AdapterView<?> parent, View view, int index, long item) {
        User user = (User) adapter.getItemAt(index);
        // The title is first and last name joined by a space, for example "Anna Smith".
        replaceFragment(MyMusicHostFragment.newInstance(user.first_name + " " + user.last_name, ItemsList.FriendsMusicVk, user.uid), true);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter!= null) adapter.reset();
    }
}
