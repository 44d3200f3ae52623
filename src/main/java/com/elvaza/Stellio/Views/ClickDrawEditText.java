package com.elvaza.Stellio.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports taps on its compound drawables. A tap counts when the finger lifts
 * inside the strip a drawable occupies, from the view's edge to the drawable's inner side.
 */
public class ClickDrawEditText extends EditText {

    /**
     * Receives the side whose compound drawable was tapped.
     */
    public interface DrawableClickListener {

        enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

        void onDrawableClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;

    public ClickDrawEditText(Context context) {
        super(context);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawableClickListener.DrawablePosition target = findDrawableAt(event.getX(), event.getY());
            if (target != null) {
                // The text field gets a cancel, so the tap neither moves the cursor nor selects.
                event.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(event);
                event.setAction(MotionEvent.ACTION_UP);
                drawableClickListener.onDrawableClick(target);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private DrawableClickListener.DrawablePosition findDrawableAt(float x, float y) {
        // Order: left, top, right, bottom.
        Drawable[] drawables = getCompoundDrawables();
        Drawable left = drawables[0];
        Drawable top = drawables[1];
        Drawable right = drawables[2];
        Drawable bottom = drawables[3];
        if (left != null && x <= getPaddingLeft() + left.getBounds().width())
            return DrawableClickListener.DrawablePosition.LEFT;
        if (right != null && x >= getWidth() - getPaddingRight() - right.getBounds().width())
            return DrawableClickListener.DrawablePosition.RIGHT;
        if (top != null && y <= getPaddingTop() + top.getBounds().height())
            return DrawableClickListener.DrawablePosition.TOP;
        if (bottom != null && y >= getHeight() - getPaddingBottom() - bottom.getBounds().height())
            return DrawableClickListener.DrawablePosition.BOTTOM;
        return null;
    }
}
