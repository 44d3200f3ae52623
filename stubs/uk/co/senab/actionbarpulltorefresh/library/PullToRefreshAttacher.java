// Stand-in for the ActionBar-PullToRefresh fork's PullToRefreshAttacher.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Watches touches on the refreshable views (fed by {@link PullToRefreshLayout}). A pull down that
 * starts where the view's delegate is ready and travels a third of the view's height shows the
 * header and calls the {@link OnRefreshListener}.
 */
public class PullToRefreshAttacher {
    /** Used for views with no delegate of their own: ready when the view can't scroll further up. */
    private static final ViewDelegate AT_TOP = (view, x, y) -> !view.canScrollVertically(-1);

    private final HeaderTransformer transformer;
    private final Map<View, ViewDelegate> refreshableViews = new LinkedHashMap<>();
    private final Map<Class<?>, ViewDelegate> classDelegates = new LinkedHashMap<>();
    private final int touchSlop;
    private final int[] location = new int[2];
    private OnRefreshListener listener;
    private boolean refreshing;
    private View pullView;
    private boolean pulling;
    private float startX, startY;

    /**
     * Inflates the options' header layout into headerContainer (if both are given), hidden until a
     * refresh starts.
     */
    public PullToRefreshAttacher(Activity activity, Options options, FrameLayout headerContainer) {
        if (options == null) options = new Options.Builder().build();
        transformer = options.headerTransformer;
        Context context = headerContainer != null ? headerContainer.getContext() : activity;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        View header = null;
        if (headerContainer != null && options.headerLayout != 0) {
            header = LayoutInflater.from(context).inflate(options.headerLayout, headerContainer, false);
            headerContainer.addView(header);
        }
        transformer.onViewCreated(header);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Uses delegate for every refreshable view of the given class that has no delegate of its own. */
    public void useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
        classDelegates.put(viewClass, delegate);
    }

    /**
     * Makes view pullable; delegate may be null to use the class or default delegate (a view
     * added again with null keeps its own delegate).
     */
    public void addRefreshableView(View view, ViewDelegate delegate) {
        if (delegate != null || !refreshableViews.containsKey(view)) refreshableViews.put(view, delegate);
    }

    /** Shows or hides the header; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) transformer.showHeaderView();
        else transformer.hideHeaderView();
    }

    /**
     * Follows one touch event. With intercept set (called from onInterceptTouchEvent) returns true
     * once a pull has begun, so the layout takes the gesture from its child; otherwise returns
     * true while the gesture may still become a pull.
     */
    boolean handleTouch(MotionEvent ev, boolean intercept) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                startX = ev.getRawX();
                startY = ev.getRawY();
                pullView = refreshing ? null : findReadyView(startX, startY);
                return !intercept && pullView != null;
            case MotionEvent.ACTION_MOVE:
                if (pullView == null) return false;
                float dx = ev.getRawX() - startX, dy = ev.getRawY() - startY;
                if (!pulling) {
                    if (dy < -touchSlop || (Math.abs(dx) > touchSlop && Math.abs(dx) > dy)) {
                        pullView = null;
                        return false;
                    }
                    pulling = dy > touchSlop;
                }
                if (pulling && dy >= Math.max(touchSlop, pullView.getHeight() / 3f)) {
                    View view = pullView;
                    pullView = null;
                    pulling = false;
                    setRefreshing(true);
                    if (listener != null) listener.onRefreshStarted(view);
                    return true;
                }
                return pulling || !intercept;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = pullView != null && (pulling || !intercept);
                pullView = null;
                pulling = false;
                return handled;
            default:
                return false;
        }
    }

    /** The innermost shown refreshable view under the screen point, if its delegate is ready. */
    private View findReadyView(float rawX, float rawY) {
        View best = null;
        float bestX = 0, bestY = 0;
        for (View v : refreshableViews.keySet()) {
            if (!v.isShown()) continue;
            v.getLocationOnScreen(location);
            float x = rawX - location[0], y = rawY - location[1];
            if (x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) continue;
            if (best == null || isAncestor(best, v)) {
                best = v;
                bestX = x;
                bestY = y;
            }
        }
        return best != null && delegateFor(best).isReadyForPull(best, bestX, bestY) ? best : null;
    }

    private ViewDelegate delegateFor(View view) {
        ViewDelegate own = refreshableViews.get(view);
        if (own != null) return own;
        for (Map.Entry<Class<?>, ViewDelegate> e : classDelegates.entrySet()) {
            if (e.getKey().isInstance(view)) return e.getValue();
        }
        return AT_TOP;
    }

    private static boolean isAncestor(View ancestor, View view) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }
}
