/*
 * Plays an entry animation over every child currently laid out in a WheelListView. Each item fades
 * in while its angle eases back to where it already sits, and start times are staggered by child
 * index. The item is first pushed to its start angle and hidden; each frame makes it visible and
 * has the wheel reposition it, and the end hands it to the wheel's pending-recycle path. detach
 * drops the wheel reference so running animations stop touching it.
 */
package com.veltazo.widget.wheel;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class WheelAnimator {

    private boolean animating;
    private WheelListView wheel;

    public WheelAnimator(WheelListView wheel) {
        this.wheel = wheel;
    }

    public void animate(int scrollDirection) {

        if (wheel == null)
            return;

        // Only setAnimating clears this flag; animate never resets it.
        animating = true;

        float ap = wheel.getAngleBetweenItems();
        if (ap > 20) {
            ap = 20;
        }

        // The item gap, capped at 20 degrees, sets the timing: duration is ten times it in ms,
        // e.g. 15 degrees gives 150 ms, and each child starts 15 ms after the previous one.
        final long animationDuration = (long) (ap * 10);

        for (int i = 0; i < wheel.getChildCount(); i++) {


            final WheelItemView item = (WheelItemView) wheel.getChildAt(i);


            item.setAnimated(true);

            ObjectAnimator animator;

            if (scrollDirection == 1) {
                float half = ((float) wheel.getChildCount()) / 2f;
                // Only an odd child count puts an index exactly in the middle (5 children: half
                // 2.5, i = 2). That item just fades; items before it start 10 degrees lower and
                // items after start 10 degrees higher, so both sides close in on it.
                if (i + 0.5f == half) {
                    animator = ObjectAnimator.ofFloat(item, "alpha", 0, 1);
                } else if (i + 0.5f < half) {
                    animator = ObjectAnimator.ofPropertyValuesHolder(item,
                            PropertyValuesHolder.ofFloat("alpha", 0, 1),
                            PropertyValuesHolder.ofFloat("angle", item.getAngle() - 10f, item.getAngle()));
                    item.setAngle(item.getAngle() - 10f);
                } else {
                    animator = ObjectAnimator.ofPropertyValuesHolder(item,
                            PropertyValuesHolder.ofFloat("alpha", 0, 1),
                            PropertyValuesHolder.ofFloat("angle", item.getAngle() + 10f, item.getAngle()));
                    item.setAngle(item.getAngle() + 10f);
                }
            } else {
                // Any other direction starts every item one item gap further along.
                animator = ObjectAnimator.ofPropertyValuesHolder(item,
                        PropertyValuesHolder.ofFloat("alpha", 0, 1),
                        PropertyValuesHolder.ofFloat("angle", item.getAngle() + ap, item.getAngle()));
                item.setAngle(item.getAngle() + ap);
            }


            // Hidden so it doesn't show at its offset angle during the start delay; the first
            // update makes it visible.
            item.setVisibility(View.INVISIBLE);


            animator.setDuration(animationDuration);
            animator.setStartDelay((animationDuration / 10) * i);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    item.setVisibility(View.VISIBLE);
                    if (wheel != null) {
                        wheel.positionItem(item);
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    item.setAnimated(false);
                    if (wheel != null) {
                        wheel.recyclePendingView(item);
                        wheel.positionItem(item);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    public void detach() {
        try {
            this.wheel = null;
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
