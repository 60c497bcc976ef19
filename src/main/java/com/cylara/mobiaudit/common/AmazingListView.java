package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section at the top of the list pinned while scrolling;
 * the next section's header pushes it up and fades it out. It needs a SectionedAdapter, which
 * reports the row types, binds the pinned header and calls updateOnScroll as the list scrolls.
 */
public class AmazingListView extends ListView implements SectionedAdapter.Listener {

  private View pinnedHeader;
  private boolean pinnedHeaderVisible;
  private int pinnedHeaderWidth;
  private int pinnedHeaderHeight;
  private SectionedAdapter adapter;

  public AmazingListView(Context context) {
    super(context);
  }

  public AmazingListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * The view drawn over the top of the list; it is measured and laid out here, not added as a
   * child.
   */
  public void setPinnedHeaderView(View view) {
    pinnedHeader = view;
    // A fading edge would draw over the pinned header.
    if (pinnedHeader != null) {
      setFadingEdgeLength(0);
    }
    requestLayout();
  }

  @Override
  public void setAdapter(ListAdapter listAdapter) {
    if (adapter != null) {
      adapter.setListener(null);
      setOnScrollListener(null);
    }
    adapter = listAdapter instanceof SectionedAdapter ? (SectionedAdapter) listAdapter : null;
    if (adapter != null) {
      adapter.setListener(this);
      // The adapter's onScroll calls back into updateOnScroll.
      setOnScrollListener(adapter);
    }
    super.setAdapter(listAdapter);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (pinnedHeader != null) {
      measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
      pinnedHeaderWidth = pinnedHeader.getMeasuredWidth();
      pinnedHeaderHeight = pinnedHeader.getMeasuredHeight();
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    if (pinnedHeader != null) {
      pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
      updateOnScroll(getFirstVisiblePosition());
    }
  }

  /**
   * Places the pinned header for the given first visible row: hidden without rows, fully shown
   * inside a section, and pushed up (with the fading alpha) while the last row of a section
   * scrolls out under it.
   */
  public void updateOnScroll(int firstVisibleItem) {
    if (pinnedHeader == null || adapter == null) {
      return;
    }
    switch (adapter.getRowType(firstVisibleItem)) {
      case 1: {
        adapter.bindView(pinnedHeader, firstVisibleItem, 255);
        if (pinnedHeader.getTop() != 0) {
          pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
        }
        pinnedHeaderVisible = true;
        break;
      }
      case 2: {
        View firstView = getChildAt(0);
        if (firstView == null) {
          break;
        }
        int bottom = firstView.getBottom();
        int headerHeight = pinnedHeader.getHeight();
        int y = 0;
        int alpha = 255;
        // The row's bottom edge pushes the header up; e.g. a 40 px header over a row ending at
        // 30 px sits at -10 with alpha 191.
        if (headerHeight > 0 && bottom < headerHeight) {
          y = bottom - headerHeight;
          alpha = 255 * (headerHeight + y) / headerHeight;
        }
        adapter.bindView(pinnedHeader, firstVisibleItem, alpha);
        if (pinnedHeader.getTop() != y) {
          pinnedHeader.layout(0, y, pinnedHeaderWidth, pinnedHeaderHeight + y);
        }
        pinnedHeaderVisible = true;
        break;
      }
      default:
        pinnedHeaderVisible = false;
        break;
    }
    invalidate();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    if (pinnedHeaderVisible) {
      drawChild(canvas, pinnedHeader, getDrawingTime());
    }
  }
}
