/*
 * Builds the app's side menu, which has two collapsible sections: the phone library and the Vk
 * section. Each section header expands or collapses its content panel with a height and
 * arrow-rotation animation, and the expanded state is saved to preferences. Clicking a menu row
 * clears every row's selected state, marks the clicked row, records it in selectedItem and asks
 * MainActivity to show the matching fragment. Vk login goes either through the
 * com.vkontakte.android SDK_AUTH intent (request 999) or LoginActivity (request 888); both results
 * reach onAuthSuccess, which saves credentials and starts a FetchTask whose taskListener stores
 * the returned user name and shows it in the header. onCreateView must run before
 * onActivityCreated and before the public selection methods, because they all use the views it
 * binds.
 */
package com.elvaza.Stellio.Fragments;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Activities.LoginActivity;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Dialogs.BoundKeyDialog;
import com.elvaza.Stellio.Dialogs.ImportCacheDialog;
import com.elvaza.Stellio.Dialogs.PurchaseDialog;
import com.elvaza.Stellio.Dialogs.TryAuthDialog;
import com.elvaza.Stellio.Fragments.Vk.FriendsVkFragment;
import com.elvaza.Stellio.Fragments.Vk.GroupVkFragment;
import com.elvaza.Stellio.Fragments.Vk.ListVkTracksFragment;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.Fragments.Vk.PopularVkFragment;
import com.elvaza.Stellio.Fragments.Vk.SearchVkFragment;
import com.elvaza.Stellio.Fragments.local.AlbumFragment;
import com.elvaza.Stellio.Fragments.local.ArtistFragment;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Fragments.local.GenresFragment;
import com.elvaza.Stellio.Fragments.local.ListTracksFragment;
import com.elvaza.Stellio.Fragments.local.PlaylistFragment;
import com.elvaza.Stellio.Helpers.ListFileStore;
import com.elvaza.Stellio.Helpers.PlaylistDatabase;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.ActivityTask;
import com.elvaza.Stellio.Tasks.TaskListener;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.BitmapColorUtils;
import com.elvaza.Stellio.Utils.GeneralUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Saved instance state stores these constants by ordinal, so reordering or inserting constants
	 * changes which item a saved ordinal restores to.
	 */
	public static enum MenuItems{Current,AllMusic,Albums,Artists,Genres,Playlists,Folders,CurrentVk,MyMusicVk,
		FriendsVk,GroupsVk,PopularVk,ReccomendedVk,SearchVk,SavedVk,Settings,Equalizer
	}
	/**
	 * Set by selectItem, handleMenuClick, selectSettings and selectEqualizer. onActivityCreated
	 * assigns it in both of its branches, and onSaveInstanceState saves it by ordinal.
	 */
	private MenuItems selectedItem;
	
	public MenuItems getSelectedItem()
	{
		return selectedItem;
	}
	
	/**
	 * One view per menu row. Selection is shown only through View.setSelected, and clearSelection
	 * resets all seventeen of them before any row is marked.
	 */
	private View menuCurrent, menuAllSongs, menuAlbums, menuArtists, menuGenres, menuPlaylists, menuFolders, menuVkCurrent, menuMyMusic, menuFriends, menuGroups, menuPopular, menuSearchVk, menuEqualizer, menuSettings, menuSavedVk, menuRecommendedVk;
	/**
	 * Spacers around the trial block. hideTrialBlock removes space2 and resizes space1 so the gap
	 * stays one menu item high.
	 */
	private View space1;
	private View space2;
	/**
	 * Public so other code can read or set the Vk header text. It shows either the stored user
	 * name or the default vkontakte string.
	 */
	public TextView vkTitle;
	private TextView trialTimeText;
	private View trialLayout;
	/**
	 * The *Linear views are the clickable section headers, and the *Content views are the bodies
	 * whose height is animated. A collapsed body has height 0 and its arrow at rotation 0; an
	 * expanded body has its arrow at 180.
	 */
	private LinearLayout phoneLinear, vkLinear, phoneContent, vkContent;
	private ImageView phoneArrow, vkArrow;

	/**
	 * Only updates the highlighted row and selectedItem; it opens no fragment. Every enum constant
	 * has its own case, so exactly one row ends up selected. A null item throws
	 * NullPointerException at the switch.
	 */
	public void selectItem(MenuItems item)
	{
		clearSelection();
		selectedItem=item;
		switch (item)
		{
			case AllMusic: menuAllSongs.setSelected(true); break;
			case Current: menuCurrent.setSelected(true); break;
			case Albums: menuAlbums.setSelected(true); break;
			case Artists: menuArtists.setSelected(true); break;
			case Playlists: menuPlaylists.setSelected(true); break;
			case Folders: menuFolders.setSelected(true); break;
			case MyMusicVk: menuMyMusic.setSelected(true); break;
			case FriendsVk: menuFriends.setSelected(true); break;
			case GroupsVk: menuGroups.setSelected(true); break;
			case PopularVk: menuPopular.setSelected(true); break;
			case SearchVk: menuSearchVk.setSelected(true); break;
			case SavedVk: menuSavedVk.setSelected(true); break;
			case Genres: menuGenres.setSelected(true); break;
			case Equalizer: menuEqualizer.setSelected(true); break;
			case Settings: menuSettings.setSelected(true); break;
			case CurrentVk: menuVkCurrent.setSelected(true); break;
			case ReccomendedVk: menuRecommendedVk.setSelected(true); break;
		}
	}
	
	/**
	 * Hides the trial banner and the second spacer, then gives space1 an explicit height of one
	 * menu_item_height so the menu keeps its spacing without the banner.
	 */
	public void hideTrialBlock()
	{
		trialLayout.setVisibility(View.GONE);
		space2.setVisibility(View.GONE);
		space1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.menu_item_height))));
	}
	
	public void setTrialDays(int days)
	{
		// The stored language may carry a " - " separator, and only the part after it is kept: a
		// stored "name - ru" becomes "ru". Without a stored value the device locale language is
		// used.
		String language = SettingsFragment.getPreferences(getActivity()).getString("language", Locale.getDefault().getLanguage());		
		if (language.contains(" - "))			
		    language=language.split(" - ")[1];					

		String daysText;
		// Russian needs a different noun form depending on the count. 1 gives "1 день", 2 to 4 use
		// "дня", and any other value, for example 0 or 5, falls to the "дней" form.
		if (language.equals("ru"))
			switch (days)
			{
				case 1: daysText="1 день"; break;
				case 2: daysText="2 дня"; break;
				case 3: daysText="3 дня"; break;
				case 4: daysText="4 дня"; break;
				default: daysText=days+" дней"; break;
			}
		else
		{
			// Every other language uses the n_days_left string resource as a format pattern, with
			// days as its only argument.
			String daysString=getString(R.string.n_days_left);
			daysText=String.format(daysString, days);
		}
		trialTimeText.setText(daysText);
	}
	
	private ScrollView scrollView;
	/**
	 * The overscroll drawables are cached after the first successful reflective read, so later
	 * tints skip reflection. They stay null until that read finds them.
	 */
	private Drawable edgeTopDrawable;
	private Drawable glowTopDrawable;
	private Drawable edgeBottomDrawable;
	private Drawable glowBottomDrawable;

	// Tints the ScrollView's overscroll edge and glow drawables, read through reflection
	protected void applyEdgeColorFilter(ColorFilter colorFilter)
	{
		// Only glowBottomDrawable is checked: once the bottom glow has been read, all four cached
		// drawables are tinted directly.
		if (glowBottomDrawable!=null)
		{
			edgeTopDrawable.setColorFilter(colorFilter);
			glowTopDrawable.setColorFilter(colorFilter);
			edgeBottomDrawable.setColorFilter(colorFilter);
			glowBottomDrawable.setColorFilter(colorFilter);
		}
		else
			try
			{
				// Reads the ScrollView's private mEdgeGlowTop and mEdgeGlowBottom fields, then
				// each one's mEdge and mGlow drawables. A null field skips that side. Any
				// exception, such as a field missing on a given platform version, is swallowed, so
				// the tint silently does not apply and the next call tries reflection again.
				Field dField = scrollView.getClass().getDeclaredField( "mEdgeGlowTop" );
				dField.setAccessible( true );
				Object value = dField.get( scrollView );
				if (value!=null)
				{
					dField = value.getClass().getDeclaredField( "mEdge" );
					dField.setAccessible( true );
					edgeTopDrawable = (Drawable) dField.get( value );
					edgeTopDrawable.setColorFilter(colorFilter);
					dField = value.getClass().getDeclaredField( "mGlow" );
					dField.setAccessible( true );
					glowTopDrawable = (Drawable) dField.get( value );
					glowTopDrawable.setColorFilter(colorFilter);
				}		
				
				dField = scrollView.getClass().getDeclaredField( "mEdgeGlowBottom" );
				dField.setAccessible( true );
				value = dField.get( scrollView );
				if (value!=null)
				{
					dField = value.getClass().getDeclaredField( "mEdge" );
					dField.setAccessible( true );
					edgeBottomDrawable = (Drawable) dField.get( value );
					edgeBottomDrawable.setColorFilter(colorFilter);
					dField = value.getClass().getDeclaredField( "mGlow" );
					dField.setAccessible( true );
					glowBottomDrawable = (Drawable) dField.get( value );
					glowBottomDrawable.setColorFilter(colorFilter);
				}
			} catch(Exception e){}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.menu, container, false);
        phoneLinear=(LinearLayout)v.findViewById(R.id.linearPhone); 
        vkLinear=(LinearLayout)v.findViewById(R.id.linearVk);  
        scrollView=(ScrollView)v.findViewById(R.id.scrollView);
        // The header backgrounds start with PlaybackFragment's current color filter so the menu
        // matches the playback colors when it is created. setColorFilter3 retints them later.
        phoneLinear.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        vkLinear.getBackground().setColorFilter(PlaybackFragment.currentColorFilter);
        
        space1=v.findViewById(R.id.space1);
        space2=v.findViewById(R.id.space2);        
        trialTimeText=(TextView)v.findViewById(R.id.textTrialTime);
        trialLayout=v.findViewById(R.id.linearTrial);
        
        menuCurrent=v.findViewById(R.id.menuCurrent);
        menuMyMusic=v.findViewById(R.id.menuMyMusic);
        menuFriends=v.findViewById(R.id.menuFriends);
        menuGroups=v.findViewById(R.id.menuGroups);
        menuPopular=v.findViewById(R.id.menuPopular);
        menuRecommendedVk=v.findViewById(R.id.menuRecommendedVk);        
        menuSearchVk=v.findViewById(R.id.menuSearchVk);
        menuAlbums=v.findViewById(R.id.menuAlbums);
        menuAllSongs=v.findViewById(R.id.menuAllSongs);
        menuArtists=v.findViewById(R.id.menuArtists);
        menuGenres=v.findViewById(R.id.menuGenres);
        menuPlaylists=v.findViewById(R.id.menuPlaylists);
        menuFolders=v.findViewById(R.id.menuFolders);
        menuEqualizer=v.findViewById(R.id.menuEqualizer);
        menuSettings=v.findViewById(R.id.menuSettings);
        menuVkCurrent=v.findViewById(R.id.menuVkCurrent);
        menuSavedVk=v.findViewById(R.id.menuSavedVk);
        
		phoneContent=(LinearLayout)v.findViewById(R.id.linearPhoneContent);		
		vkContent=(LinearLayout)v.findViewById(R.id.linearVkContent);
		phoneArrow=(ImageView)v.findViewById(R.id.imageArrawPhone);
		vkArrow=(ImageView)v.findViewById(R.id.imageArrawVk);
		vkTitle=(TextView)v.findViewById(R.id.textVkTitle);
		
		// Both headers share one listener, which tells them apart by view id.
		vkLinear.setOnClickListener(headerClickListener);
		phoneLinear.setOnClickListener(headerClickListener);
        
        // Every menu row routes to onClick, which forwards the view id to handleMenuClick.
        menuGenres.setOnClickListener(this);
        menuCurrent.setOnClickListener(this);
        menuAlbums.setOnClickListener(this);
        menuAllSongs.setOnClickListener(this);
        menuArtists.setOnClickListener(this);
        menuPlaylists.setOnClickListener(this);
        menuRecommendedVk.setOnClickListener(this);
        menuFolders.setOnClickListener(this);
        menuEqualizer.setOnClickListener(this);
        menuSettings.setOnClickListener(this);        
        menuMyMusic.setOnClickListener(this);
        menuFriends.setOnClickListener(this);
        menuSavedVk.setOnClickListener(this);
        menuGroups.setOnClickListener(this);
        menuPopular.setOnClickListener(this);
        menuSearchVk.setOnClickListener(this);
        menuVkCurrent.setOnClickListener(this);        
        
        // ACTION_DOWN brightens the banner to full alpha. ACTION_UP opens the purchase dialog. Any
        // event that is neither DOWN nor MOVE, such as UP or CANCEL, restores alpha 0.65.
        // Returning true consumes the whole gesture so the later events keep arriving here.
        trialLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.setAlpha(1f);
				else
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
						PurchaseDialog.newInstance(false, null).show(getFragmentManager(), "PurchaseDialog");
					if (event.getAction()!=MotionEvent.ACTION_MOVE)
					v.setAlpha(0.65f);
				}
				return true;
			}
		});
        return v;
	}
	
	/**
	 * The SDK route is used only when the user has not chosen browser login ("loginbrowser" is
	 * false), the com.vkontakte.android package is installed, it handles SDK_AUTH, and its first
	 * signature matches the expected fingerprint. Because && short-circuits, the signature
	 * comparison runs only after the other checks pass. Otherwise LoginActivity is used. The
	 * request codes 999 and 888 are what onActivityResult matches on.
	 */
	public void openVkLogin()
	{
		Activity activity = getActivity();
		String[] signatures = GeneralUtils.getAppSignatures(activity, "com.vkontakte.android");
		if (!SettingsFragment.getPreferences(activity).getBoolean("loginbrowser", false)
				&&GeneralUtils.isPackageInstalled(activity, "com.vkontakte.android")
				&&IntentUtils.isActionAvailable(activity, "com.vkontakte.android.action.SDK_AUTH")
                &&signatures[0].equals("48761EEF50EE53AFC4CC9C5F10E6BDE7F8F5B82F"))
		{
			Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH");
			// The extras give the API version, the client id and a comma-separated list of
			// requested permission scopes.
			intent.putExtra("version", "5.5");
			intent.putExtra("client_id", Integer.parseInt("0000000"));
			intent.putExtra("scope", "friends,audio,status,groups,offline,wall");			
			startActivityForResult(intent, 999);
		}
		else
		{
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(intent, 888);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Uses the same keys that onActivityCreated reads back. selectedItem must already be set,
		// which onActivityCreated guarantees for an attached fragment.
		super.onSaveInstanceState(outState);
		outState.putInt("item", selectedItem.ordinal());
		outState.putBoolean("isPhoneExpanded", phoneExpanded);
		outState.putBoolean("isVkExpanded", vkExpanded);
	}
	
	private void showFragment(Fragment fragment)
	{
		// Every navigation from this menu goes through this one call, always with the same three
		// flags.
		MainActivity activity=getMainActivity();
		activity.showFragmentWithPanel(fragment, false, true, true);
	}
	
	public void checkSubscription()
	{
		// Runs only for a logged-in session that has no stored user name, meaning the profile has
		// not been fetched yet. The "subscribestellio" preference defaults to true.
		if (UserSession.getInstance().isLoggedIn() && AudioFileUtils.isBlank(UserSession.getInstance().userName))
		{
			boolean subscribeToGroup = SettingsFragment.getAppPreferences().getBoolean("subscribestellio", true);
			long userId = UserSession.getInstance().userId;
			subscribeAndLoadProfile(subscribeToGroup, userId);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A blank stored name falls back to the generic vkontakte title.
		if (AudioFileUtils.isBlank(UserSession.getInstance().userName))
			vkTitle.setText(getResources().getString(R.string.vkontakte));
		else
			vkTitle.setText(UserSession.getInstance().userName);

		if (savedInstanceState != null)
		{
			// On recreation, a FetchTask that is still running is kept by the application.
			// Reattaching taskListener here lets its result reach this new fragment instance
			// instead of the destroyed one.
			ActivityTask cacheTask = MyApplication.getInstance().getCacheTask();
			if (cacheTask!=null&&cacheTask instanceof FetchTask)
				cacheTask.setListener(taskListener);
			// If the key is missing, ordinal 0 restores MenuItems.Current.
			selectedItem = MenuItems.values()[savedInstanceState.getInt("item", 0)];
			phoneExpanded = savedInstanceState.getBoolean("isPhoneExpanded");
			vkExpanded = savedInstanceState.getBoolean("isVkExpanded");
	    	// A collapsed section is forced to height 0. An expanded one keeps its layout height,
	    	// and only its arrow is turned to 180.
	    	if (!phoneExpanded)
	    		phoneContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	    	else
	    		phoneArrow.setRotation(180);
	    	if (!vkExpanded)
	    		vkContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	    	else
	    		vkArrow.setRotation(180);	    		
		}
		else
		{
			// On first creation a fixed default tint is applied to the headers and overscroll
			// edges.
			setColorFilter3(BitmapColorUtils.createColorFilter(-10512448));
			
			SharedPreferences s = SettingsFragment.getPreferences(getActivity());
			phoneExpanded = s.getBoolean("isPhoneExpanded", false);
	    	// The Vk section starts expanded only if the saved flag is set and the user is still
	    	// logged in.
	    	vkExpanded = s.getBoolean("isVkExpanded", false) && UserSession.getInstance().isLoggedIn();
	    	// The initial highlight is either the phone or the Vk "current" row, depending on
	    	// AppUtils.isPhoneSection.
	    	selectedItem=AppUtils.isPhoneSection(s)?MenuItems.Current:MenuItems.CurrentVk;
	    	
	    	// There are four cases. With both sections expanded, only the arrows change. With one
	    	// expanded, the other body collapses to 0. With neither expanded, both bodies collapse
	    	// to 0.
	    	if (phoneExpanded&&vkExpanded)
	    	{
	    		vkArrow.setRotation(180);
	    		phoneArrow.setRotation(180);
	    	}
	    	else
	    	{
	    		if (phoneExpanded)
	    		{
	    			vkContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
	    			phoneArrow.setRotation(180);
	    		}
	    		else
	    		{
		    		if (vkExpanded)
		    		{
		    			phoneContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		    			vkArrow.setRotation(180);
		    		}
		    		else
		    		{
		    			vkContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		    			phoneContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		    		}
	    		}
	    	}		
		}
		
		// Applies the highlight chosen in either branch, then fetches the profile if the session
		// still lacks a name.
		selectItem(selectedItem);
		
		checkSubscription();
	}
	/**
	 * Tints both header backgrounds and the scroll view's overscroll edge and glow with the same
	 * filter.
	 */
	public void setColorFilter3(ColorFilter colorFilter)
	{
		phoneLinear.getBackground().setColorFilter(colorFilter);
		vkLinear.getBackground().setColorFilter(colorFilter);
		applyEdgeColorFilter(colorFilter);
	}
	/**
	 * Like selectItem for Settings: it marks the row without opening a fragment, for callers that
	 * already showed the screen.
	 */
	public void selectSettings()
	{
		clearSelection();
		menuSettings.setSelected(true);
		selectedItem=MenuItems.Settings;
	}
	public void selectEqualizer()
	{
		clearSelection();
		menuEqualizer.setSelected(true);
		selectedItem=MenuItems.Equalizer;
	}
	@Override
	public void onClick(View v) {
		handleMenuClick(v.getId());
	}
	
	/**
	 * Settings and Equalizer hide the sliding panel; every other id sets the sliding menu's touch
	 * mode to 1 and shows the panel. An id with no case clears the selection, leaves selectedItem
	 * unchanged and shows nothing, because fragment stays null.
	 */
	public void handleMenuClick(int id) {
		Fragment fragment=null;
		clearSelection();
		MainActivity activity=getMainActivity();
		if (id!=R.id.menuSettings && id!=R.id.menuEqualizer)
		{
			activity.getSlidingMenu().setTouchModeAbove(1);
			activity.slidingLayout.showPanel();
		}
		else
			activity.slidingLayout.hidePanel();
		switch (id) {
		case R.id.menuCurrent:
			menuCurrent.setSelected(true);
			selectedItem=MenuItems.Current;
			// Rebuilds the phone list that was last open from the settings keys title_phone,
			// path_phone and search_phone. The title defaults to the all_songs string. A Folders
			// list type opens FoldersFragment with the saved search and path; every other type
			// opens ListTracksFragment with the loaded tracks.
			SharedPreferences s = AppUtils.getSettingsPrefs(activity);
			ItemsList listPhone=AppUtils.getPhoneItem(s);
			String title=s.getString("title_phone", getString(R.string.all_songs));
			String path = s.getString("path_phone", null);
			String search = s.getString("search_phone", null);
			ArrayList playListPhone= AppUtils.loadTracks(listPhone, activity, title, path);
			switch (listPhone)
			{
				case Folders: fragment=FoldersFragment.newInstance(search, path);break;
				default: fragment=ListTracksFragment.newInstanceWithPath(playListPhone, title, listPhone,search,path);
			}
			break;
		case R.id.menuAllSongs:
			selectedItem=MenuItems.AllMusic;
			fragment = ListTracksFragment.newInstance(PlaylistDatabase.loadAllTracks(activity),
					getString(R.string.all_songs), ItemsList.AllTracks, null);
			menuAllSongs.setSelected(true);
			break;
		case R.id.menuAlbums:
			fragment = AlbumFragment.newInstance((String) null);
			selectedItem=MenuItems.Albums;
			menuAlbums.setSelected(true);
			break;
		case R.id.menuArtists:
			fragment = new ArtistFragment();
			selectedItem=MenuItems.Artists;
			menuArtists.setSelected(true);
			break;
		case R.id.menuGenres:
			fragment = new GenresFragment();
			selectedItem=MenuItems.Genres;
			menuGenres.setSelected(true);
			break;
		case R.id.menuPlaylists:
			fragment = new PlaylistFragment();
			selectedItem=MenuItems.Playlists;
			menuPlaylists.setSelected(true);
			break;
		case R.id.menuFolders:
			fragment = new FoldersFragment();
			selectedItem=MenuItems.Folders;
			menuFolders.setSelected(true);
			break;			
		case R.id.menuVkCurrent:
			menuVkCurrent.setSelected(true);
			selectedItem=MenuItems.CurrentVk;
 			// The Vk "current" row reuses PlayingService's static playlist, and MainActivity
 			// builds the fragment for the stored Vk list type.
 			s = AppUtils.getSettingsPrefs(activity);
			ItemsList listVk=AppUtils.getVkItem(s);
			ArrayList vkPlaylist=PlayingService.playlist;
			fragment=activity.createFragment(listVk, s, vkPlaylist);				
			break;
		case R.id.menuMyMusic:
			menuMyMusic.setSelected(true);
			selectedItem=MenuItems.MyMusicVk;
			// The My Music screen is opened for the logged-in user's id from UserSession.
			fragment = MyMusicHostFragment.newInstance(getString(R.string.My_music), ItemsList.MyMusicVk,UserSession.getInstance().userId);
			break;
		case R.id.menuFriends:
			menuFriends.setSelected(true);
			selectedItem=MenuItems.FriendsVk;
			fragment = new FriendsVkFragment();
			break;
		case R.id.menuGroups:
			menuGroups.setSelected(true);
			selectedItem=MenuItems.GroupsVk;
			fragment = new GroupVkFragment();
			break;
		case R.id.menuPopular:
			menuPopular.setSelected(true);
			selectedItem=MenuItems.PopularVk;
			fragment = new PopularVkFragment();
			break;			
		case R.id.menuRecommendedVk:
			menuRecommendedVk.setSelected(true);
			selectedItem=MenuItems.ReccomendedVk;
			// Recommended and Saved both use ListVkTracksFragment and differ only in title and
			// ItemsList type.
			fragment = ListVkTracksFragment.newInstance(getString(R.string.recommended), ItemsList.RecomendedVk, null,0);
			break;
		case R.id.menuSearchVk:
			menuSearchVk.setSelected(true);
			selectedItem=MenuItems.SearchVk;
			fragment = SearchVkFragment.newInstance(getString(R.string.search), null);
			break;	
		case R.id.menuSavedVk:
			menuSavedVk.setSelected(true);
			selectedItem=MenuItems.SavedVk;
			fragment = ListVkTracksFragment.newInstance(getString(R.string.saved), ItemsList.SavedVk, null,0);
			break;	
			
		case R.id.menuSettings:
			selectedItem=MenuItems.Settings;
			fragment = new SettingsFragment();	
			menuSettings.setSelected(true);
			break;
		case R.id.menuEqualizer:
			fragment = new EqualizerHostFragment();
			selectedItem=MenuItems.Equalizer;
			menuEqualizer.setSelected(true);
			break;
		}
		if (fragment != null)
			showFragment(fragment);
	}

	/**
	 * Optional observer for the Vk status. onAuthSuccess calls resetVkStatus, and taskListener
	 * calls setVkStatus when a name arrives. Each call site checks it for null.
	 */
	VkStatusListener listener;
	public void setListener(VkStatusListener listener)
	{
		this.listener=listener;
	}
	/**
	 * Clears the session to user id 0 with an empty token and name, and tells the remote helper
	 * the name is now null. It collapses the Vk body at once, without animation, resets the arrow
	 * and title, and deletes the cached AudioAlbum, User and Group list files.
	 */
	public void logout(Context context) {
		UserSession.getInstance().saveCredentials(context, 0, "");
		UserSession.getInstance().saveUserName("", context);
		if (PlayingService.remoteHelper!=null)
			PlayingService.remoteHelper.sendUsername((String) null);

		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
	    vkContent.setLayoutParams(lp);
		vkArrow.setRotation(0);
		vkTitle.setText(R.string.vkontakte);
		vkExpanded=false;
		ListFileStore.getFile(AudioAlbum.class, false).delete();
		ListFileStore.getFile(User.class, false).delete();
		ListFileStore.getFile(Group.class, false).delete();
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
        {
			// Request 888 comes from LoginActivity, which returns user_id and token extras.
			if (requestCode == 888)
            {
                long userId =  data.getLongExtra("user_id", 666L);
                String accessToken =  data.getStringExtra("token");
                onAuthSuccess(userId, accessToken);
            }
            else if (requestCode == 999)
            {
                // Request 999 answers in one of two shapes. A "com.vk.auth-token" action carries a
                // query string in extra-token-data, which is parsed for user_id and access_token.
                // Any other result that has extras is read as an int user_id plus access_token.
                if ("com.vk.auth-token".equals(data.getAction()) && data.hasExtra("extra-token-data"))
                {
					Map<String, String> params = GeneralUtils.parseQuery(data.getStringExtra("extra-token-data"));
					onAuthSuccess(Long.parseLong(params.get("user_id")), params.get("access_token"));
                }
				else if (data.getExtras()!=null)
					onAuthSuccess(data.getIntExtra("user_id", 666), data.getStringExtra("access_token"));
            }
		}
        // Если пользователь ничего не выбрал, пробуем другие методы авторизации
		else if (requestCode == 999) {
			// Offers TryAuthDialog only when the user has not asked to skip it ("tryauthnoask")
			// and the fragment can still show dialogs.
			if (!SettingsFragment.getAppPreferences().getBoolean("tryauthnoask", false) && !isUnavailable())
				new TryAuthDialog().show(getChildFragmentManager(), "TryAuthDialog");
		}
	}
	/**
	 * The steps run in this order: expand the Vk section, save credentials, notify the listener,
	 * start the profile fetch, then show a toast. If a BoundKeyDialog is open, it receives the
	 * user id. Otherwise ImportCacheDialog is offered only when the Vk cache directory exists and
	 * lists at least one entry; a null listing counts as empty.
	 */
	private void onAuthSuccess(long userId, String accessToken) {
		expandVk();
        UserSession.getInstance().saveCredentials(getActivity(), userId, accessToken);
		if (listener!=null)
			listener.resetVkStatus();
		boolean subscribeToGroup = SettingsFragment.getAppPreferences().getBoolean("subscribestellio", true);
		subscribeAndLoadProfile(subscribeToGroup, userId);
		ToastUtils.showToast(R.string.auth_success, getActivity());
		BoundKeyDialog boundKeyDialog = (BoundKeyDialog) getActivity().getSupportFragmentManager().findFragmentByTag("BoundKeyDialog");
		if (boundKeyDialog!=null)
			boundKeyDialog.bindVk(userId);
		else
		{
			File cacheDir = AudioFileUtils.getVkCacheDir();
			if (cacheDir.exists())
			{
				String[] cacheDirChildren = cacheDir.list();
				if (cacheDirChildren!=null&&cacheDirChildren.length>0)					
					new ImportCacheDialog().show(getFragmentManager(), "ImportCacheDialog");
			}
		}
	}
	private void subscribeAndLoadProfile(boolean needSubscribe, long userId)
	{
		// The listener is attached before execution so a fast result is not lost. The task runs on
		// the shared thread pool with needSubscribe and userId as its parameters.
		FetchTask cacheTask = new FetchTask(getActivity());
		cacheTask.setListener(taskListener);
		cacheTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, needSubscribe, userId);
	}
	
	final void collapsePhone()
	{
		// Each collapse or expand method animates the body, writes the flag to preferences
		// synchronously with commit, and then updates the in-memory flag that headerClickListener
		// reads.
		MenuFragment.collapseView(phoneContent, phoneArrow);			
		SettingsFragment.getPreferences(getActivity()).edit().putBoolean("isPhoneExpanded", false).commit();
		phoneExpanded = false;
	}
	
	final void collapseVk()
	{
		MenuFragment.collapseView(vkContent, vkArrow);			
		SettingsFragment.getPreferences(getActivity()).edit().putBoolean("isVkExpanded", false).commit();
		vkExpanded = false;
	}
	
	final void expandPhone()
	{
		// The expand target is a fixed height in dp converted to pixels: 362 dp for the phone body
		// and 410 dp for the Vk body.
		MenuFragment.expandView(phoneContent, phoneArrow, ScreenUtils.dipToPixels(getResources(), 362));		
		SettingsFragment.getPreferences(getActivity()).edit().putBoolean("isPhoneExpanded", true).commit();
		phoneExpanded = true;
	}
	
	final void expandVk()
	{
		MenuFragment.expandView(vkContent, vkArrow, ScreenUtils.dipToPixels(getResources(), 410));		
		SettingsFragment.getPreferences(getActivity()).edit().putBoolean("isVkExpanded", true).commit();
		vkExpanded = true;
	}
	
	/**
	 * In-memory expansion state. It is restored in onActivityCreated, saved in
	 * onSaveInstanceState, and toggled by the collapse and expand methods.
	 */
	boolean vkExpanded;
	boolean phoneExpanded;
    private final TaskListener taskListener = new TaskListener() {
    	@Override
    	public void onResult(Object result) {		
    		  // FetchTask delivers the user's display name as a String result.
    		  String userName = (String) result;
    		  handleUser(userName);
          }		
          public void handleUser(String userName)
          {
        	  // A null name or a detached fragment is ignored. Otherwise the name is stored and
        	  // pushed to the remote helper, to the listener and to the header title.
        	  if (isUnavailable() || userName==null)
        		  return;
				UserSession.getInstance().saveUserName(userName, getActivity());
				if (PlayingService.remoteHelper != null)
					PlayingService.remoteHelper.sendUsername(userName);
				if (listener != null)
					listener.setVkStatus(userName);
				if (vkTitle != null)
					vkTitle.setText(userName);
          }
          @Override
          public void onError(String errorString) {
              // The error toast is shown only while the fragment is attached, because getString
              // needs its resources.
              if (!isUnavailable())
            	  ToastUtils.showToast(getString(R.string.error_getting_user)+": "+errorString,getActivity());
          }
    };
    private final View.OnClickListener headerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				case R.id.linearVk:
				{
					// When logged out, a tap on the Vk header starts login instead of expanding;
					// onAuthSuccess then expands the section.
					if (UserSession.getInstance().isLoggedIn())
					{
						if (vkExpanded)
						{
							collapseVk();
						}
						else
						{
							expandVk();
						}
					}
					else
						openVkLogin();
					break;
				}
				case R.id.linearPhone:
				{
					if (phoneExpanded)
					{
						collapsePhone();
					}
					else
					{
						expandPhone();
					}
					break;
				}
			}				
		}
	};
	
	public static void collapseView(final View v, final View arrow)
	{
		// Collapses to height 0 with the same animation as collapseViewTo.
		collapseViewTo(v, arrow, 0);
	}
	
	/**
	 * Animates over 200 ms from the view's current measured height down to height, while the arrow
	 * turns from 180 to 0. Every frame writes into the same LayoutParams object and reapplies it,
	 * so the parent relays out at each step. For example, a 600 px body ends at 0 px with its
	 * arrow at 0.
	 */
	public static void collapseViewTo(final View v, final View arrow, int height)
	{
		PropertyValuesHolder pvhH =
                 PropertyValuesHolder.ofInt("height", v.getHeight(),height);
		PropertyValuesHolder pvhH2 =
                 PropertyValuesHolder.ofFloat("grad", 180f,0f);
		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhH2,pvhH);  
		animator.setDuration(200);
		final ViewGroup.LayoutParams lp = v.getLayoutParams();
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer)animation.getAnimatedValue("height");
				v.setLayoutParams(lp);
				arrow.setRotation((Float) animation.getAnimatedValue("grad"));
			}
		});
		animator.start();
	}
	
	/**
	 * Always starts from height 0 rather than the current height, because it delegates to
	 * animateView with from_height 0.
	 */
	public static void expandView(final View v, final View arrow, int height)
	{
		animateView(v, arrow, height, 0);
	}

	/**
	 * The target height comes before the start height in the parameter list. The arrow turns from
	 * 0 to 180 over the same 200 ms while the height moves from from_height to to_height.
	 */
	public static void animateView(final View v, final View arrow, int to_height, int from_height)
	{		
		PropertyValuesHolder pvhH =
                 PropertyValuesHolder.ofInt("height", from_height, to_height);
		PropertyValuesHolder pvhH2 =
				PropertyValuesHolder.ofFloat("grad", 0f,180f);
		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhH2,pvhH);
		animator.setDuration(200);		
		final ViewGroup.LayoutParams lp = v.getLayoutParams();		
		
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {			

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer)animation.getAnimatedValue("height");
				v.setLayoutParams(lp);
				arrow.setRotation((Float) animation.getAnimatedValue("grad"));
			}
		});
		animator.start();
	}
	
	/**
	 * Resets all seventeen rows. Every selection path calls this first, so only the newly marked
	 * row stays highlighted.
	 */
	private void clearSelection()
	{
		menuCurrent.setSelected(false);
		menuVkCurrent.setSelected(false);
		menuAllSongs.setSelected(false);
		menuAlbums.setSelected(false);
		menuArtists.setSelected(false);
		menuPlaylists.setSelected(false);
		menuFolders.setSelected(false);
		menuMyMusic.setSelected(false);
		menuFriends.setSelected(false);
		menuGroups.setSelected(false);
		menuPopular.setSelected(false);
		menuSearchVk.setSelected(false);
		menuSettings.setSelected(false);
		menuEqualizer.setSelected(false);
		menuGenres.setSelected(false);
		menuSavedVk.setSelected(false);
		menuRecommendedVk.setSelected(false);
	}	
}
