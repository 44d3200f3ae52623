/*
 * Adds multi-select to an array-backed menu list: one boolean per item marks which rows are
 * selected, and a null array means selection mode is off, which the subclasses' getView checks.
 * startSelection creates the array and selects the first row. toggleSelection flips one more row
 * and repaints that row's view directly, and clearSelection leaves the mode.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.view.View;

import com.elvaza.Stellio.R;

import java.util.ArrayList;

public abstract class SelectableAdapter extends ArrayMenuAdapter {
    protected boolean[] selection;
    private int selectionCount;

    public SelectableAdapter(ArrayList items, Context context, MenuActionListener listener, int menuResId, String source, int playingPosition) {
        super(context, items, listener, menuResId);
        this.source = source;
        this.playingPosition = playingPosition;
    }

    public boolean[] getSelection() {
        return selection;
    }

    public void startSelection(final int position, View trackContainer) {
        selection = new boolean[items.size()];
        toggleSelection(position, trackContainer);
        notifyDataSetChanged();
        selectionCount = 1;
    }

    public void clearSelection() {
        selection = null;
        selectionCount = -1;
        notifyDataSetChanged();
    }

    public int getSelectionCount() {
        return selectionCount;
    }

    /**
     * Requires startSelection to have run first; the array is sized to the list at that moment,
     * and the given view must contain linearItemTrack.
     */
    public void toggleSelection(final int position, View trackContainer) {
        selection[position] = !selection[position];
        if (selection[position]) {
            selectionCount++;
            trackContainer.findViewById(R.id.linearItemTrack).setBackgroundResource(R.drawable.track_selector_reverse);
        } else {
            selectionCount--;
            trackContainer.findViewById(R.id.linearItemTrack).setBackgroundDrawable(null);
        }
    }
}
