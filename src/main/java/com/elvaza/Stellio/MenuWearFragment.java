/*
 * Builds a side menu with two collapsible sections, a phone section and a Vk section, and keeps
 * one menu entry highlighted as selected. Each section has a header that expands or collapses a
 * content list. Tapping an entry highlights its view, stores the matching MenuItems value in
 * currentItem and asks the host MainWearActivity to load content; the search entry first runs
 * speech recognition and loads only when a result comes back. Each section's expanded state is
 * kept in a flag, written to default SharedPreferences on each tap and to the saved instance
 * Bundle, then applied in onActivityCreated, so the views bound in onCreateView must exist first.
 * setData decides whether the Vk section may open at all, and onGetImage tints the headers and the
 * scroll glow with one color filter.
 */
package com.elvaza.Stellio;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;

public class MenuWearFragment extends Fragment implements OnClickListener {
	/**
	 * Public so callers can set the title directly; null until onCreateView runs, which is why
	 * setData checks it before touching any view.
	 */
	public TextView textVkTitle;
	private View linearPhone;
	private ImageView imageArrowPhone;
	private LinearLayout linearPhoneContent;
	private LinearLayout linearVkContent;
	private View linearVk;
	private ImageView imageArrowVk;
	private boolean isPhoneExpanded;
	/**
	 * True only when setData last received a non-null string; while false the Vk header ignores
	 * taps and the Vk section is kept collapsed.
	 */
	private boolean isRegister;
	private boolean isVkExpanded;
	private View viewCurrent;
	private View viewAllMusic;
	private View viewAlbums;
	private View viewArtists;
	private View viewPlaylists;
	private View viewFolders;
	private View viewGenres;
	private View viewVkCurrent;
	private View viewMyMusicVk;
	private View viewFriendsVk;
	private View viewGroupsVk;
	private View viewSavedVk;
	private View viewPopularVk;
	private View viewSearch;
	private View viewRecomended;
	/**
	 * Boxed so that null means setData(String, boolean) has never been called, in which case
	 * onActivityCreated leaves the selection alone.
	 */
	private Boolean isLastSelectionPhone;
	/**
	 * Null until an entry is selected or restored; saved across recreation by its ordinal.
	 */
	private MenuItems currentItem;
	private static final String KEY_CURRENT_ITEM = "item";
	/**
	 * Both keys serve as SharedPreferences keys and as Bundle keys.
	 */
	private static final String PREF_IS_PHONE_EXP = "isPhoneExpanded";
	private static final String PREF_IS_VK_EXP = "isVkExpanded";
	private ScrollView scrollView;
	/**
	 * The four overscroll drawables are cached after the first successful reflective lookup; a
	 * non-null drGlowBottom is taken to mean the cache is filled.
	 */
	private Drawable drEdgeTop;
	private Drawable drGlowTop;
	private Drawable drEdgeBottom;
	private Drawable drGlowBottom;
	/**
	 * Lets onActivityResult match the speech result to the request made in
	 * displaySpeechRecognizer.
	 */
	private static final int SPEECH_REQUEST_CODE = 378;

	/**
	 * Dereferences both header views without checks, so it must only be called after onCreateView.
	 */
	public void onGetImage(ColorFilter lightnessFilter) {
		linearPhone.getBackground().setColorFilter(lightnessFilter);
		linearVk.getBackground().setColorFilter(lightnessFilter);
		setScorollViewScrollColor(lightnessFilter);
	}

	public MenuItems getCurrentItem() {
		return currentItem;
	}

