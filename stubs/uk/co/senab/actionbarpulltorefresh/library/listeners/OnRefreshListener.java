// Stand-in for the ActionBar-PullToRefresh fork's listeners.OnRefreshListener.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Told when the user has pulled a refreshable view far enough to start a refresh. */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
