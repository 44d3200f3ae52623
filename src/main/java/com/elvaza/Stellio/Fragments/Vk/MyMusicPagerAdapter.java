/*
 * Supplies the four pages of the VK music host screen and their tab views. getItem reads the
 * host's current listType to pick one of three families: own, friends' or groups' lists. It builds
 * each page's arguments with host.buildArguments, from that page's ItemsList plus the host's saved
 * list type and title. Within each family the positions follow one order: tracks, wall, playlists,
 * saved. Pages are rebuilt after notifyDataSetChanged, so a change of listType refreshes all four
 * tabs.
 */
package com.elvaza.Stellio.Fragments.Vk;

import android.support.v4.app.Fragment;
import android.view.View;

import com.elvaza.Stellio.Fragments.AbstractSearchFragment;
import com.elvaza.Stellio.Utils.ItemsList;

class MyMusicPagerAdapter extends android.support.v4.app.FragmentPagerAdapter implements com.astuetz.PagerSlidingTabStrip.CustomTabProvider {
	/**
	 * The owning host fragment; its listType, saved values, buildArguments and tabs are read on
	 * each call.
	 */
	final MyMusicHostFragment host;

	public MyMusicPagerAdapter(MyMusicHostFragment owner, android.support.v4.app.FragmentManager fm) {
		super(fm);
		host = owner;
	}

	@Override
	public Fragment getItem(int position) {
		AbstractSearchFragment fragment = null;
		// Any of the four list types in a family selects the same page set. For example, MyWallVk
		// still puts the MyMusicVk page at position 0.
		switch (host.listType) {
			case MyMusicVk :
			case MyPlaylistsVk :
			case MySavedVk :
			case MyWallVk :
				switch (position) {
					case 0 :
						// Only the own-music page uses ListMyMusicVkFragment; the other track
						// pages use ListVkTracksFragment.
						fragment = new ListMyMusicVkFragment();
						fragment.setArguments(host.buildArguments(ItemsList.MyMusicVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 1 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.MyWallVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 2 :
						fragment = new PlaylistVkFragment();
						fragment.setArguments(host.buildArguments(ItemsList.MyPlaylistsVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 3 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.MySavedVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					// Positions outside 0 to 3 give null, and getCount keeps the pager from asking
					// for them.
					default :
						return null;
				}
			case FriendsMusicVk :
			case FriendsPlaylistVk :
			case FriendsSavedVk :
			case FriendsWallVk :
				switch (position) {
					case 0 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.FriendsMusicVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 1 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.FriendsWallVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 2 :
						fragment = new PlaylistVkFragment();
						fragment.setArguments(host.buildArguments(ItemsList.FriendsPlaylistVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 3 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.FriendsSavedVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					default :
						return null;
				}
			case GroupsMusicVk :
			case GroupsPlaylistsVk :
			case GroupsSavedVk :
			case GroupsWallVk :
				switch (position) {
					case 0 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.GroupsMusicVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 1 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.GroupsWallVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 2 :
						fragment = new PlaylistVkFragment();
						fragment.setArguments(host.buildArguments(ItemsList.GroupsPlaylistsVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					case 3 :
						fragment = new ListVkTracksFragment();
						fragment.setArguments(host.buildArguments(ItemsList.GroupsSavedVk,
						 host.savedListType, host.savedTitle));
						return fragment;
					default :
						return null;
				}
			// A listType outside the three families gives null for every position.
			default :
				return null;
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE. After notifyDataSetChanged the pager drops its pages and calls
		// getItem again, which picks up a changed listType.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		// Fixed at 4. It must match the positions getItem handles and the length of host.tabs.
		return 4;
	}

	@Override
	public View getCustomTabView(int position) {
		// Indexes host.tabs directly, so the array needs at least getCount() entries.
		return host.tabs[position];
	}
}
