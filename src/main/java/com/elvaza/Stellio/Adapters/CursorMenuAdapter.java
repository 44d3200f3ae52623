/*
 * Backs a menu-enabled list with a database cursor that subclasses create through queryCursor; the
 * cursor is queried on first count and replaced on each filter.
 */
package com.elvaza.Stellio.Adapters;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorMenuAdapter extends MenuAdapter {
    protected Cursor cursor;

    public CursorMenuAdapter(Context context, MenuActionListener listener, int menuResId) {
        super(context, listener, menuResId);
    }

    @Override
    protected void finalize() throws Throwable {
        if (cursor != null) {
            cursor.close();
        }
        super.finalize();
    }

    @Override
    public int getItemCount() {
        // The first query runs on first use, once the subclass has set its fields.
        if (cursor == null) cursor = queryCursor("");
        return cursor.getCount();
    }

    public abstract Cursor queryCursor(String query);

    /**
     * The old cursor is closed only after the list has been told to rebind from the new one. It is
     * not closed if queryCursor returned the same object, since that would close the live cursor.
     */
    public void applyFilter(String query) {
        Cursor old = cursor;
        cursor = queryCursor(query);
        notifyDataSetChanged();
        if (old != null && old != cursor) old.close();
    }
}
