package com.elvaza.Stellio.Fragments;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvaza.Stellio.MainActivity;
import com.elvaza.Stellio.R;

public abstract class BaseFragment extends Fragment {

	public MainActivity getMainActivity(){
		return (MainActivity) k();
	}

	protected void setTitleAndIcon(String title, int icon_id){
		ActionBar ab = getMainActivity().getActionBar();
		ab.setIcon(icon_id);		
    	ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(title);
	}
    /**
     * Unavailable when q() or r() holds or k() is null.
     */
    public boolean isUnavailable(){
        return q() || r() || k() == null;
    }
    protected void replaceFragment(Fragment f, boolean old){
        FragmentManager fm = k().e();
        FragmentTransaction ft = fm.a();
        // With old set, the replaced fragment stays reachable through the back stack; otherwise no
        // back stack entry is added.
        if (old)
            ft.addToBackStack(null);
        else
            fm.a(null, 1);
        ft.b(R.id.content, f).b();
    }
}
