/*
 * Puts a search text field into the action bar's custom view and passes every edit to the
 * subclass's onSearchQueryChanged(), keeping the query across view destruction and instance
 * saving. createSearchField() builds the field and its layout in onViewCreated(), which runs
 * before onActivityCreated() installs that layout and restores any saved query. The searchActive
 * flag gates getSearchText(), picks which menu is inflated, and lets isCancelled() clear the
 * search instead of returning false. Inside a MyMusicHostFragment only the current page takes over
 * the activity's listeners and action bar; any other placement always registers itself. Voice
 * input comes back through onActivityResult() with request code 174 and replaces the field's text.
 */
package com.elvaza.Stellio.Fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvaza.Stellio.Cancellable;
import com.elvaza.Stellio.PlayerCallback;
import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Dialogs.ShareDialog;
import com.elvaza.Stellio.Fragments.Vk.MyMusicHostFragment;
import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.IntentUtils;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.Utils.ToastUtils;
import com.elvaza.Stellio.Views.ClickDrawEditText;
import com.elvaza.Stellio.Views.ClickDrawEditText.DrawableClickListener.DrawablePosition;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Registered in onActivityCreated() with MainActivity as refresh listener and back handler, and
 * with the playback fragment as color filter listener when not hosted in a MyMusicHostFragment.
 */
public abstract class AbstractSearchFragment extends BaseFragment implements TextWatcher, TextView.OnEditorActionListener, ColorFilterListener, ClickDrawEditText.DrawableClickListener, Cancellable, PlayerCallback, uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener {

