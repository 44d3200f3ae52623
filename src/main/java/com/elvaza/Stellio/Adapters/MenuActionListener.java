/*
 * Receives the popup menu item that was chosen and the row index the menu was opened for.
 */
package com.elvaza.Stellio.Adapters;

import android.view.MenuItem;

public interface MenuActionListener {
    public void onMenuItemAction(MenuItem item, int position);
}