	/**
	 * On the first call, reads the ScrollView's private edge-effect objects by reflection and
	 * pulls out their mEdge and mGlow drawables; later calls reuse the cached drawables. Any
	 * exception, such as a missing field, is swallowed. That leaves drGlowBottom null, so the next
	 * call tries reflection again.
	 */
	protected void setScorollViewScrollColor(ColorFilter lightnessFilter) {
		if (drGlowBottom != null) {
			drEdgeTop.setColorFilter(lightnessFilter);
			drGlowTop.setColorFilter(lightnessFilter);
			drEdgeBottom.setColorFilter(lightnessFilter);
			drGlowBottom.setColorFilter(lightnessFilter);
		} else {
			try {

				// getDeclaredField searches only the exact runtime class, not its superclasses, so
				// the field must be declared on scrollView's own class or the lookup throws into
				// the catch.
				Class<?> superClass = scrollView.getClass();
				Field field = superClass.getDeclaredField("mEdgeGlowTop");
				field.setAccessible(true);
				Object edgeGlowTop = field.get(scrollView);
				// The edge effect can be null at this point; the top drawables then stay unset and
				// only the bottom pair is tried.
				if (edgeGlowTop != null) {
					Class<?> edgeClass = edgeGlowTop.getClass();
					Field edgeDrawable = edgeClass.getDeclaredField("mEdge");
					edgeDrawable.setAccessible(true);
					drEdgeTop = (Drawable) edgeDrawable.get(edgeGlowTop);
					drEdgeTop.setColorFilter(lightnessFilter);

					Field glowDrawable = edgeClass.getDeclaredField("mGlow");
					glowDrawable.setAccessible(true);
					drGlowTop = (Drawable) glowDrawable.get(edgeGlowTop);
					drGlowTop.setColorFilter(lightnessFilter);
				}
				field = superClass.getDeclaredField("mEdgeGlowBottom");
				field.setAccessible(true);
				Object edgeGlowBottom = field.get(scrollView);
				if (edgeGlowBottom != null) {
					Class<?> edgeClass = edgeGlowTop.getClass();
					Field edgeDrawable = edgeClass.getDeclaredField("mEdge");
					edgeDrawable.setAccessible(true);
					drEdgeBottom = (Drawable) edgeDrawable.get(edgeGlowBottom);
					drEdgeBottom.setColorFilter(lightnessFilter);

					Field glowDrawable = edgeClass.getDeclaredField("mGlow");
					glowDrawable.setAccessible(true);
					drGlowBottom = (Drawable) glowDrawable.get(edgeGlowBottom);
					drGlowBottom.setColorFilter(lightnessFilter);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Changes only the highlight; unlike onClickItem it requests no content. A null item throws on
	 * the switch, because a switch over an enum dereferences it.
	 */
	public void selectMenuItem(MenuItems item) {
		unselectAllViews();
		currentItem = item;
		switch (item) {
		case Current:
			viewCurrent.setSelected(true);
			break;
		case AllMusic:
			viewAllMusic.setSelected(true);
			break;
		case Albums:
			viewAlbums.setSelected(true);
			break;
		case Artists:
			viewArtists.setSelected(true);
			break;
		case Genres:
			viewGenres.setSelected(true);
			break;
		case Playlists:
			viewPlaylists.setSelected(true);
			break;
		case Folders:
			viewFolders.setSelected(true);
			break;
		case CurrentVk:
			viewVkCurrent.setSelected(true);
			break;
		case MyMusicVk:
			viewMyMusicVk.setSelected(true);
			break;
		case FriendsVk:
			viewFriendsVk.setSelected(true);
			break;
		case GroupsVk:
			viewGroupsVk.setSelected(true);
			break;
		case PopularVk:
			viewPopularVk.setSelected(true);
			break;
		case SearchVk:
			viewSearch.setSelected(true);
			break;
		case SavedVk:
			viewSavedVk.setSelected(true);
			break;
		case ReccomendedVk:
			viewRecomended.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * If the views exist and nothing is selected yet, selects Current when isLast is true and
	 * CurrentVk when it is false. Before onCreateView the flag is only stored, and
	 * onActivityCreated applies it later.
	 */
	public void setData(String su, boolean isLast) {
		this.isLastSelectionPhone = isLast;
		if (viewVkCurrent != null && currentItem == null) {
			currentItem = isLast ? MenuItems.Current : MenuItems.CurrentVk;
			selectMenuItem(currentItem);
		}
		setData(su);
	}

	/**
	 * A null su marks the user as not registered: the title is reset, and an open Vk section is
	 * collapsed at once to height 0 with the arrow at 0. The stored preference is left untouched,
	 * so the section reopens after a later registration. A non-null su becomes the title and
	 * reopens the section if the preference says it was open.
	 */
	public void setData(String su) {
		isRegister = su != null;
		if (textVkTitle != null) {
			if (isRegister)
				textVkTitle.setText(su);
			else
				textVkTitle.setText(R.string.vkontakte);
			if (isVkExpanded && !isRegister) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearVkContent.setLayoutParams(lp);
				imageArrowVk.setRotation(0);
				textVkTitle.setText(R.string.vkontakte);

				isVkExpanded = false;
			} else if (isRegister && !isVkExpanded) {
				// Only the preference is consulted here, so a newly registered user gets back the
				// last state chosen by tapping the header.
				if (getPref(getActivity()).getBoolean(PREF_IS_VK_EXP, false)) {
					// Uses WRAP_CONTENT here, unlike showVk, which animates to a fixed pixel
					// height.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					linearVkContent.setLayoutParams(lp);
					imageArrowVk.setRotation(180);
					isVkExpanded = true;
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every method that touches the menu views relies on these lookups having run.
		View view = inflater.inflate(R.layout.rect_menu, container, false);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		linearPhone = view.findViewById(R.id.linearPhone);
		linearVk = view.findViewById(R.id.linearVk);

		viewCurrent = view.findViewById(R.id.menuCurrent);
		viewMyMusicVk = view.findViewById(R.id.menuMyMusic);
		viewFriendsVk = view.findViewById(R.id.menuFriends);
		viewGroupsVk = view.findViewById(R.id.menuGroups);
		viewPopularVk = view.findViewById(R.id.menuPopular);
		viewRecomended = view.findViewById(R.id.menuRecommendedVk);
		viewSearch = view.findViewById(R.id.menuSearchVk);

		viewAlbums = view.findViewById(R.id.menuAlbums);
		viewAllMusic = view.findViewById(R.id.menuAllSongs);
		viewArtists = view.findViewById(R.id.menuArtists);
		viewGenres = view.findViewById(R.id.menuGenres);
		viewPlaylists = view.findViewById(R.id.menuPlaylists);
		viewFolders = view.findViewById(R.id.menuFolders);
		viewVkCurrent = view.findViewById(R.id.menuVkCurrent);
		viewSavedVk = view.findViewById(R.id.menuSavedVk);

		linearPhoneContent = (LinearLayout) view
				.findViewById(R.id.linearPhoneContent);
		linearVkContent = (LinearLayout) view
				.findViewById(R.id.linearVkContent);
		imageArrowPhone = (ImageView) view.findViewById(R.id.imageArrawPhone);
		imageArrowVk = (ImageView) view.findViewById(R.id.imageArrawVk);
		textVkTitle = (TextView) view.findViewById(R.id.textVkTitle);

		// Headers get a separate listener that toggles their section; entries go through onClick
		// and onClickItem.
		linearVk.setOnClickListener(onClickBitItem);
		linearPhone.setOnClickListener(onClickBitItem);

		viewGenres.setOnClickListener(this);
		viewCurrent.setOnClickListener(this);
		viewAlbums.setOnClickListener(this);
		viewAllMusic.setOnClickListener(this);
		viewArtists.setOnClickListener(this);
		viewPlaylists.setOnClickListener(this);
		viewRecomended.setOnClickListener(this);
		viewFolders.setOnClickListener(this);
		viewMyMusicVk.setOnClickListener(this);
		viewFriendsVk.setOnClickListener(this);
		viewSavedVk.setOnClickListener(this);
		viewGroupsVk.setOnClickListener(this);
		viewPopularVk.setOnClickListener(this);
		viewSearch.setOnClickListener(this);
		viewVkCurrent.setOnClickListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ordinal is written only when something is selected, so a missing key on restore
		// means no selection. Reordering the MenuItems constants would map saved ordinals to
		// different items.
		if (currentItem != null)
			outState.putInt(KEY_CURRENT_ITEM, currentItem.ordinal());
		outState.putBoolean(PREF_IS_PHONE_EXP, isPhoneExpanded);
		outState.putBoolean(PREF_IS_VK_EXP, isVkExpanded);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Saved state takes precedence over preferences. A collapsed section gets height 0, while
		// an open one keeps its layout height from the XML and only has its arrow rotated.
		if (savedInstanceState != null) {
			// If no item was saved, no item is selected here.
			if (savedInstanceState.containsKey(KEY_CURRENT_ITEM))
				currentItem = MenuItems.values()[savedInstanceState.getInt(
						KEY_CURRENT_ITEM, 0)];
			isPhoneExpanded = savedInstanceState.getBoolean(PREF_IS_PHONE_EXP);
			isVkExpanded = savedInstanceState.getBoolean(PREF_IS_VK_EXP);
			if (!isPhoneExpanded) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearPhoneContent.setLayoutParams(lp);
			} else {
				imageArrowPhone.setRotation(180);
			}

			if (!isVkExpanded) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearVkContent.setLayoutParams(lp);
			} else {
				imageArrowVk.setRotation(180);
			}
			if (currentItem != null)
				selectMenuItem(currentItem);
		} else {
			// On a fresh start, Vk counts as open only if setData with a non-null string ran
			// before this point; otherwise isRegister is still false.
			SharedPreferences pref = getPref(getActivity());
			isPhoneExpanded = pref.getBoolean(PREF_IS_PHONE_EXP, false);
			isVkExpanded = pref.getBoolean(PREF_IS_VK_EXP, false) && isRegister;
			if (isLastSelectionPhone != null) {
				currentItem = isLastSelectionPhone ? MenuItems.Current
						: MenuItems.CurrentVk;
				selectMenuItem(currentItem);
			}
			// Each closed section is set to height 0, and each open one keeps its layout height
			// with its arrow rotated to 180. For example, phone open and Vk closed gives Vk
			// content height 0 and a phone arrow at 180.
			if (isPhoneExpanded && isVkExpanded) {
				imageArrowVk.setRotation(180);
				imageArrowPhone.setRotation(180);
			} else if (isPhoneExpanded) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearVkContent.setLayoutParams(lp);
				imageArrowPhone.setRotation(180);
			} else if (isVkExpanded) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearPhoneContent.setLayoutParams(lp);
				imageArrowVk.setRotation(180);
			} else {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0);
				linearVkContent.setLayoutParams(lp);
				linearPhoneContent.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0));
			}
		}

	}

	/**
	 * The cast throws if the fragment is hosted by another activity type, and getActivity returns
	 * null while the fragment is detached.
	 */
	public MainWearActivity getMA() {
		return (MainWearActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		onClickItem(v.getId());
	}

	/**
	 * Each case clears all highlights, highlights one view, stores currentItem and asks the
	 * activity for content. MyMusic calls toggleRight instead of loadMusic. Search only launches
	 * the recognizer, so nothing stays highlighted until onActivityResult.
	 */
	public void onClickItem(int id) {
		unselectAllViews();
		MainWearActivity ma = getMA();
		switch (id) {
		case R.id.menuCurrent:
			viewCurrent.setSelected(true);
			currentItem = MenuItems.Current;
			ma.loadMusic("/wrAudios_curphone", currentItem);
			break;
		case R.id.menuAllSongs:
			currentItem = MenuItems.AllMusic;
			viewAllMusic.setSelected(true);
			ma.loadMusic("/wr_alltracks", currentItem);
			break;
		case R.id.menuAlbums:
			currentItem = MenuItems.Albums;
			viewAlbums.setSelected(true);
			ma.loadMusic("/wrList_albums", currentItem);
			break;
		case R.id.menuArtists:
			currentItem = MenuItems.Artists;
			viewArtists.setSelected(true);
			ma.loadMusic("/wrList_artistes", currentItem);
			break;
		case R.id.menuGenres:
			currentItem = MenuItems.Genres;
			viewGenres.setSelected(true);
			ma.loadMusic("/wrList_genre", currentItem);
			break;
		case R.id.menuPlaylists:
			currentItem = MenuItems.Playlists;
			viewPlaylists.setSelected(true);
			ma.loadMusic("/wrList_playlistphone", currentItem);
			break;
		case R.id.menuFolders:
			currentItem = MenuItems.Folders;
			viewFolders.setSelected(true);
			ma.loadMusic("/wrList_folders", currentItem);
			break;
		case R.id.menuVkCurrent:
			viewVkCurrent.setSelected(true);
			currentItem = MenuItems.CurrentVk;
			ma.loadMusic("/wrAudios_vkcurrent", currentItem);
			break;
		case R.id.menuMyMusic:
			viewMyMusicVk.setSelected(true);
			currentItem = MenuItems.MyMusicVk;
			ma.toggleRight(currentItem);
			break;
		case R.id.menuFriends:
			viewFriendsVk.setSelected(true);
			currentItem = MenuItems.FriendsVk;
			ma.loadMusic("/wrList_vkfriends", currentItem);
			break;
		case R.id.menuGroups:
			viewGroupsVk.setSelected(true);
			currentItem = MenuItems.GroupsVk;
			ma.loadMusic("/wrList_vkgroups", currentItem);
			break;
		case R.id.menuPopular:
			viewPopularVk.setSelected(true);
			currentItem = MenuItems.PopularVk;
			// Popular makes no request; it primes the list fragment's waiting fields, feeds
			// onLoadedList directly with GENRES and then calls toggle.
			ma.listFragment.mWaitMenuItem = MenuItems.PopularVk;
			ma.listFragment.mWaitPanelItem = null;
			ma.listFragment.onLoadedList(MainWearActivity.GENRES, null, null,
					currentItem, null);
			ma.toggle();
			break;
		case R.id.menuRecommendedVk:
			viewRecomended.setSelected(true);
			currentItem = MenuItems.ReccomendedVk;
			ma.loadMusic("/wrAudios_vkrecomended", currentItem);
			break;
		case R.id.menuSearchVk:
			displaySpeechRecognizer();
			break;
		case R.id.menuSavedVk:
			viewSavedVk.setSelected(true);
			currentItem = MenuItems.SavedVk;
			ma.loadMusic("/wrAudios_vksaved", currentItem);
			break;
		default:
			break;
		}
	}

	/**
	 * Free-form input; the recognized text returns through onActivityResult under
	 * SPEECH_REQUEST_CODE.
	 */
	private void displaySpeechRecognizer() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// Specify free form input
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, SPEECH_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled recognition or a different request code skips the search, while the super
		// call is still made for every result.
		if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			List<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Recognizer results are ordered best match first, so only the top hypothesis is used.
			if (results.size() > 0) {
				String spokenText = results.get(0);

				viewSearch.setSelected(true);
				currentItem = MenuItems.SearchVk;
				MainWearActivity ma = getMA();
				// The text is kept on the list fragment as bytes in the platform default charset
				// and is also sent as the request payload.
				ma.listFragment.mLastSelectedBytes = spokenText.getBytes();
				ma.loadMusic("/wrAudios_vksearch", currentItem,
						ma.listFragment.mLastSelectedBytes);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private SharedPreferences getPref(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * The four toggle helpers each start a 200 ms animation, save the state synchronously with
	 * commit, and set the flag at once, so the flag changes before the animation ends.
	 */
	private void hidePhone() {
		animateDissapearingView(linearPhoneContent, imageArrowPhone);
		getPref(getActivity()).edit().putBoolean(PREF_IS_PHONE_EXP, false)
				.commit();
		isPhoneExpanded = false;
	}

	private void hideVk() {
		animateDissapearingView(linearVkContent, imageArrowVk);
		getPref(getActivity()).edit().putBoolean(PREF_IS_VK_EXP, false)
				.commit();
		isVkExpanded = false;
	}

	/**
	 * Open heights are fixed dp values converted to pixels: 280 dp for phone and 316 dp for Vk. At
	 * density 2.0, 280 dp becomes 560 px.
	 */
	private void showPhone() {
		animateApperingView(linearPhoneContent, imageArrowPhone,
				converDpToPixels(getResources(), 280));
		getPref(getActivity()).edit().putBoolean(PREF_IS_PHONE_EXP, true)
				.commit();
		isPhoneExpanded = true;
	}

	private void showVk() {
		animateApperingView(linearVkContent, imageArrowVk,
				converDpToPixels(getResources(), 316));
		getPref(getActivity()).edit().putBoolean(PREF_IS_VK_EXP, true).commit();
		isVkExpanded = true;
	}

	/**
	 * applyDimension multiplies dp by the display density, and the result is rounded to the
	 * nearest pixel; 316 dp at density 1.5 gives 474 px.
	 */
	public static int converDpToPixels(Resources r, int dp) {
		return Math
				.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						dp, r.getDisplayMetrics()));
	}

	/**
	 * Collapses the view all the way to height 0.
	 */
	public static void animateDissapearingView(final View viewHeight,
			final View viewGrad) {
		animateDissapearingView(viewHeight, viewGrad, 0);
	}

	/**
	 * Animates height from the current measured height to toHeight and the arrow rotation from 180
	 * to 0, writing the same LayoutParams object back on each frame. A view not yet laid out has
	 * height 0, so it starts from 0.
	 */
	public static void animateDissapearingView(final View viewHeight,
			final View viewGrad, int toHeight) {
		PropertyValuesHolder grad = PropertyValuesHolder.ofFloat("grad", 180,
				0);
		PropertyValuesHolder height = PropertyValuesHolder.ofInt("height",
				viewHeight.getHeight(), toHeight);
		ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
				grad, height);
		valueAnimator.setDuration(200);
		final ViewGroup.LayoutParams params = viewHeight.getLayoutParams();
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(
							ValueAnimator valueAnimator) {
						params.height = (Integer) valueAnimator.getAnimatedValue("height");
						viewHeight.setLayoutParams(params);
						viewGrad.setRotation((Float) valueAnimator
								.getAnimatedValue("grad"));
					}
				});
		valueAnimator.start();
	}

	/**
	 * Expands the view starting from height 0.
	 */
	public static void animateApperingView(final View viewHeight,
			final View viewGrad, int toHeight) {
		animateApperingView(viewHeight, viewGrad, toHeight, 0);
	}

	/**
	 * The reverse of the collapsing animation: rotation goes from 0 to 180 and height goes from
	 * fromHeight to toHeight. The view ends at a fixed pixel height rather than WRAP_CONTENT.
	 */
	public static void animateApperingView(final View viewHeight,
			final View viewGrad, int toHeight, int fromHeight) {
		PropertyValuesHolder grad = PropertyValuesHolder.ofFloat("grad", 0,
				180);
		PropertyValuesHolder height = PropertyValuesHolder.ofInt("height",
				fromHeight, toHeight);
		ValueAnimator valueAnimator = ValueAnimator.ofPropertyValuesHolder(
				grad, height);
		valueAnimator.setDuration(200);
		final ViewGroup.LayoutParams params = viewHeight.getLayoutParams();
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(
							ValueAnimator valueAnimator) {
						params.height = (Integer) valueAnimator.getAnimatedValue("height");
						viewHeight.setLayoutParams(params);
						viewGrad.setRotation((Float) valueAnimator.getAnimatedValue("grad"));
					}
				});
		valueAnimator.start();
	}

	/**
	 * Handles header taps only: the phone header always toggles, while Vk taps do nothing until
	 * isRegister is true.
	 */
	private final OnClickListener onClickBitItem = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linearPhone:
				if (isPhoneExpanded) {
					hidePhone();
				} else {
					showPhone();
				}
				break;
			case R.id.linearVk:
				if (isRegister) {
					if (isVkExpanded) {
						hideVk();
					} else {
						showVk();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every entry view is cleared before one is highlighted, so at most one appears selected.
	 */
	private void unselectAllViews() {
		viewCurrent.setSelected(false);
		viewVkCurrent.setSelected(false);
		viewAllMusic.setSelected(false);
		viewAlbums.setSelected(false);
		viewArtists.setSelected(false);
		viewPlaylists.setSelected(false);
		viewFolders.setSelected(false);
		viewMyMusicVk.setSelected(false);
		viewFriendsVk.setSelected(false);
		viewGroupsVk.setSelected(false);
		viewPopularVk.setSelected(false);
		viewSearch.setSelected(false);
		viewGenres.setSelected(false);
		viewSavedVk.setSelected(false);
		viewRecomended.setSelected(false);
	}

}
