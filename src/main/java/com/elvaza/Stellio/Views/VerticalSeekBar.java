/*
 * SeekBar drawn upright: measuring and sizing swap width and height, and drawing rotates the
 * canvas a quarter turn so the base horizontal bar appears vertical with its maximum at the top.
 * Touches map the y coordinate straight to progress, and the listener is stored locally instead of
 * being handed to SeekBar.
 */
package com.elvaza.Stellio.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar{
    private OnSeekBarChangeListener changeListener;
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener changeListener){
        // Only setProgress and onTouchEvent below call this listener.
        this.changeListener=changeListener;
    }
    public VerticalSeekBar(Context context) {
	super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	super.onMeasure(heightMeasureSpec, widthMeasureSpec);
	setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
	// Rotating by -90 and shifting left by the height brings the rotated bar back inside the
	// view's bounds.
	c.rotate(-90);
	c.translate(-getHeight(), 0);

	super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
	super.setProgress(progress);
	// Re-running the swapped size change makes the base class place the thumb for the new
	// progress.
	onSizeChanged(getWidth(), getHeight(), 0, 0);
	if(changeListener!=null)
	    changeListener.onProgressChanged(this, progress, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Top maps to max and bottom to 0: with max 100, height 200 and y 50, progress is 100 - 25
    	// = 75.
    	int proposedProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
    	
    	// Keeps touches above or below the bar inside 0..getMax().
    	proposedProgress =  proposedProgress<=getMax() ? proposedProgress : getMax();
    	proposedProgress =  proposedProgress<0 ? 0 : proposedProgress;
    	
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                this.setProgress(proposedProgress);
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if(changeListener!=null)
                    changeListener.onProgressChanged(this, proposedProgress, true);
                break;

            // Any other action, such as up or cancel, ends tracking and releases the pressed
            // state.
            default:
            	if(changeListener!=null)
            	    changeListener.onStopTrackingTouch(this);
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }
}
