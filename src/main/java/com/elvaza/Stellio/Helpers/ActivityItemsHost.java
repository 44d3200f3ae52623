/*
 * Lets an object open a list of items from a start position and expose its Activity.
 */
package com.elvaza.Stellio.Helpers;

import android.app.Activity;

import com.elvaza.Stellio.Utils.ItemsList;

import java.util.ArrayList;

public interface ActivityItemsHost {
    void openItems(ItemsList itemsList, ArrayList items, int startAt);

    Activity getActivity();
}
