/*
 * Abstract list adapter base: subclasses supply the row count through getItemCount and read the
 * shared inflater and color filter, while setEmpty can hide all rows without touching subclass
 * data.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

// Base class for using in adapters for list views
public abstract class BAdapter extends BaseAdapter {
    protected ColorFilter colorFilter = WearUtils.defFilter;
    protected final LayoutInflater mInflater;
    private boolean empty;

    public BAdapter(Context context){
        mInflater=LayoutInflater.from(context);
    };

    public void setColorFilter(ColorFilter filter){
        colorFilter=filter;
    }

    public abstract int getItemCount();

    @Override
    public int getCount(){
        // While the empty flag is set, the list reports zero rows no matter what getItemCount
        // returns.
        if(empty) return 0;
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
       return 0;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }
}
