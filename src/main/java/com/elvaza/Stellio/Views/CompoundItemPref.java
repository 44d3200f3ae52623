package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ScreenUtils;

/**
 * Settings row with a title and a subtitle in light text on a dark background. The XML attributes
 * prefTitle and prefSubTitle give the first texts; the owner handles clicks and long clicks with
 * the ordinary View listeners. An empty subtitle is hidden.
 */
public class CompoundItemPref extends LinearLayout {

    private final TextView titleView;
    private final TextView subTitleView;

    public CompoundItemPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setupRow(this);
        LayoutInflater.from(context).inflate(R.layout.compound_pref_item, this, true);
        titleView = (TextView) findViewById(R.id.textPrefTitle);
        subTitleView = (TextView) findViewById(R.id.textPrefSubTitle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundItemPref, 0, 0);
        setTitle(a.getString(R.styleable.CompoundItemPref_prefTitle));
        setSubTitle(a.getString(R.styleable.CompoundItemPref_prefSubTitle));
        a.recycle();
    }

    /**
     * Gives a row the shared look unless its XML set one: the dark row background with a pressed
     * state, 16/10 dp padding and a 56 dp minimum height.
     */
    static void setupRow(LinearLayout row) {
        if (row.getBackground() == null)
            row.setBackgroundResource(R.drawable.compound_pref_background);
        if (row.getPaddingLeft() == 0 && row.getPaddingTop() == 0 && row.getPaddingRight() == 0 && row.getPaddingBottom() == 0) {
            int horizontal = ScreenUtils.dipToPixels(row.getContext(), 16);
            int vertical = ScreenUtils.dipToPixels(row.getContext(), 10);
            row.setPadding(horizontal, vertical, horizontal, vertical);
        }
        row.setMinimumHeight(ScreenUtils.dipToPixels(row.getContext(), 56));
        row.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the text and hides the view while it is empty.
     */
    static void setOptionalText(TextView view, CharSequence text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSubTitle(CharSequence subTitle) {
        setOptionalText(subTitleView, subTitle);
    }
}
