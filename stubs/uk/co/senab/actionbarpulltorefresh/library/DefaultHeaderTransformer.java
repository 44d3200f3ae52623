// Stand-in for the ActionBar-PullToRefresh fork's DefaultHeaderTransformer (activity header).
package uk.co.senab.actionbarpulltorefresh.library;

/** Header transformer for R.layout.default_header that reports when the header hides. */
public class DefaultHeaderTransformer extends HeaderTransformer {
    private HeaderVisibilityCallback visibilityCallback;

    public void setVisibilityCallback(HeaderVisibilityCallback callback) {
        visibilityCallback = callback;
    }

    @Override
    protected void onHeaderHidden() {
        if (visibilityCallback != null) visibilityCallback.onHeaderHidden();
    }
}
