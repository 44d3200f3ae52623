/*
 * Turns vertical drags and flings on the lock screen into movement and dismissal of the activity's
 * content, and horizontal flings into left or right swipe callbacks. Scroll and fling share the
 * activity's contentOffset, which is how far the content is lifted. They also share its closing
 * flag, which the fling animation sets to block further drags until it ends.
 */
package com.elvaza.Stellio.Activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.elvaza.Stellio.Helpers.DebugLog;

class LockScreenGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final int minFlingVelocity;
    final LockScreenActivity activity;
    private final int minSwipeDistance;

    public LockScreenGestureListener(LockScreenActivity activity) {
        super();
        this.activity = activity;
        ViewConfiguration vc = ViewConfiguration.get(activity);
        // Thresholds are doubled platform values, so a swipe needs twice the paging slop in
        // distance and twice the minimum fling speed.
        minSwipeDistance = vc.getScaledPagingTouchSlop() * 2;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 2;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Drags that are mostly horizontal are ignored so they can become side swipes; for
        // example, dx 20 against dy 30 is dropped, since 40 > 30.
        if (activity.closing || distanceY == 0 || Math.abs(distanceX) * 2 > Math.abs(distanceY)) {
            return false;
        }

        // distanceY is positive when the finger moves up, so the offset grows while lifting;
        // offset 0 and distanceY 15 give offset 15 and a shift of -15.
        boolean reachMaxY = activity.contentOffset == 0;
        activity.contentOffset += distanceY;
        boolean reachMinY = activity.contentOffset <= 0;

        if (reachMinY) activity.contentOffset = 0;
        // A downward drag that starts at rest leaves both flags true and is not consumed;
        // otherwise the content follows the finger, clamped at zero.
        if (!reachMinY || !reachMaxY) {
            activity.translateContent(-activity.contentOffset);

            // Dragging past closeDistance finishes the activity at once, without the fling
            // animation.
            if (activity.contentOffset >= activity.closeDistance) activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        //Хватаем разницу между стартовой и конечной позицией
        float swipeY = e1.getY() - e2.getY();
        float swipeX = e1.getX() - e2.getX();
        float normalizedswipeX = Math.abs(swipeX);
        float normalizedswipeY = Math.abs(swipeY);

        float normalizedvelocityY = Math.abs(velocityY);
        float normalizedvelocityX = Math.abs(velocityX);

        //Если свайп вверх на достаточно длину и имеет достаточную скорость, то значит
        //нужно закрыть активити
        if (swipeY > minSwipeDistance && normalizedvelocityY > minFlingVelocity &&
                swipeY > normalizedswipeX * 2 && !activity.closing) {
            // Set before the animation starts, so onScroll and further flings are ignored while it
            // runs.
            activity.closing = true;
            DebugLog.logError("velosity = " + velocityY + " threshold = "
                    + minFlingVelocity + " swipeY = "
                    + swipeY + " swipeMinDistance " + minSwipeDistance);
            // Animates from the current lift to closeDistance, both negated because
            // translateContent takes upward shifts as negative values.
            ValueAnimator animator = ValueAnimator.ofInt(-activity.contentOffset,
                    -activity.closeDistance);
            int duration = activity.getCloseDuration(activity.contentOffset, activity.closeDistance);
            DebugLog.logError("duration  = " + duration);
            animator.setDuration(duration);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    // Keeps contentOffset in step with the position on screen.
                    activity.contentOffset = -value;
                    activity.translateContent(value);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    activity.finish();
                    activity.closing = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            animator.start();

            return true;
        } else if (swipeX > minSwipeDistance && normalizedvelocityX > minFlingVelocity &&
                swipeX > normalizedswipeY * 2) {
            // A positive swipeX means the finger moved left.
            activity.onSwipeLeft();

        } else if (normalizedswipeX > minSwipeDistance && normalizedvelocityX > minFlingVelocity
                && normalizedswipeX > normalizedswipeY * 2) {
            // This branch uses absolute values, but a leftward fling that passes these tests
            // already matched the branch above, so only rightward flings arrive here.
            activity.onSwipeRight();


        } else
            return false;
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // GestureDetector.onTouchEvent returns this value for the down event; true lets the
        // gesture be claimed so that scroll and fling events follow.
        return true;
    }

}
