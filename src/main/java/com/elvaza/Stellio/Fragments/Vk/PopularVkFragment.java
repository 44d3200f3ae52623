/*
 * Lists the entries from PopularData.getAll in a GenreAdapter. Tapping an entry opens a
 * ListVkTracksFragment with that entry's title and id and the PopularVk list type. Data is local,
 * so loadData ignores force, and search filters the same list by title.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvaza.Stellio.Datas.PopularData;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public class PopularVkFragment extends AbstractVkFragment {
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitleAndIcon(getResources().getString(R.string.popular), R.drawable.icon_popular);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PopularData popular = (PopularData)adapter.getItemAt(position);
		replaceFragment(ListVkTracksFragment.newInstance(popular.getTitle(), ItemsList.PopularVk,
			 null, popular.getId()), true);
	}

	@Override
	protected void loadData(boolean force) {
		items =PopularData.getAll();
		showItems(items);
	}

	@Override
	protected void populateAdapter(ArrayList listData) {
		// Both branches use the items field; the listData argument is not read.
		if (adapter == null) {
			adapter = new GenreAdapter(getActivity(), items, this, R.menu.bar_empty);
			listView.setAdapter(adapter);
		} else {
			// The existing adapter is unhidden before the items are swapped in.
			adapter.hidden = false;
			adapter.setItems(items);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected ArrayList<?> filterItems(String query) {
		ArrayList<PopularData> ret = new ArrayList<PopularData>();
		for (PopularData pd : (ArrayList<PopularData>) items)
			if (pd.getTitle().toLowerCase().contains(query))
				ret.add(pd);
		return ret;
	}
}
