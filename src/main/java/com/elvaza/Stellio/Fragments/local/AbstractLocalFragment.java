/*
 * Adds pull-to-refresh and external-storage handling to the search fragments: when storage is not
 * mounted the list is hidden and the USB state is shown, otherwise the list returns. Subclasses
 * implement onLoadStart and onLoadStop to hide and show their items, and must create listView2 in
 * their own onViewCreated before onActivityCreated runs. Each state change calls
 * setupPullToRefresh again with the stored layout.
 */
package com.elvaza.Stellio.Fragments.local;

import android.os.Bundle;
import android.view.View;

import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Tasks.BackgroundTask;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Views.ErrorStateView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractLocalFragment extends AbstractSearchFragment {


    private PullToRefreshLayout pullToRefreshLayout;
    protected ErrorStateView listView2;

    protected abstract void onLoadStart();

    protected abstract void onLoadStop();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.pullToRefresh);

        getMainActivity().setupPullToRefresh(this, pullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Storage is checked on every activity creation, while a scan is requested only on first
        // creation, when there is no saved state.
        boolean isMounted = AudioFileUtils.isExternalStorageMounted();
        if (!isMounted) {
            reloadList();
        }
        if (savedInstanceState == null) {
            getMainActivity().scanIfNeeded();
        }
    }

    /**
     * Hides items through the subclass hook, then shows the USB state; the refresh setup is
     * skipped when no pull-to-refresh view was found.
     */
    protected void reloadList() {
        onLoadStart();
        listView2.showUsb();
        if (pullToRefreshLayout != null) {
            getMainActivity().setupPullToRefresh(this, pullToRefreshLayout);
        }
    }

    protected void showEmptyState() {
        listView2.showError();
        if (pullToRefreshLayout != null) {
            getMainActivity().setupPullToRefresh(this, pullToRefreshLayout);
        }
    }

    @Override
    public void onRepeatChanged(boolean isRepeat) {
        boolean isMounted = AudioFileUtils.isExternalStorageMounted();
        if (!isMounted) {
            reloadList();
        } else {
            // With storage mounted, the error view is removed and the subclass shows its items
            // again.
            listView2.detach();
            onLoadStop();
        }

    }

    @Override
    public void onPositionChanged(int position) {
        // empty
    }

    @Override
    public void onPlaybackChanged() {
        if (!AudioFileUtils.isExternalStorageMounted()) {
            reloadList();
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull while a background task runs is ignored, so a second scan is never started.
        if (BackgroundTask.running) {
            return;
        }
        MainActivity mainActivity = getMainActivity();
        mainActivity.startScan();
    }

}
