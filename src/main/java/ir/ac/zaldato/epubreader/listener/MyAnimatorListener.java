/*
 * Animator listener with empty methods, so callers override only the ones they need.
 */
package ir.ac.zaldato.epubreader.listener;

import android.animation.Animator;

public class MyAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
