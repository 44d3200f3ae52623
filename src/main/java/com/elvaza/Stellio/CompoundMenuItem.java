/*
 * Horizontal menu row that inflates a text child and an icon child from a layout and fills them
 * from styled attributes. Both children stay at 60% opacity until the row is selected, when
 * dispatchSetSelected raises them to full opacity.
 */
package com.elvaza.Stellio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CompoundMenuItem extends LinearLayout {

    private final TextView titleItem;
    private final ImageView imageItem;

    public CompoundMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.dr_menu_item);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MenuAttrs, 0, 0);
        String title=a.getString(0);
        // Attribute index 1 is the icon resource; if it is absent, the platform light blue color
        // resource is shown instead.
        int image=a.getResourceId(1,android.R.color.holo_blue_light);
        // Recycle only after both values are read, since the typed array must not be used
        // afterwards.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.compound_item_menu, this, true);

        titleItem=((TextView)findViewById(R.id.textItemMenu));
        titleItem.setAlpha(0.6f);
        titleItem.setText(title);

        imageItem=((ImageView)findViewById(R.id.imageItemMenu));
        imageItem.setAlpha(0.6f);
        imageItem.setImageResource(image);
    }

    @Override
    public void dispatchSetSelected (boolean selected) {
        super.dispatchSetSelected(selected);
        titleItem.setAlpha(selected?1f:0.6f);
        imageItem.setAlpha(selected?1f:0.6f);
    }





}
