/*
 * Plain BaseAdapter over an ArrayList, without menus: the row count is the list size, and getItem
 * returns null, so rows are read through getItemAt. setItems and addItem change the list and then
 * redraw. Subclasses supply getView using the stored inflater and context.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ItemListAdapter extends BaseAdapter {
    protected final Context context;
    protected final LayoutInflater inflater;
    public ArrayList items;

    public ItemListAdapter(Context context, ArrayList items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public Object getItemAt(int position) {
        return items.get(position);
    }
}
