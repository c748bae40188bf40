/*
 * Detects the end of a MultiAbsListView like the blog listener does, but with no has-more flag. It
 * pauses the shared image loader while the user drags or flings and resumes it once scrolling
 * stops.
 */
package com.zaldario.app.listener;

import android.widget.BaseAdapter;

import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.custom.view.MultiAbsListView;
import com.zaldario.app.i.OnScrollNext;

public class DiscoveryScrollListener implements MultiAbsListView.OnScrollListener{
	private int num=0;
	private BaseAdapter mAdapter;
	private int visibleLastIndex = 0;
	private OnScrollNext scrollListener;
	public DiscoveryScrollListener(BaseAdapter mAdapter,boolean haveHeader,boolean haveFooter){
		this.mAdapter=mAdapter;
		num=0;
		if(haveHeader){
			num++;
		}
		if(haveFooter){
			num++;
		}
	}
	public OnScrollNext getScrollListener() {
		return scrollListener;
	}
	public void setScrollListener(OnScrollNext scrollListener) {
		this.scrollListener = scrollListener;
	}
	@Override
	public void onScrollStateChanged(MultiAbsListView view, int scrollState) {
		int itemsLastIndex = mAdapter.getCount();
		// 0: idle, 1: touch scroll, 2: fling
		if(scrollState == 0) {
		    // There is no has-more check, so this fires on every idle stop where the last data row
		    // is visible.
		    if(visibleLastIndex == itemsLastIndex && scrollListener!=null) {
		        scrollListener.scrollNext();
		    }
		    BlosImageLoader.getImageLoader().resume();
		}else if(scrollState == 1){
            BlosImageLoader.getImageLoader().pause();
		} else if(scrollState== 2){
            BlosImageLoader.getImageLoader().pause();
		}
	}

	@Override
	public void onScroll(MultiAbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first=10, 5 visible and one header row give 10+5-1=14.
		visibleLastIndex = firstVisibleItem + visibleItemCount-num;	
	}

}
