/*
 * Picks an animator wrapper per a_2 constant, passes it the listeners it takes, and returns the
 * wrapper's ValueAnimator from a().
 */
package com.github.beltavex.progressarc.a;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class b_2 {

  public enum a_2 {
    ROTATE, GROW, SHRINK, COMPLETE
  }

  public ValueAnimator a(a_2 type, ValueAnimator.AnimatorUpdateListener updateListener,
      Animator.AnimatorListener animatorListener) {
    // Fully qualified because the nested enum a_2 hides the same-named package type here.
    com.github.beltavex.progressarc.a.a_2 animator;
    switch (type) {
      default:
      case COMPLETE:
        animator = new c_2(updateListener, animatorListener);
        break;
      // ROTATE's wrapper gets no animator listener.
      case ROTATE:
        animator = new e(updateListener);
        break;
      case GROW:
        animator = new d(updateListener, animatorListener);
        break;
      case SHRINK:
        animator = new f(updateListener, animatorListener);
        break;
    }
    return animator.a();
  }
}
