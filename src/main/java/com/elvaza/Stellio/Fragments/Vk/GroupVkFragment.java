/*
 * Lists the user's groups. loadData runs a GroupsTask that reports to the base class, search
 * matches the group name, and tapping a group opens its music in a MyMusicHostFragment keyed by
 * the group id.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.GroupsTask;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class GroupVkFragment extends AbstractVkFragment {
    @Override
    protected void loadData(boolean refresh) {
        GroupsTask task = new GroupsTask(getActivity());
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
        // Created on the first result; on later results the adapter is unhidden after
        // buildSearchState's hiding and given the new list.
        if (adapter == null) {
            adapter = new GroupsAdapter(getActivity(), itemList, this, R.menu.bar_empty);
            listView.setAdapter(adapter);
        } else {
            adapter.hidden = false;
            adapter.setItems(itemList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter!= null) adapter.reset();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayList filterItems(String query) {
        ArrayList new_data = new ArrayList();
        for (Object dat : items) {
            Group group = (Group) dat;
            // Case-insensitive substring match: the query is already lowercased, so "jazz" keeps
            // "Jazz Club", and an empty query keeps every group.
            if (group.name.toLowerCase().contains(query))
                new_data.add(dat);
        }
        return new_data;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleAndIcon(getResources().getString(R.string.Groups), R.drawable.icon_vk_groups);
    }

    public void onItemClick(AdapterView<?> parent, View view, int index, long item) {
        Group group = (Group) adapter.getItemAt(index);
        replaceFragment(MyMusicHostFragment.newInstance(group.name, ItemsList.GroupsMusicVk, group.gid), true);

    }
}
