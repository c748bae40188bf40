/*
 * Tracks a list's visible range and scroll state. When scrolling stops with the last data row on
 * screen and more data flagged, it asks the OnScrollNext callback for the next page. onScroll
 * stores the indices that onScrollStateChanged later compares.
 */
package com.zaldario.app.listener;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zaldario.app.i.OnScrollNext;

public class BlogScrollListener implements AbsListView.OnScrollListener {

    private BaseAdapter mAdapter;
    /**
     * Number of non-data rows, from 0 to 2, taken off so the visible end lines up with the
     * adapter's data count.
     */
    private int num;
    private int visibleLastIndex = 0;
    private OnScrollNext scrollListener;
    private boolean hasMore = false;
    private int firstVisibleIndex = 0;
    private boolean mIdle = false;

    public BlogScrollListener(BaseAdapter mAdapter, boolean haveHeader, boolean haveFooter) {
        this.mAdapter = mAdapter;
        num = 0;
        if (haveHeader) {
            num++;
        }
        if (haveFooter) {
            num++;
        }
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isIdle() {
        return mIdle;
    }

    public OnScrollNext getScrollListener() {
        return scrollListener;
    }

    public void setScrollListener(OnScrollNext scrollListener) {
        this.scrollListener = scrollListener;
    }

    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public int getVisibleLastIndex() {
        return visibleLastIndex;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisibleIndex = firstVisibleItem;
        // Example: with a header and a footer and 20 adapter items, first=15 and visible=7 give
        // 15+7-2=20, which matches getCount and marks the end.
        visibleLastIndex = firstVisibleItem + visibleItemCount - num;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemsLastIndex = mAdapter.getCount();
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // hasMore defaults to false, so nothing is requested until setHasMore(true) is called.
            if (visibleLastIndex == itemsLastIndex && scrollListener!=null&&hasMore) {
                scrollListener.scrollNext();
            }
            mIdle = true;
        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mIdle = false;
        }
    }

}
