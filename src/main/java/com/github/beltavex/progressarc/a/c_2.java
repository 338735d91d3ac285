/*
 * Wraps a single ValueAnimator that is built and wired with both listeners at construction.
 */
package com.github.beltavex.progressarc.a;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;

/**
 * A ValueAnimator wrapper that animates from 300 to 20 in 2 seconds with a decelerating
 * interpolator.
 */
public class c_2 implements a_2 {

  private ValueAnimator animator;

  /**
   * Package-private, so only same-package code such as b_2 creates instances.
   */
  c_2(ValueAnimator.AnimatorUpdateListener updateListener,
      Animator.AnimatorListener animatorListener) {
    this.animator = ValueAnimator.ofFloat(300, 20);
    this.animator.setInterpolator(new DecelerateInterpolator());
    this.animator.setDuration(2000);
    this.animator.addUpdateListener(updateListener);
    this.animator.addListener(animatorListener);
  }

  /**
   * Returns the same instance on every call; it is not started here, so the caller must call
   * start().
   */
  @Override public ValueAnimator a() {
    return animator;
  }
}
