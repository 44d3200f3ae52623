package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

public class PagerLayoutParams extends ViewGroup.LayoutParams{
    
	// Decor views are ordered after regular pages
    public boolean   isDecor;
    boolean    		 needsMeasure;
    int        		 position;
    float      		 widthFactor = 0.f;
	//Gravity setting for use on decor views only
	public int 		 gravity;
	//Used by ItemOrderComparator to order non-decor children
	int                  childIndex; 
	

    public PagerLayoutParams() {
        // Params built without attributes fill the parent in both directions.
        super(FILL_PARENT, FILL_PARENT);
    }

    public PagerLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);    
        
        // Only index 0 of LAYOUT_ATTRS is read, as gravity, and it defaults to TOP when absent.
        final TypedArray a = context.obtainStyledAttributes(attrs, ViewPager.LAYOUT_ATTRS);
        gravity = a.getInteger(0, Gravity.TOP);
        a.recycle();
    }
}
