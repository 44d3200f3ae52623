/*
 * Backs a menu-enabled list with an ArrayList: the row count is the list size, and rows are read,
 * replaced or removed by index. setItems, setItemAt and removeItemAt each call
 * notifyDataSetChanged so the list redraws. It also keeps the playing source path and its row
 * index for subclasses to mark that row.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;

import java.util.ArrayList;

public abstract class ArrayMenuAdapter extends MenuAdapter {
    public ArrayList items;
    protected String source;
    protected int playingPosition;

    public ArrayMenuAdapter(Context context, ArrayList items, MenuActionListener listener, int menuResId) {
        super(context, listener, menuResId);
        this.items = items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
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
    public int getItemCount() {
        return items.size();
    }

    public Object getItemAt(int position) {
        return items.get(position);
    }

    public void setItemAt(int pos, Object item) {
        items.set(pos, item);
        notifyDataSetChanged();
    }

    public void removeItemAt(final int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; the caller must refresh the list to move the playing mark.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
    }

    public void setPlaying(String source, int playingPosition) {
        this.source = source;
        this.playingPosition = playingPosition;
    }
}
