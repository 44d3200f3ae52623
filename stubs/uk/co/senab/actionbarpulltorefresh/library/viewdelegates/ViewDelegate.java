// Stand-in for the ActionBar-PullToRefresh fork's viewdelegates.ViewDelegate.
package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

/** Decides whether a pull may start on a view. */
public interface ViewDelegate {
    /**
     * @param x touch position relative to the view's left edge
     * @param y touch position relative to the view's top edge
     * @return true when a downward pull at this point should start a refresh
     */
    boolean isReadyForPull(View view, float x, float y);
}
