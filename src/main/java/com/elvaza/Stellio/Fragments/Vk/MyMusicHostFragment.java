/*
 * Hosts a four-page tab pager for VK music sections (audio, wall, playlists, saved), opening the
 * page that matches the list type passed in its arguments. Child pages are found by the tag
 * "android:switcher:<pager id>:<position>". This lookup lets the host forward activity results and
 * colour-filter changes to the visible page. On a page change it also re-points the activity's
 * refresh listener and back handler at that page. onCreateView must run before the page-change,
 * result and colour callbacks, since they all use the pager built there.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.elvaza.Stellio.Cancellable;
import com.elvaza.Stellio.Checkable;
import com.elvaza.Stellio.PlayerCallback;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Fragments.BaseFragment;
import com.elvaza.Stellio.Fragments.ColorFilterListener;
import com.elvaza.Stellio.Fragments.PlaybackFragment;
import com.elvaza.Stellio.Helpers.DebugLog;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ScreenUtils;

import java.util.ArrayList;

public class MyMusicHostFragment extends BaseFragment implements ViewPager.OnPageChangeListener, ColorFilterListener,Checkable{

	ItemsList savedListType=null;
	ItemsList listType;
	String savedTitle=null;
	private String title;
	private ViewPager pager;
	private PagerSlidingTabStrip strip;
	View[] tabs;
    /**
     * The list type is stored as its enum ordinal under "icon", and onCreate converts it back with
     * itemsListFromOrdinal.
     */
    public static MyMusicHostFragment newInstance(String title, ItemsList listType,long vk_id)
	{
    	MyMusicHostFragment myFrag = new MyMusicHostFragment();

		Bundle args = new Bundle();
		args.putInt("icon", listType.ordinal());
        args.putString("title",title);

		args.putLong("vk_id", vk_id);
		myFrag.setArguments(args);

		return myFrag;
	} 

	// Store instance variables based on arguments passed Fragment
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		listType=AppUtils.itemsListFromOrdinal( getArguments().getInt("icon"));
        title=getArguments().getString("title");
	}

	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.vk_host, container,false);
        pager=(ViewPager)view.findViewById(R.id.pagerTabs);
        // A limit of 4 keeps the other pages alive alongside the visible one, so all four tab
        // fragments stay attached while the user switches tabs.
        pager.setOffscreenPageLimit(4);
        strip=(PagerSlidingTabStrip)view.findViewById(R.id.tabs);
        tabs=new View[4];
        tabs[0]=createTab(R.drawable.icon_music_list_vk,getString(R.string.audio));
        tabs[1]=createTab(R.drawable.icon_wall_list_vk,getString(R.string.wall));
        tabs[2]=createTab(R.drawable.icon_playlist_list_vk,getString(R.string.Playlists));
        tabs[3]=createTab(R.drawable.icon_save_list_vk,getString(R.string.saved));
        SharedPreferences saved= AppUtils.getSettingsPrefs(getActivity());
        int pageToLoad;
        // The saved VK list type and title are read only when the stored settings say the last
        // section was not a phone section; otherwise both stay null.
        if (! AppUtils.isPhoneSection(saved)) {
            savedListType = AppUtils.getVkItem(saved);
            savedTitle = saved.getString("title_vk", null);
        }
        // Picks the starting tab from the list type: wall types open page 1, playlist types page
        // 2, saved types page 3, and anything else the audio page 0. For example,
        // FriendsPlaylistVk starts on page 2.
        switch (listType)
         {
             case MyWallVk:
             case FriendsWallVk:
             case GroupsWallVk:
                 pageToLoad=1;
                 break;
             case MyPlaylistsVk:
             case FriendsPlaylistVk:
             case GroupsPlaylistsVk:
                 pageToLoad=2;
                 break;
             case MySavedVk:
             case FriendsSavedVk:
             case GroupsSavedVk:
                 pageToLoad=3;
                 break;
             default:
                 pageToLoad=0;
         }
        MainActivity activity=getMainActivity();
        // Page 0 uses touch mode 1 and every other page uses 2. onPageSelected applies the same rule when
        // the page changes.
        if (pageToLoad==0) activity.getSlidingMenu().setTouchModeAbove(1);
        else activity.getSlidingMenu().setTouchModeAbove(2);
        MyMusicPagerAdapter adapter=new MyMusicPagerAdapter(this,getChildFragmentManager());
        pager.setAdapter(adapter);
        // Passing false jumps straight to the starting page without a scroll animation, before the
        // strip is bound to the pager.
        pager.setCurrentItem(pageToLoad,false);
        strip.setViewPager(pager);
        strip.setOnPageChangeListener(this);
        strip.setDividerPadding(0);
        strip.setDividerColor(Color.parseColor("#494940"));
		return view;
	}
	
	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		super.onActivityResult(aRequestCode, aResultCode, aData);
		DebugLog.logError("onActviityResult called in MyMusicHostFragment ");
		// Forwards the result only to the page currently shown, looked up by its switcher tag; if
		// that page has not been created yet, the result is dropped.
		Fragment childFragment =getChildFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+pager.getCurrentItem());
		if(childFragment != null)
		{
			childFragment.onActivityResult(aRequestCode, aResultCode, aData);
		}
	}
    /**
     * Returns false whenever the first argument is null, even if both are null.
     */
    public static boolean isEqual(Object one,Object two)
    {
        return one!=null && one.equals(two);
    }
    /**
     * Builds child arguments from a copy of this fragment's own arguments, with "icon" replaced by
     * the list to open. When that list and this host's title match the current list and search
     * text, the player's non-empty track list is attached as "tracks". For example, MyWallVk
     * against MyWallVk with equal titles copies the tracks. A null listToOpen fails at ordinal().
     */
    Bundle buildArguments(ItemsList listToOpen, ItemsList currentList, String toSearch)
    {
        Bundle result=(Bundle)getArguments().clone();
        if (isEqual(listToOpen,currentList) && isEqual(title,toSearch))
        {
            ArrayList tracks = getMainActivity().playbackFragment.tracks;
            if (tracks != null && tracks.size() > 0)
            result.putParcelableArrayList("tracks", tracks);
        }
        result.putInt("icon", listToOpen.ordinal());
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity activity=getMainActivity();
        // Registers as the colour-filter listener and action-bar gate; onDestroyView clears the
        // gate again, with a null check for when the activity is already gone.
        activity.playbackFragment.setColorFilterListener(this);
        activity. setActionBarGate((Checkable) this);
        // Starts the strip with the player's current colour, since later changes only arrive
        // through onColorFilterChanged.
        strip.setIndicatorColor(PlaybackFragment.currentColor);
        strip.setFilter(PlaybackFragment.currentColorFilter);
    }
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
        MainActivity activity=getMainActivity();
        if (activity!=null) {
            activity.setActionBarGate(null);
        }
	}

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }
    @Override
    public void onPageSelected(int i) {
    MainActivity act=getMainActivity();
        if (i==0) act.getSlidingMenu().setTouchModeAbove(1);
        else act.getSlidingMenu().setTouchModeAbove(2);
       // The cast assumes every page is an AbstractSearchFragment that also implements
       // PlayerCallback and Cancellable, so the activity's refresh and back actions go to the
       // newly shown page.
       AbstractSearchFragment fragment=(AbstractSearchFragment)getChildFragmentManager().findFragmentByTag("android:switcher:"+pager.getId()+":"+i);
    if (fragment!=null) {
        fragment.showSearchField();
        act.setRefreshListener(((PlayerCallback)fragment));
        act.setBackHandler(((Cancellable)fragment));
    }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public boolean isReady() {
        // The gate reports ready only while the audio page (index 0) is shown.
        return pager.getCurrentItem()==0;
    }
    public boolean isCurrentPage(Fragment page)
    {
       Fragment frag= getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
       // Compares against the fragment under the current page's switcher tag; page must not be
       // null.
       return page.equals(frag);
    }


    private View createTab(int icon, String caption)
    {
        View result=LayoutInflater.from(getActivity()).inflate(R.layout.tabs_vk, null);
        ImageView image=(ImageView)result.findViewById(R.id.imageIcon);
        image.setImageResource(icon);
        TextView text=(TextView)result.findViewById(R.id.textTab);
        text.setText(caption);
        // Width 0 with weight 1 makes the tabs share the strip width equally. The height is the
        // equalizer tab height minus 3dp, rounded to whole pixels.
        LinearLayout.LayoutParams lay=new LinearLayout.LayoutParams(0,Math.round(getResources().getDimension(R.dimen.equalizer_tab_height)- ScreenUtils.dipToPixelsFloat(getResources(),3.0F)));
        lay.weight=1.0F;
        result.setLayoutParams(lay);
        return result;
    }
    @Override
    public void onColorFilterChanged(ColorFilter filter) {
        // Returns early once the fragment is unavailable, before touching the child fragment
        // manager or the pager.
        if (isUnavailable()) return;
        Fragment frag=getChildFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
        if (frag!=null) {
            ((ColorFilterListener)frag).onColorFilterChanged(filter);
        }
        strip.setFilter(filter);
        strip.setIndicatorColor(PlaybackFragment.currentColor);
    }
    }
