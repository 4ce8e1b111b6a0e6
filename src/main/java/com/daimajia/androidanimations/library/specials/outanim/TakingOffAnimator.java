/*
 * Builds an exit animation that scales the target from 1 to 1.5 on both axes while fading alpha
 * from 1 to 0. All three run together over the configured duration with a quint ease-out curve.
 */
package com.daimajia.androidanimations.library.specials.outanim;

import android.animation.ObjectAnimator;
import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;

public class TakingOffAnimator extends BaseViewAnimator {

  @Override
  protected void prepare(View target) {
    getAnimatorAgent().playTogether(
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target,"scaleX",1,1.5f)),
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target,"scaleY",1,1.5f)),
        Glider.glide(Skill.QuintEaseOut, getDuration(), ObjectAnimator.ofFloat(target,"alpha",1,0))
    );
  }
}
