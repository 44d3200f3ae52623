/*
 * Overlay that shows an empty-state view on top of a list. The error view is inflated lazily on
 * the first showEmpty, added to the list's parent FrameLayout, and removed again by removeViews,
 * with mErrorAdded tracking whether it is attached. The message setters store their text and push
 * it into the view once it exists, so messages set before showEmpty are applied when the view is
 * first inflated. showEmpty and removeViews need the two-argument constructor, since they read the
 * list's parent.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.graphics.ColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class EmptyLayout {

    private String mWarningMessage;
    private String mTitleMessage;
    private View mErrorBackground;
    private boolean mErrorAdded;
    private ViewGroup mErrorView;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private View mListView;


    public void setWarningMessage(String mWarningMessage) {
        this.mWarningMessage = mWarningMessage;
        refreshMessages();
    }

    public void setTitleMessage(String mTitleMessage) {
        this.mTitleMessage = mTitleMessage;
        refreshMessages();
    }

    public String getWarningMessage() {
        return mWarningMessage;
    }

    public String getTitleMessage() {
        return mTitleMessage;
    }

    public void setColorFilter(ColorFilter filter){
        // Does nothing before the error view is inflated; the background child is looked up once
        // and cached.
        if(mErrorView!=null){
            if(mErrorBackground==null)
                mErrorBackground=mErrorView.findViewById(R.id.linearBackground);
            mErrorBackground.getBackground().setColorFilter(filter);
        }
    }

    public void showEmpty() {
        if (!mErrorAdded) {
            setDefaultValues();
            setColorFilter(MainWearActivity.lightnessFilter);
            refreshMessages();

            // The list must sit directly inside a FrameLayout, otherwise this cast fails.
            FrameLayout parent = (FrameLayout) mListView.getParent();
            if (!mErrorAdded)
                parent.addView(mErrorView);

            mErrorAdded = true;
            if(mErrorView!=null)
                mErrorView.setVisibility(View.VISIBLE);
        }
    }

    public void removeViews() {
        if (mErrorAdded) {
            FrameLayout parent = (FrameLayout) mListView.getParent();
            if (mErrorView != null) parent.removeView(mErrorView);
            mErrorAdded = false;
        }
    }

    private void refreshMessages(){
        if (mErrorView != null) {
            // Null messages leave the layout's own text in place.
            if (mWarningMessage != null)
                ((TextView) mErrorView.findViewById(R.id.textWarning)).setText(mWarningMessage);
            if (mTitleMessage != null)
                ((TextView) mErrorView.findViewById(R.id.textNothingsFound)).setText(mTitleMessage);
        }
    }

    private void setDefaultValues() {
        if(mErrorView==null){
            // Inflated without a parent, so the view is attached only when showEmpty adds it to
            // the list's container.
            mErrorView = (ViewGroup) mInflater.inflate(R.layout.error_layout, null);
        }
    }

    public EmptyLayout(Context context){
        mContext=context;
        mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public EmptyLayout(Context context, View list){
        mContext=context;
        mInflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView =list;
    }

}
