/*
 * Base list adapter for lists split into sections, with paging. getView creates the row through
 * the subclass and asks for the next page when the last row is drawn while more data exists. It
 * then tells bindHeader whether the row starts its section. Subclasses map positions to sections
 * and sections to positions.
 */
package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class SectionedAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer {
  public static final String TAG = SectionedAdapter.class.getName();

  public interface Listener { }

  Listener listener;
  int page = 1;
  int pageSize = 1;
  boolean hasMore = false;

  abstract protected void onLoadMore(int page);
  abstract public int getSectionForPosition(int position);
  abstract public int getPositionForSection(int section);
  public abstract View createItemView(int position, View convertView, ViewGroup parent);
  public abstract void bindView(View v, int position, int alpha);
  protected abstract void bindHeader(View v, int position, boolean drawSectionHeader);

  void setListener(Listener listener) {
    this.listener = listener;
  }

  public final View getView(int position, View convertView, ViewGroup parent) {
    View view = createItemView(position, convertView, parent);
    // Example: with 20 rows, binding position 19 while hasMore is true requests page + 1; page
    // itself is not changed here.
    boolean isLast = (position == getCount() - 1);
    if (isLast && hasMore) {
      onLoadMore(page + 1);
    }
    int section = getSectionForPosition(position);
    int start = getPositionForSection(section);
    // A row draws a header only when it is the first position of its section.
    boolean drawSectionHeader = (start == position);
    bindHeader(view, position, drawSectionHeader);
    return view;
  }


  // 0: no row, 2: last row of a section, 1: any other row
  public int getRowType(int listPosition) {
    if ((listPosition < 0) || (getCount() == 0)) {
      return 0;
    }
    int section = getSectionForPosition(listPosition);
    // A result of -1 means there is no following section; in that case the row is typed 1 even if
    // it ends the last section.
    int nextSectionPosition = getPositionForSection(section + 1);
    if ((nextSectionPosition != -1) && (listPosition == nextSectionPosition - 1)) {
      return 2;
    }
    return 1;
  }

  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Only an AmazingListView is told the first visible position.
    if ((view instanceof AmazingListView)) {
      ((AmazingListView)view).updateOnScroll(firstVisibleItem);
    }
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
