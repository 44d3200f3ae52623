/*
 * Horizontal menu row that inflates a text-and-icon layout into itself, fills it from two styled
 * attributes, and shows it dimmed until the row is selected. Selection state reaching the row
 * through dispatchSetSelected raises both children to full opacity.
 */
package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Styleables;

public class CompoundMenuItem extends LinearLayout{
    
    private final TextView     titleView;
    private final ImageView    iconView;

    public CompoundMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.dr_menu_item);
        // Index 0 of MenuAttrs is the title and index 1 the icon resource; a missing icon falls
        // back to android.R.color.holo_blue_light. The TypedArray is recycled once both values are
        // read.
        TypedArray text = context.obtainStyledAttributes(attrs, Styleables.MenuAttrs, 0, 0);
        String mTitleText = text.getString(0);
        int image = text.getResourceId(1, android.R.color.holo_blue_light);
        text.recycle();
                
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        // Attaching the inflated children to this row has to happen before the findViewById calls
        // below, which search those children.
        li.inflate(R.layout.compound_item_menu, this, true);
        
        titleView = (TextView) findViewById(R.id.textItemMenu);  
        titleView.setAlpha(0.6f);
        titleView.setText(mTitleText);
        
        
        iconView = (ImageView) findViewById(R.id.imageItemMenu);
        iconView.setAlpha(0.6f);
        iconView.setImageResource(image);
    }
    
    @Override
    public void dispatchSetSelected(boolean selected) {
        super.dispatchSetSelected(selected);
        // Selected items show at alpha 1, others at the same 0.6 set in the constructor.
        titleView.setAlpha(selected ? 1f : 0.6f);
        iconView.setAlpha(selected ? 1f : 0.6f);
    }

}
