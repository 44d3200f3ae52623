/*
 * Base for list adapters whose rows have a popup menu. A click on a view with id imageDots opens
 * the menu for the row index stored in that view's tag. The row stays highlighted until the menu
 * is dismissed, and the chosen item is passed with that index to the MenuActionListener.
 * Subclasses give the real row count through getItemCount, which getCount hides behind the hidden
 * flag.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import com.elvaza.Stellio.R;

public abstract class MenuAdapter extends BaseAdapter implements View.OnClickListener, PopupMenu.OnDismissListener, PopupMenu.OnMenuItemClickListener {
    protected final int menuResId;
    protected final Context context;
    protected final LayoutInflater inflater;
    private final MenuActionListener listener;
    protected int menuPosition;
    public boolean hidden;
    protected int highlightPosition;

    public MenuAdapter(Context context, MenuActionListener listener, int menuResId) {
        this.listener = listener;
        this.menuResId = menuResId;
        this.context = context;
        // sentinel: no row highlighted
        highlightPosition = 519815;
        hidden = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reset() {
    }

    public abstract int getItemCount();

    public void showMenu(final int position, final View v) {
        menuPosition = position;
        highlightPosition = position;
        ((View) v.getParent()).setBackgroundResource(R.drawable.track_selector_reverse);
        PopupMenu popup = new PopupMenu(context, v);
        popup.inflate(menuResId);
        popup.setOnMenuItemClickListener(this);
        popup.setOnDismissListener(this);
        popup.show();
    }

    @Override
    public void onDismiss(final PopupMenu menu) {
        highlightPosition = 519815;
        // Redraws so that getView drops the highlight background from the row.
        notifyDataSetChanged();
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.imageDots:
                showMenu((int) v.getTag(), v);
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem menuItem) {
        if (listener != null) {
            listener.onMenuItemAction(menuItem, menuPosition);
        }
        return false;
    }

    @Override
    public final int getCount() {
        // Reporting zero empties the list without touching the data, so setHidden(false) brings
        // every row back.
        if (hidden) {
            return 0;
        }
        return getItemCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setHidden(boolean value) {
        hidden = value;
        notifyDataSetChanged();
    }
}
