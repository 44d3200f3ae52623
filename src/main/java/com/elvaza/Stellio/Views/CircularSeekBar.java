package com.elvaza.Stellio.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Round knob with a value from 0 to 100. The value runs clockwise along a 270 degree arc that
 * starts at the lower left and ends at the lower right; the gap at the bottom is dead space.
 * A drag on the ring moves the value to the angle under the finger and reports it through
 * CircularSeekBarListener.onProgressChanged2; when the finger lifts, onAngleChanged gets the
 * knob's final angle, in degrees along the arc from its start (0..270). An animated setProgress
 * reports each step through onProgressChanged2 only. A disabled knob ignores touch and is drawn
 * dimmed.
 */
public class CircularSeekBar extends View {

    private static final float MAX = 100f;
    /** Angle of value 0, in degrees clockwise from three o'clock. */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int DISABLED_ALPHA = 90;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float progress;
    private CircularSeekBarListener listener;
    private ValueAnimator animator;
    private boolean dragging;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.argb(70, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.WHITE);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(Color.WHITE);
    }

    public void setSeekBarChangeListener(CircularSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Tints the value arc and the thumb; the filter works on their white base colour.
     */
    public void setProgressColor(ColorFilter filter) {
        progressPaint.setColorFilter(filter);
        thumbPaint.setColorFilter(filter);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Sets the value, clamped to 0..100. With animate the knob turns to it over a short time and
     * each step is reported to onProgressChanged2; without it the value is set silently.
     */
    public void setProgress(float value, boolean animate) {
        final float target = Math.max(0f, Math.min(MAX, value));
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            progress = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
                if (listener != null)
                    listener.onProgressChanged2(CircularSeekBar.this, progress);
            }
        });
        animator.start();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = Math.round(100 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        int side = Math.min(width, height);
        // Keeps the knob square when only one side is fixed.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
            width = side;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            height = side;
        setMeasuredDimension(width, height);
    }

    private float getRadius() {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(w, h) / 2f;
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getRadius();
        if (radius <= 0)
            return;
        float stroke = radius / 7f;
        float thumbRadius = stroke * 0.9f;
        // The arc runs inside the view so that the thumb is not cut at the edge.
        float arcRadius = radius - thumbRadius;
        float cx = getCenterX();
        float cy = getCenterY();
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);

        int alpha = isEnabled() ? 255 : DISABLED_ALPHA;
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setAlpha(isEnabled() ? 70 : 35);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setAlpha(alpha);
        thumbPaint.setAlpha(alpha);

        float sweep = SWEEP_ANGLE * progress / MAX;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (sweep > 0)
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);

        double thumbAngle = Math.toRadians(START_ANGLE + sweep);
        float tx = cx + (float) (arcRadius * Math.cos(thumbAngle));
        float ty = cy + (float) (arcRadius * Math.sin(thumbAngle));
        canvas.drawCircle(tx, ty, thumbRadius, thumbPaint);
    }

    /**
     * Maps a point to a value. Points in the dead gap at the bottom go to the nearer end.
     */
    private float valueAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getCenterY(), x - getCenterX()));
        double fromStart = ((angle - START_ANGLE) % 360 + 360) % 360;
        if (fromStart > SWEEP_ANGLE)
            fromStart = fromStart < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        return (float) (fromStart / SWEEP_ANGLE * MAX);
    }

    private boolean isOnRing(float x, float y) {
        float radius = getRadius();
        double distance = Math.hypot(x - getCenterX(), y - getCenterY());
        return distance >= radius * 0.35f && distance <= radius * 1.2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnRing(x, y))
                    return false;
                dragging = true;
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                // A parent pager or scroller must not take the drag over.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                moveTo(valueAt(x, y), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging)
                    moveTo(valueAt(x, y), false);
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging)
                    return false;
                dragging = false;
                setPressed(false);
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null)
                    listener.onAngleChanged(this, SWEEP_ANGLE * progress / MAX);
                return true;
        }
        return false;
    }

    /**
     * While dragging, a jump of more than half the range means the finger crossed the gap
     * between the ends; the knob then stays at the end it was at.
     */
    private void moveTo(float value, boolean jumpAllowed) {
        if (!jumpAllowed && Math.abs(value - progress) > MAX / 2)
            return;
        if (value == progress)
            return;
        progress = value;
        invalidate();
        if (listener != null)
            listener.onProgressChanged2(this, progress);
    }
}