    /**
     * Read by applyScrollbarFilter() through reflection to reach its fast scroller;
     * showSearchField() does nothing while it is null.
     */
    public ListView listView;
    protected ClickDrawEditText searchField;
    private LinearLayout searchLayout;
    /**
     * While false, getSearchText() returns "" whatever the field holds, so a hidden query is
     * neither saved nor restored.
     */
    protected boolean searchActive;
    /**
     * Query captured by onDestroyView() and consumed by onActivityCreated(); while set, it wins
     * over the bundle passed to onActivityCreated() and is what onSaveInstanceState() writes under
     * "bundle".
     */
    private Bundle savedSearchState;
    /**
     * Thumb drawable found once by reflection and cached, so later calls only set the color
     * filter.
     */
    private Drawable scrollThumbDrawable;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu() runs and can swap between the search and ordinal menus.
        setHasOptionsMenu(true);
    }
    /**
     * Stores getSearchText() under "search"; an inactive search stores an empty string.
     */
    private Bundle buildSearchState(){
        Bundle res = new Bundle();
        res.putString("search",getSearchText());
        return res;
    }
    public void shareAudio(Audio item, boolean isVk){
        ShareDialog dialog = ShareDialog.newInstance(item,isVk);
        dialog.show(getFragmentManager(), "ShareDialog");
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MainActivity act = getMainActivity();
        act.scanIfNeeded();
        Fragment parent = getParentFragment();
        boolean am_topmost;
        // Outside a host the fragment is always topmost and also follows color filter changes;
        // inside one only the host's current page claims the refresh listener, back handler and
        // custom view.
        if ((parent == null) || !(parent instanceof MyMusicHostFragment)){
            am_topmost = true;
            act.playbackFragment.setColorFilterListener(this);
            act.setRefreshListener(this);
            act.setBackHandler(this);
            ActionBar ab = getActivity().getActionBar();
            ab.setCustomView(searchLayout);
        } else{
            am_topmost = ((MyMusicHostFragment)parent).isCurrentPage(this);
            if (am_topmost){
                act.setRefreshListener(this);
                act.setBackHandler(this);
                ActionBar ab = getActivity().getActionBar();
                ab.setCustomView(searchLayout);
            }
        }
        // The instance bundle is read only when no query was captured in memory by onDestroyView().
        if ((savedInstanceState != null)&&(savedSearchState==null)) {
            savedSearchState = savedInstanceState.getBundle("bundle");
        }
        // A topmost fragment reopens the action-bar search through restoreSearch(); a background
        // page only sets the text and flag, so it does not take over the shared action bar.
        if ((savedSearchState != null) && (!AudioFileUtils.isBlank(savedSearchState.getString("search")))) {
            String search = savedSearchState.getString("search");
            if (am_topmost)
                restoreSearch(search);
            else {
                searchField.setText(search);
                searchActive = true;
            }
            onSearchQueryChanged(search);
        } else
            searchActive = false;
        // Cleared so that a later onActivityCreated() without an onDestroyView() in between falls
        // back to the instance bundle.
        savedSearchState = null;
        // Uses the color filter currently held by PlaybackFragment so a rebuilt list matches the
        // player.
        applyScrollbarFilter(PlaybackFragment.currentColorFilter);
    }
    /**
     * Lookup order is AbsListView's mFastScroller, then mFastScroll, then on that object
     * mThumbDrawable and, failing that, the drawable of mThumbImage. If the scroller field can't
     * be read the method logs and returns with nothing cached, so the next call searches again.
     */
    protected void applyScrollbarFilter(ColorFilter filter){
        if (scrollThumbDrawable!= null){
            scrollThumbDrawable.setColorFilter(filter);
        } else {
            // Tint the fast scroll thumb via reflection; field names differ between platform versions
            Object mFastScroller = null;
            try {
                Field mFastScrollerField;
                try{
                    mFastScrollerField = AbsListView.class.getDeclaredField("mFastScroller");
                } catch (NoSuchFieldException e) {
                    mFastScrollerField = AbsListView.class.getDeclaredField("mFastScroll");
                }

                mFastScrollerField.setAccessible(true);
                mFastScroller = mFastScrollerField.get(listView);
            } catch (Exception e2) {
                e2.printStackTrace();
                return;
            }
            try {
                Field mThumbDrawableField = mFastScroller.getClass().getDeclaredField("mThumbDrawable");
                mThumbDrawableField.setAccessible(true);
                scrollThumbDrawable = (Drawable) mThumbDrawableField.get(mFastScroller);
                scrollThumbDrawable.setColorFilter(filter);
            } catch (Exception e) {
                try {
                    Field mThumbDrawableField = mFastScroller.getClass().getDeclaredField("mThumbImage");
                    mThumbDrawableField.setAccessible(true);
                    ImageView mThumbImage = (ImageView) mThumbDrawableField.get(mFastScroller);
                    scrollThumbDrawable = mThumbImage.getDrawable();
                    scrollThumbDrawable.setColorFilter(filter);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    @Override
    public void replaceFragment(Fragment f, boolean old){
        // The keyboard is hidden after the transaction so it does not stay up over the replacing
        // fragment.
        super.replaceFragment(f,old);
        hideKeyboard();
    }
    public void hideKeyboard(){
        // A no-op until createSearchField() has run.
        if (searchField==null)
            return;
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search", getSearchText());
        // onActivityCreated() reads only the "bundle" entry; the stored query is preferred over the
        // live field text.
        outState.putBundle("bundle", savedSearchState == null ? buildSearchState() : savedSearchState);
    }
    /**
     * Returns true only when it actually cleared an active search; a detached, removing or
     * activity-less fragment returns false without touching its views.
     */
    @Override
    public boolean isCancelled(){
        if (isUnavailable())
            return false;
        if (searchActive){
            clearSearch();
            return true;
        } else
            return false;
    }
    /**
     * Reattaches the field's listeners and reinstalls searchLayout as the custom view; it needs
     * both listView and the field from createSearchField().
     */
    public void showSearchField(){
        if (listView!=null) {
            applyScrollbarFilter(PlaybackFragment.currentColorFilter);
            ActionBar ab = getActivity().getActionBar();
            searchField.addTextChangedListener(this);
            searchField.setOnEditorActionListener(this);
            searchField.setDrawableClickListener(this);
            ab.setCustomView(searchLayout);
        }
    }
    @Override
    public void onDestroyView() {
        // The query is saved first so a later onActivityCreated() can restore it.
        savedSearchState = buildSearchState();
        super.onDestroyView();
        MainActivity act = getMainActivity();
        // Only a fragment outside a MyMusicHostFragment unregisters; pages in a host leave the
        // registrations to the host's page.
        if (!(getParentFragment() instanceof MyMusicHostFragment)) {
            act.playbackFragment.setColorFilterListener(null);
            act.setRefreshListener((PlayerCallback) null);
            act.setBackHandler(null);
        }
        // The title is restored here no matter which fragment had switched the bar to the custom
        // view.
        ActionBar ab = act.getActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Only a nested fragment with an active search resets the bar here; the null activity
        // check covers a menu torn down after detach.
        if (!searchActive || getParentFragment() == null)
            return;
        Activity act = getActivity();
        if (act == null)
            return;
        ActionBar ab = act.getActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }

    }


    /**
     * Empty while search is inactive, even if the field still holds text.
     */
    public String getSearchText() {
        return searchActive && searchField != null && searchField.getText() != null ? searchField.getText().toString() : "";
    }

    /**
     * The flag is cleared before setText(""), which also reaches onSearchQueryChanged() through
     * afterTextChanged(); invalidateOptionsMenu() then makes onCreateOptionsMenu() inflate
     * bar_search again.
     */
    protected void clearSearch() {
        if (searchField == null)
            return;
        searchActive = false;
        searchField.setText("");
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
        getActivity().invalidateOptionsMenu();
        onSearchQueryChanged("");
    }
    /**
     * Receives the field text on each edit, the restored query, and "" when the search is cleared.
     */
    protected abstract void onSearchQueryChanged(String query);
    /**
     * Swaps the title for searchLayout and rebuilds the menu so bar_ordinal replaces bar_search;
     * the field's text is left as it is.
     */
    protected void activateSearch() {
        searchActive = true;
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        getActivity().invalidateOptionsMenu();
    }
    /**
     * The parameter shadows the field of the same name; null becomes an empty query. Unlike
     * activateSearch() it writes the text, which reaches onSearchQueryChanged() through
     * afterTextChanged().
     */
    protected void restoreSearch(String savedSearchState) {
        if (savedSearchState == null)
            savedSearchState = "";
        searchActive = true;
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        searchField.setText(savedSearchState);
        getActivity().invalidateOptionsMenu();
    }
    /**
     * Filtering already happens on every edit, so submitting by default only hides the keyboard.
     */
    protected void submitSearch(){
        hideKeyboard();
    }
    /**
     * Large screens get a search icon on the left and the voice icon on the right; other screens
     * get only the voice icon. In both cases voice is the RIGHT drawable that onDrawableClick()
     * answers.
     */
    protected void createSearchField(){
        Drawable d;
        searchField = new ClickDrawEditText(getMainActivity());
        searchField.setHint(getString(R.string.search_hint));
        searchField.setBackgroundResource(R.drawable.dr_search);
        searchField.setHintTextColor(Color.parseColor("#6C6C6A"));
        searchField.setSingleLine(true);
        if (ScreenUtils.isLargeScreen(getResources())){
            d = getResources().getDrawable(R.drawable.search);
            Drawable second = getResources().getDrawable(R.drawable.voice);
            // An alpha of 70 out of 255 dims the icons to about a quarter of full opacity.
            second.setAlpha(70);
            d.mutate().setAlpha(70);
            searchField.setCompoundDrawablesWithIntrinsicBounds(d, null, second, null);
            searchField.setCompoundDrawablePadding(ScreenUtils.dipToPixels(getActivity(), 7));
            searchField.setPadding(ScreenUtils.dipToPixels(getActivity(),5),0,ScreenUtils.dipToPixels(getActivity(), 5),0);
        } else{
            d = getResources().getDrawable(R.drawable.voice);
            d.setAlpha(70);
            searchField.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            searchField.setCompoundDrawablePadding(ScreenUtils.dipToPixels(getActivity(), 6));
            searchField.setPadding(ScreenUtils.dipToPixels(getActivity(),10),0,ScreenUtils.dipToPixels(getActivity(),5),0);
        }
        // Weight 1 lets the field take the width that searchLayout has left over; margins are 6,
        // 2, 8 and 2 dp for left, top, right and bottom.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(ScreenUtils.dipToPixels(getActivity(), 6), ScreenUtils.dipToPixels(getActivity(), 2), ScreenUtils.dipToPixels(getActivity(), 8), ScreenUtils.dipToPixels(getActivity(), 2));
        params.weight=1.0f;
        searchField.setLayoutParams(params);
        // The keyboard then offers a search action that onEditorAction() treats as a submit.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.addTextChangedListener(this);
        searchField.setOnEditorActionListener(this);
        searchField.setDrawableClickListener(this);
        searchLayout = new LinearLayout(getActivity());
        // These paddings are raw pixels, not dp.
        searchLayout.setPadding(0, 2, 0, 5);
        searchLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        searchLayout.addView(searchField, params);
    }

    @Override
    public void onDrawableClick(DrawablePosition target) {
        // Only the right-hand voice icon reacts. A nested fragment starts the speech activity
        // through its parent, and any exception, for example when no activity handles the intent,
        // shows a not-available toast.
        if (target.equals(DrawablePosition.RIGHT)){
            try {
                if (getParentFragment()!=null)
                    getParentFragment().startActivityForResult(IntentUtils.createSpeechIntent("Say something"), 174);
                else
                    startActivityForResult(IntentUtils.createSpeechIntent("Say something"), 174);
            } catch (Exception e){
                ToastUtils.showToast(R.string.fnct_not_available,getActivity());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs for programmatic setText() calls as well as typing, so restores, clears and voice
        // results all reach the subclass.
        onSearchQueryChanged(editable.toString());
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any of these four keyboard actions counts as a submit and is consumed by returning true.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
            submitSearch();
            return true;
        }
        return false;
    }
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // The first recognition result becomes the query, or the field is emptied if there is
        // none; any other request or result is passed to super.
        if (result == Activity.RESULT_OK && request == 174){
            List<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if ((texts!=null)&&(texts.size()>0))
                searchField.setText(texts.get(0));
            else
                searchField.setText("");
        } else
            super.onActivityResult(request,result,data);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        // Called on every view creation, so a rebuilt view gets a new field and layout in place of
        // the old ones.
        createSearchField();
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        if (!searchActive)
            inflater.inflate(R.menu.bar_search, menu);
        else {
            inflater.inflate(R.menu.bar_ordinal, menu);
            // A nested fragment turns the custom view back on each time its menu is rebuilt,
            // undoing the reset in onDestroyOptionsMenu().
            if (getParentFragment() != null) {
                ActionBar ab = getActivity().getActionBar();
                ab.setDisplayShowCustomEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
            }
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // After activating search the field takes focus and the soft keyboard is toggled; super
        // still decides the return value.
        if (item.getItemId() == R.id.itemSearch) {
            activateSearch();
            searchField.requestFocus();
            searchField.requestFocusFromTouch();
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInputFromWindow(searchField.getWindowToken(), 0, 0);
        }
        return super.onOptionsItemSelected(item);
	}
}
