// Stand-in for the ActionBar-PullToRefresh fork's header visibility callback.
package uk.co.senab.actionbarpulltorefresh.library;

/** Told by {@link DefaultHeaderTransformer} when the refresh header is hidden again. */
public interface HeaderVisibilityCallback {
    void onHeaderHidden();
}
