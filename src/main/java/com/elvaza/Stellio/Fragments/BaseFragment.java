/*
 * Base for support fragments that adds a typed MainActivity accessor, action-bar title setup, an
 * availability check and a helper that swaps the fragment shown in R.id.content.
 */
package com.elvaza.Stellio.Fragments;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

public abstract class BaseFragment extends Fragment {

	public MainActivity getMainActivity(){
		// Returns null when detached; the cast fails if the host activity is not a MainActivity.
		return (MainActivity) getActivity();
	}

	protected void setTitleAndIcon(String title, int icon_id){
		ActionBar ab = getMainActivity().getActionBar();
		ab.setIcon(icon_id);		
    	ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
	}
    /**
     * Unavailable when isDetached() or isRemoving() holds or getActivity() is null.
     */
    public boolean isUnavailable(){
        return isDetached() || isRemoving() || getActivity() == null;
    }
    /**
     * With old set the transaction goes on the back stack; otherwise the whole back stack is
     * popped first, since a null name with flag 1 (POP_BACK_STACK_INCLUSIVE) pops every entry.
     */
    protected void replaceFragment(Fragment f, boolean old){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (old)
            ft.addToBackStack(null);
        else
            fm.popBackStack(null, 1);
        ft.replace(R.id.content, f).commit();
    }
}
