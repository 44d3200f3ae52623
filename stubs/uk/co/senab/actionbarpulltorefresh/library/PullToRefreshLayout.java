// Stand-in for the ActionBar-PullToRefresh fork's PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** FrameLayout that passes its touches to a {@link PullToRefreshAttacher}. */
public class PullToRefreshLayout extends FrameLayout {
    private PullToRefreshAttacher attacher;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    /** Registers each current child with the attacher, using the class or default delegate. */
    public void addAllChildrenAsPullable() {
        if (attacher == null) return;
        for (int i = 0; i < getChildCount(); i++) {
            attacher.addRefreshableView(getChildAt(i), null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (attacher != null && attacher.handleTouch(ev, true)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return (attacher != null && attacher.handleTouch(ev, false)) || super.onTouchEvent(ev);
    }
}
