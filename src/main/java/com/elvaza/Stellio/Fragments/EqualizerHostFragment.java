/*
 * Hosts the equalizer screen as three tabs in a FragmentTabHost: band controls plus two effect
 * pages, each a child fragment found later by its tab tag. While it is shown, the action bar gets
 * a clickable custom view that opens the current tab's presets dialog, and the one menu item it
 * handles opens that tab's new-playlist dialog. Tab backgrounds are tinted with PlaybackFragment's
 * current color filter on entry, and later filter changes arrive through the listener it
 * registers. tabHost is built in onCreateView before onActivityCreated reads it, and onDestroyView
 * clears it and restores the plain action bar. Static helpers store equalizer values in the
 * "bounds" preferences and read a tab index from a view tag.
 */
package com.elvaza.Stellio.Fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ScreenUtils;

public class EqualizerHostFragment extends BaseFragment implements View.OnClickListener, ColorFilterListener {

    /**
     * Non-null only between onCreateView and onDestroyView; the click, menu and color callbacks
     * read it directly.
     */
    private FragmentTabHost tabHost;

    public EqualizerHostFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the bar_equalizer items never
        // appear.
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.equalizer_host, container, false);
        tabHost = (FragmentTabHost) root.findViewById(android.R.id.tabhost);

        // setup must come before any addTab. The child fragment manager holds the tab fragments
        // under their tab tags, so "Bands", "Effects1" and "Effects2" here must match the
        // findFragmentByTag strings used below.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // Tabs are added in the order Bands, Effects1, Effects2, giving indexes 0, 1 and 2 that
        // every switch on getCurrentTab relies on.
        TabHost.TabSpec spec = tabHost.newTabSpec("Bands");
        spec.setIndicator(createTabIndicator(R.drawable.icon_bands_equalizer, "Bands"));
        tabHost.addTab(spec, EqualizerBandsFragment.class, null);

        spec = tabHost.newTabSpec("Effects1");
        spec.setIndicator(createTabIndicator(R.drawable.icon_krytelki_equalizer, "Effects1"));
        tabHost.addTab(spec, EqualizerEffFirstFragment.class, null);

        spec = tabHost.newTabSpec("Effects2");
        spec.setIndicator(createTabIndicator(R.drawable.icon_bands_equalizer, "Effects2"));
        tabHost.addTab(spec, EqualizerEffSecondFragment.class, null);

        return root;
    }

    /**
     * Builds one tab header from tab_equalizer: the icon, the tag as label text, and a fixed
     * height from equalizer_tab_height. The Effects2 tab reuses the bands icon, turned 90 degrees
     * and pushed down by 3 dp.
     */
    private View createTabIndicator(int icon, String tag) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.tab_equalizer, null);
        ImageView v = (ImageView) root.findViewById(R.id.imageIcon);
        if (tag.equals("Effects2")) {
            v.setPadding(0, ScreenUtils.dipToPixels(getResources(), 3), 0, 0);
            v.setRotation(90);
        }
        v.setImageResource(icon);
        TextView txt = (TextView) root.findViewById(R.id.textTab);
        txt.setText(tag);
        int height = Math.round(getResources().getDimension(R.dimen.equalizer_tab_height));
        // Width 0 with weight 1 makes the three headers split the tab row evenly, each taking a
        // third.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height);
        lp.weight = 1;
        root.setLayoutParams(lp);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActionBar actionBar = getMainActivity().getActionBar();
        // Undoes the custom-view action bar set up in onActivityCreated(Bundle).
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        tabHost = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Final because the delayed Runnable below reads it.
        final MainActivity a = getMainActivity();
        ActionBar actionBar = a.getActionBar();
        actionBar.setIcon(R.drawable.icon_equalizer);
        // The title shows only on large screens or in landscape, while the custom presets view is
        // always enabled.
        actionBar.setDisplayShowTitleEnabled(ScreenUtils.isLargeScreen(getResources()) || ScreenUtils.isLandscape(getResources()));
        actionBar.setTitle(R.string.equalizer);
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = LayoutInflater.from(a);
        // Inflated with no parent, so layout params are set by hand before it goes into the action
        // bar.
        View v = inflater.inflate(R.layout.edit_presets, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        v.setLayoutParams(lp);
        // The title text view is kept in the public titleView field.
        titleView = (TextView) v.findViewById(R.id.textCompoundTitle);
        // A click on this view reaches onClick, which opens the presets dialog of whichever tab is
        // current.
        v.setOnClickListener(this);
        actionBar.setCustomView(v);
        // Runs after a 3 ms delay on the handler of the thread running this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                a.getSlidingMenu().setTouchModeAbove(2);
            }
        }, 3);

        // Tints the tabs with the current filter on entry. Later changes arrive through
        // onColorFilterChanged once this fragment is registered as the listener.
        TabWidget tw = tabHost.getTabWidget();
        tw.setDividerPadding(0);
        // The bound of 3 matches the three tabs added in onCreateView.
        for (int i = 0; i < 3; i++) {
            View tabView = tw.getChildAt(i);
            Drawable d = tabView.getBackground();
            d.setColorFilter(PlaybackFragment.currentColorFilter);
        }
        // Registered after the initial tint, so only later changes go through
        // onColorFilterChanged.
        a.playbackFragment.setColorFilterListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bar_equalizer, menu);
    }

    public TextView titleView;

    /**
     * Only itemNewPlaylist is handled here, and it goes to the current tab's fragment. It returns
     * true even when no fragment is found or isDetached() is true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.itemNewPlaylist: {
                // Maps the tab index to its tag and fragment class; a missing or detached fragment
                // is skipped silently.
                switch (tabHost.getCurrentTab()) {
                    case 0: {
                        EqualizerBandsFragment fragment = (EqualizerBandsFragment) getChildFragmentManager().findFragmentByTag("Bands");
                        if (fragment != null && !fragment.isDetached())
                            fragment.showNewPlaylistDialog();
                        break;
                    }
                    case 1:  {
                        EqualizerEffFirstFragment fragment = (EqualizerEffFirstFragment) getChildFragmentManager().findFragmentByTag("Effects1");
                        if (fragment != null && !fragment.isDetached())
                            fragment.showNewPlaylistDialog();
                        break;
                    }
                    case 2:  {
                        EqualizerEffSecondFragment fragment = (EqualizerEffSecondFragment) getChildFragmentManager().findFragmentByTag("Effects2");
                        if (fragment != null && !fragment.isDetached())
                            fragment.showNewPlaylistDialog();
                        break;
                    }
                }
                ret = true;
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Opens the presets dialog of the fragment behind the current tab, using the same
        // index-to-tag mapping as onOptionsItemSelected; nothing happens when that fragment is
        // missing or detached.
        switch (tabHost.getCurrentTab()) {
            case 0: {
                EqualizerBandsFragment fragment = (EqualizerBandsFragment) getChildFragmentManager().findFragmentByTag("Bands");
                if (fragment != null && !fragment.isDetached())
                    fragment.showPresetsDialog();
                break;
            }
            case 1:  {
                EqualizerEffFirstFragment fragment = (EqualizerEffFirstFragment) getChildFragmentManager().findFragmentByTag("Effects1");
                if (fragment != null && !fragment.isDetached())
                    fragment.showPresetsDialog();
                break;
            }
            case 2:  {
                EqualizerEffSecondFragment fragment = (EqualizerEffSecondFragment) getChildFragmentManager().findFragmentByTag("Effects2");
                if (fragment != null && !fragment.isDetached())
                    fragment.showPresetsDialog();
                break;
            }
        }
    }

    /**
     * Stores value under "equalF" plus id, so id 3 gives "equalF3", a key separate from the
     * "equal3" used by saveEqualInt.
     */
    public static void saveEqualFloat(float value, int id, SharedPreferences bounds) {
        SharedPreferences.Editor editor = bounds.edit();
        editor.putFloat("equalF" + id, value);
        editor.commit();
        editor.apply();
    }

    /**
     * Stores value under "equal" plus id, so id 5 gives "equal5".
     */
    public static void saveEqualInt(int value, int id, SharedPreferences bounds) {
        SharedPreferences.Editor editor = bounds.edit();
        editor.putInt("equal" + id, value);
        editor.commit();
        editor.apply();
    }

    /**
     * Accepts an Integer tag as is or a String tag parsed as a decimal, so "2" gives 2. Any other
     * tag type throws IllegalArgumentException, and a non-numeric String throws
     * NumberFormatException from parseInt.
     */
    public static int getTabIndex(View v) {
        final Object tag = v.getTag();
        int index;
        if (tag instanceof Integer)
            index = (Integer) tag;
        else if (tag instanceof String)
            index = Integer.parseInt((String) tag);
        else
            throw new IllegalArgumentException("tag not instance of Integer and String");
        return index;
    }

    @Override
    public void onColorFilterChanged(ColorFilter colorFilter) {
        // Updates are skipped while the fragment is not visible.
        if (isVisible()) {

            // Only the current tab's fragment gets the new filter, and each fragment class takes
            // it through its own method.
            switch (tabHost.getCurrentTab()) {
                case 0: {
                    EqualizerBandsFragment fragment = (EqualizerBandsFragment) getChildFragmentManager().findFragmentByTag("Bands");
                    if (fragment != null && !fragment.isDetached()) {
                        fragment.setBandColorFilter(colorFilter);
                    }
                    break;
                }
                case 1:  {
                    EqualizerEffFirstFragment fragment = (EqualizerEffFirstFragment) getChildFragmentManager().findFragmentByTag("Effects1");
                    if (fragment != null && !fragment.isDetached()) {
                        fragment.applySeekColor(colorFilter);
                    }
                    break;
                }
                case 2:  {
                    EqualizerEffSecondFragment fragment = (EqualizerEffSecondFragment) getChildFragmentManager().findFragmentByTag("Effects2");
                    if (fragment != null && !fragment.isDetached()) {
                        fragment.applyColorFilter(colorFilter);
                    }
                    break;
                }
            }
            TabWidget tw = tabHost.getTabWidget();
            // Unlike the child fragments, all three tab backgrounds are retinted, whichever tab is
            // current.
            for (int i = 0; i < 3; i++) {
                View tabView = tw.getChildTabViewAt(i);
                Drawable d = tabView.getBackground();
                d.setColorFilter(colorFilter);
            }
        }
    }

    /**
     * Opens the preferences file named "bounds" in multi-process mode, so the platform re-reads it
     * from disk when it is opened again.
     */
    public static SharedPreferences getBoundsPreferences(Context context) {
        return context.getSharedPreferences("bounds", Context.MODE_MULTI_PROCESS);
    }
}
