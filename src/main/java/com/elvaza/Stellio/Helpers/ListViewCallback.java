/*
 * Receives track-list updates, page selection, and clear, done and refresh events.
 */
package com.elvaza.Stellio.Helpers;

import java.util.ArrayList;

public interface ListViewCallback {
    void onTracksChanged(ArrayList list, int currentTrackHash);

    void onPageSelected(int page);

    void onClear();

    void onDone();

    void onRefresh();
}
