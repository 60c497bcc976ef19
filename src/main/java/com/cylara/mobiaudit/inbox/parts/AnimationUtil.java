/*
 * Animates a view's height between zero and its natural size to show or hide it, and returns the
 * started Animation so callers can attach listeners. Both animations share one eased interpolator.
 * Each runs for one millisecond per density-independent pixel of the view's measured height.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class AnimationUtil {
  /**
   * Cubic bezier easing shared by both animations; it starts slowly, speeds up through the middle
   * and settles gently at the end.
   */
  static Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);

  public static Animation expand(final View view) {
    // Measures the view at its parent's exact width with unbounded height, so measuredHeight is
    // the full height the content wants; the parent must already be laid out for its width to be
    // meaningful.
    view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int measuredHeight = view.getMeasuredHeight();

    // Starts almost collapsed before becoming visible, so the view does not appear at full size
    // for a frame.
    view.getLayoutParams().height = 1;
    view.setVisibility(View.VISIBLE);
    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // On the last frame the height goes back to WRAP_CONTENT, so later content changes still
        // resize the view; before that, for example, measuredHeight 300 at interpolatedTime 0.5
        // gives 150.
        view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (measuredHeight * interpolatedTime);

        view.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    // 1dp/ms
    animation.setInterpolator(interpolator);
    animation.setDuration(computeDuration(view));
    view.startAnimation(animation);
    return animation;
  }

  public static Animation collapse(final View view) {
    // Uses the current measurement, so the view must already have been laid out.
    final int measuredHeight = view.getMeasuredHeight();

    Animation animation = new Animation() {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        if (interpolatedTime == 1) {
          // Ends hidden with GONE, leaving the layout height at the last interpolated value;
          // expand resets it before showing again.
          view.setVisibility(View.GONE);
        } else {
          // Shrinks linearly in the interpolated time, for example 300 at 0.25 gives 300 - 75 =
          // 225.
          view.getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
          view.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

    // 1dp/ms
    animation.setInterpolator(interpolator);
    animation.setDuration(computeDuration(view));
    view.startAnimation(animation);
    return animation;
  }

  private static int computeDuration(View view) {
    // Converts pixels to dp to get milliseconds, for example 450 px at density 3.0 gives 150 ms; a
    // view measured at zero height gets duration 0.
    return (int) (view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density);
  }
}
