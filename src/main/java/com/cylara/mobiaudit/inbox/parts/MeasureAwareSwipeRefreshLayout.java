/*
 * Holds back setRefreshing calls made before the first measure pass and keeps only the latest
 * value. It applies that value once the layout has been measured, so the refresh indicator can be
 * requested as soon as the view is created.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * SwipeRefreshLayout that allows to refresh layout immediately after measurement
 * 
 */
public class MeasureAwareSwipeRefreshLayout extends SwipeRefreshLayout {
  private boolean measured = false;

  private boolean pendingRefreshing = false;

  public MeasureAwareSwipeRefreshLayout(Context context) {
    super(context);
  }

  public MeasureAwareSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Only the first measure replays the pending value; after that, setRefreshing passes straight
    // through to the superclass.
    if (!measured) {
      measured = true;
      setRefreshing(pendingRefreshing);
    }
  }

  @Override
  public void setRefreshing(boolean refreshing) {
    if (measured)
      super.setRefreshing(refreshing);
    else
      pendingRefreshing = refreshing;
  }
}
