package com.elvaza.Stellio.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.Stellio.R;
import com.elvaza.Stellio.Utils.ScreenUtils;

/**
 * Section header of the settings screen: icon (prefIcon) and title (prefTitle) over a line.
 * setColorFilter tints the icon and the line. The header starts invisible; its owner shows it,
 * on first creation after animateIn.
 */
public class CompoundMainPref extends LinearLayout {

    private final ImageView iconView;
    private final GradientDrawable line;

    public CompoundMainPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null)
            setBackgroundColor(0xFF1C1C1C);
        LayoutInflater.from(context).inflate(R.layout.compound_pref_main, this, true);
        iconView = (ImageView) findViewById(R.id.imagePrefIcon);
        TextView titleView = (TextView) findViewById(R.id.textPrefTitle);
        line = new GradientDrawable();
        line.setColor(Color.WHITE);
        findViewById(R.id.viewPrefLine).setBackgroundDrawable(line);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundMainPref, 0, 0);
        titleView.setText(a.getString(R.styleable.CompoundMainPref_prefTitle));
        int icon = a.getResourceId(R.styleable.CompoundMainPref_prefIcon, 0);
        a.recycle();
        if (icon != 0)
            iconView.setImageResource(icon);
        else
            iconView.setVisibility(View.GONE);

        setVisibility(View.INVISIBLE);
    }

    public void setColorFilter(ColorFilter filter) {
        iconView.setColorFilter(filter);
        line.setColorFilter(filter);
        invalidate();
    }

    /**
     * Fades the header in while it slides from the left into place.
     */
    public void animateIn() {
        setAlpha(0f);
        setTranslationX(-ScreenUtils.dipToPixels(getContext(), 48));
        animate().alpha(1f).translationX(0f).setDuration(450).setInterpolator(new DecelerateInterpolator());
    }
}
