// Stand-in for the ActionBar-PullToRefresh fork's header transformer base class.
package uk.co.senab.actionbarpulltorefresh.library;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Shows and hides the inflated refresh header and tints the first ProgressBar found in it.
 * Without a header view only the shown state is tracked.
 */
public abstract class HeaderTransformer {
    private View headerView;
    private ProgressBar progressBar;
    private Integer progressBarColor;
    private boolean shown;

    /** Called by the attacher once the header layout is inflated (hidden at first). */
    void onViewCreated(View header) {
        headerView = header;
        progressBar = findProgressBar(header);
        if (header != null) header.setVisibility(shown ? View.VISIBLE : View.GONE);
        applyColor();
    }

    /** Tints the header's progress bar; kept for a header inflated later. */
    public void setProgressBarColor(int color) {
        progressBarColor = color;
        applyColor();
    }

    void showHeaderView() {
        shown = true;
        if (headerView != null) headerView.setVisibility(View.VISIBLE);
    }

    void hideHeaderView() {
        if (!shown) return;
        shown = false;
        if (headerView != null) headerView.setVisibility(View.GONE);
        onHeaderHidden();
    }

    /** Called each time a shown header is hidden. */
    protected void onHeaderHidden() {
    }

    private void applyColor() {
        if (progressBar == null || progressBarColor == null) return;
        tint(progressBar.getIndeterminateDrawable());
        tint(progressBar.getProgressDrawable());
        progressBar.invalidate();
    }

    private void tint(Drawable d) {
        if (d != null) d.setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
    }

    private static ProgressBar findProgressBar(View v) {
        if (v instanceof ProgressBar) return (ProgressBar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ProgressBar p = findProgressBar(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }
}
