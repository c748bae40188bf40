/*
 * A ListView with a pull-to-refresh header hidden above its first row and a load-more footer the
 * caller can add. Touch events drive a four-state header machine: while the list sits at its top,
 * downward finger travel is halved into header padding, passing the header height arms a
 * release-to-refresh, and lifting the finger then pins the header open and calls the listener's
 * onRefresh until onRefreshComplete hides it again. Scroll callbacks record the first and last
 * visible positions that both the pull gesture and the load-more check read. Stopping on the last
 * adapter row while hasMore is set and loadingMore is clear shows the footer's loading text and
 * calls onLoadMore. onLoadMoreComplete then maps a result code to the footer's final text.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class PullRefreshListView extends ListView  implements AbsListView.OnScrollListener{
	/**
	 * Finger travel is divided by this before it becomes header padding, so a 100 px drag moves
	 * the header by 50 px.
	 */
	private static  final int RATIO = 2;// 实际的padding的距离与界面上偏移距离的比例
	/**
	 * 下拉刷新列表View headview的状态
	 *
	 */
	private enum DListViewState{
		LV_NORMAL,
		LV_PULL_REFRESH,
		LV_RELEASE_REFRESH,
		LV_LOADING
	}
	/**
	 * Footer states: LV_LOADING is entered when the list stops at its end, and the other three
	 * come from onLoadMoreComplete's result codes.
	 */
	private enum DListViewLoadingMore{
		LV_NORMAL,
		LV_LOADING,
		LV_OVER,
		LV_FAIL
	}
	/**
	 * Changed only inside switchViewState; while it is LV_LOADING every pull gesture is ignored
	 * until onRefreshComplete resets it.
	 */
	private DListViewState mlistViewState = DListViewState.LV_NORMAL;
	private DListViewLoadingMore loadingMoreState = DListViewLoadingMore.LV_NORMAL;
	//需要去构造haderview   也要去构建footview  有需要的去读取
	
	private View mHeadView;
	private View mFootView;
	private View mPullLay;
	private  LinearLayout mShowLay;
	private  TextView mRefreshTextview;
	private  ProgressBar mBarLoadmore;
	private  ProgressBar mHeadProgressBar;
	private  Button mBtnLoadmore;
	private  ImageView mArrowImageView;
	private  boolean showHead = false;
	/**
	 * When false, onTouchEvent consumes events without letting the ListView scroll; it is cleared
	 * when a pull is pushed back above its start point and restored on finger up.
	 */
	private  boolean isScroller = true;
	/**
	 * True once mStartY holds a baseline for the current gesture; a baseline is only taken while
	 * the first visible position is 0.
	 */
	private  boolean  mIsRecord = false;
	private  int mStartY;
	private   int mMoveY;
	/**
	 * Set when an armed pull is dragged back below the threshold, so switchViewState plays the
	 * reverse arrow rotation once; cleared there and on finger up.
	 */
	private  boolean mBack = false;
	/**
	 * Measured height of the header content; the header is hidden by a top padding of minus this
	 * value.
	 */
	private  int mPullViewHeight;
	private  float xLast,yLast;
	private  float xDistance = 0,yDistance = 0;
	private int mPullViewWidth;
	private Animation animation;
	private Animation reverseAnimation;
	/**
	 * Starts at -1, so no pull can begin before the first onScroll; positions include the header
	 * row, so 0 means the header row is the first visible one.
	 */
	private int mFirstItemIndex = -1;
	private int mVisibleLastIndex;
	private OnRefreshLoadingMoreListener onRefreshLoadingMoreListener;
	/**
	 * Set only through setLoadingMore; while true, reaching the end of the list does not call
	 * onLoadMore.
	 */
	private boolean loadingMore;
	private boolean mPullRefresh = false;
	private boolean scrollToTop= false;
	private boolean mIdle = false;
	  public interface OnRefreshLoadingMoreListener {
	        public void onRefresh();
	        public void onLoadMore();
	    }
	public PullRefreshListView(Context context) {
		super(context, null);
		initPullListView(context);
	}
	public  PullRefreshListView(Context context,AttributeSet attrs){
		super(context,attrs);
		 TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.PullRefreshListView);
		 // Styleable index 0 feeds showHead (default false) and index 1 feeds mPullRefresh
		 // (default true); the one-argument constructor skips this, so there mPullRefresh stays
		 // false and pulling is off.
		 showHead = ta.getBoolean(0, false);
		 mPullRefresh= ta.getBoolean(1,true);
		 initPullListView(context);
		 ta.recycle();
	}
	
	/**
	 * 设置刷新监听事件
	 * @param onRefreshLoadingMoreListener
	 */
	 public void setOnRefreshListener(OnRefreshLoadingMoreListener onRefreshLoadingMoreListener) {
	        this.onRefreshLoadingMoreListener = onRefreshLoadingMoreListener;
	    }
	 public void setLoadingMore(boolean loadingMore) {
			this.loadingMore = loadingMore;
		}

		public void setScrollToTop(boolean scrollToTop) {
			this.scrollToTop = scrollToTop;
		}

		public boolean isPullRefresh() {
			return mPullRefresh;
		}

		public void setPullRefresh(boolean mPullRefresh) {
			this.mPullRefresh = mPullRefresh;
		}

		/**
		 * Must be true for the end-of-list check in onScrollStateChanged to call onLoadMore.
		 */
		public void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}
		//===============加载更多控制===============
		private boolean hasMore; //标志是否有更多数据
		/**
		 * The constructor never adds the footer, so the caller must add it before the load-more
		 * state can be seen.
		 */
		public void addLoadMoreView() {
			addFooterView(mFootView);
		}

		public void removeLoadMoreView() {
			removeFooterView(mFootView);
		}
		public boolean isIdle() {
			return mIdle;
		}
		public int getFirstItemIndex() {
			return mFirstItemIndex;
		}

		public int getVisibleLastIndex() {
			return mVisibleLastIndex;
		}
		public void initPullListView(Context context) {
			initHeadView(context);
			// PauseOnScrollListener pauses image loading during touch scrolling and flinging, and
			// forwards every scroll callback to this class's onScroll and onScrollStateChanged.
			setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, this));
			initLoadMoreView(context);//初始化loadmore view
		}

	private void initLoadMoreView(Context context) {
		mFootView = LayoutInflater.from(context).inflate(R.layout.listview_loadmore_foot, null);
		
		mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
		mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
		mBtnLoadmore.setText("加载更多");
		mBarLoadmore.setVisibility(View.GONE);
		LoadMoreClickListener moreClickListener = new LoadMoreClickListener(context,mBarLoadmore,mBtnLoadmore);
		mBtnLoadmore.setOnClickListener(moreClickListener);
		// The button starts disabled, so the footer acts only as a status label until it is
		// enabled.
		mBtnLoadmore.setEnabled(false);
	}
	public void initHeadView(Context context){
		mHeadView = LayoutInflater.from(context).inflate(R.layout.listview_refresh_layout, null);
		mPullLay = mHeadView.findViewById(R.id.head_contentLayout);
		mShowLay=(LinearLayout) mHeadView.findViewById(R.id.show_head_layout);
		 mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		 mArrowImageView.setMinimumWidth(60);
		 mHeadProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		 mRefreshTextview = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		// The header has no size before layout, so it is measured by hand; mPullViewHeight is read
		// from the inner content layout, not from the whole header.
		measureView(mHeadView);//设置headView的宽和高
		mPullViewWidth = mHeadView.getMeasuredWidth();
		mPullViewHeight = mPullLay.getMeasuredHeight();
		addHeaderView(mHeadView, null, false);//设置HeadView
		// A content height of 80 gives a top padding of -80, which pushes the header fully out of
		// view.
		mHeadView.setPadding(0, mPullViewHeight*(-1), 0, 0); 
		initAnimation();//初始化动画
	}
	/**
	 * 设置头部显示的数据
	 * @param view
	 */
	public void  setShowHeadView(View view){
		mShowLay.removeAllViews();
		mShowLay.addView(view);
	}
	/**
	 * 移除ListView头部的View
	 */
	public void removeShowView(){
		mShowLay.removeAllViews();
		
	}
	/**
	 * 添加header动画效果
	 */
	private void initAnimation(){
		// Both rotations hold their end angle through fillAfter, so the arrow stays flipped until
		// the other animation or clearAnimation runs.
		animation = new RotateAnimation(0, -180,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(250);
		reverseAnimation.setFillAfter(true);
	}
	/**
	 * 测量headview的大小
	 * @param child  headview
	 */
	private  void  measureView(View child){
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if(lp==null){
			// The header is inflated with a null parent, so it can lack layout params; full width
			// and wrap-content height stand in for them.
			lp =new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		}
		int childWidth = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
		int lpHeight = lp.height;
		 int childHeightSpec;  
        // A fixed positive height is measured exactly; otherwise the height is unconstrained, so
        // the content takes its natural height.
        if (lpHeight > 0) {  
              childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);  
        } else {  
              childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);  
        }  
        child.measure(childWidth, childHeightSpec);  
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(mPullRefresh){
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				yDistance = 0;
				xDistance = 0;
				xLast = ev.getX();
				yLast =  ev.getY();
					break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				xDistance += curX - xLast;
				yDistance += curY - yLast;
				xLast = curX;
				yLast  = curY;
				// When the accumulated horizontal movement is larger than the vertical, the list
				// declines to intercept and child views keep the gesture.
				if(Math.abs(xDistance) > Math.abs(yDistance)){
					return false;
				}
				
				break;

			default:
				break;
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		boolean state;
		if(mPullRefresh){//下拉刷新
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				doActionDown(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				doActionMove(ev);
				break;
			case MotionEvent.ACTION_UP:
				doActionUp(ev);
					break;
			default:
				break;
			}
			// With isScroller false the event is reported as handled but the ListView never sees
			// it, so the list cannot scroll.
			if(isScroller){
				state = super.onTouchEvent(ev);

			}else{
				state = true;
			}
		}else{
			state = super.onTouchEvent(ev);
		}
		return state;
	}
	
	/**
	 * 当手指按下 时执行
	 * @param event
	 */
	void doActionDown(MotionEvent event){
		// Outside the top no baseline is taken here; doActionMove can still take one later in the
		// same gesture once the list reaches its top.
		if(!mIsRecord && mFirstItemIndex ==0){// 没有按下并且已经滑到顶端
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
	 }
	/**
	 * 当手指移动时执行
	 * @param event
	 */
	void doActionMove(MotionEvent event){
		mMoveY = (int) event.getY();
		// Taking the baseline during a move lets a gesture that began mid-list start pulling as
		// soon as the list reaches its top.
		if(!mIsRecord && mFirstItemIndex== 0){
			mStartY = (int) event.getY();
			mIsRecord = true;
		}
		if(mIsRecord && mlistViewState != DListViewState.LV_LOADING){
			// Example: start 100, finger at 260 gives offset 80; with a header height of 80 the
			// padding becomes 80 - 80 = 0, so the header is fully shown.
			int offset = (mMoveY - mStartY)/RATIO;
			switch (mlistViewState) {
			case LV_NORMAL:
				if(offset > 0){
					mHeadView.setPadding(0, offset - mPullViewHeight, 0, 0);
					switchViewState(DListViewState.LV_PULL_REFRESH);
				}
			 break;
			 case LV_PULL_REFRESH:
				 // Keeps the header row pinned at position 0 while its padding grows, so the drag
				 // stretches the header instead of scrolling the rows.
				 setSelection(0);
				 mHeadView.setPadding(0, offset - mPullViewHeight, 0, 0);
				 // The finger is above its start point: the pull is cancelled and list scrolling
				 // stays off until the finger lifts.
				 if(offset < 0){//还是没有到达顶上
					 isScroller = false;
					 switchViewState(DListViewState.LV_NORMAL);
				 }else if(offset > mPullViewHeight){//超出头部可移动界面
					 switchViewState(DListViewState.LV_RELEASE_REFRESH);
				 }
				 
			break;
			 case LV_RELEASE_REFRESH:
				 setSelection(0);
				 mHeadView.setPadding(0, offset - mPullViewHeight, 0, 0);
				 // Dragged back into the 0 to height range: the state returns to pulling and the
				 // arrow rotates back.
				 if(offset >= 0 && offset<=mPullViewHeight){//正在往回滑动
					 mBack = true;
					 switchViewState(DListViewState.LV_PULL_REFRESH);
				 }else if(offset < 0){//取消操作
					 switchViewState(DListViewState.LV_NORMAL);
				 }
			break;
			 
			 default:
				break;
			}
		}
	 }
	/**
	 * 当手指离开时执行
	 * @param event
	 */
	public void doActionUp(MotionEvent event){
		// Per-gesture flags are reset first, so the next gesture starts a fresh baseline whatever
		// the header state is.
		mIsRecord = false;
		isScroller = true;
		mBack = false;
		if(mlistViewState != DListViewState.LV_LOADING){
			switch (mlistViewState) {
			case LV_PULL_REFRESH:
				// Released before the threshold, so the header is hidden again and no refresh
				// runs.
				mHeadView.setPadding(0, mPullViewHeight*(-1), 0, 0);
				switchViewState(DListViewState.LV_NORMAL);
				break;
			case LV_RELEASE_REFRESH:
				// The header is pinned fully visible, and the state becomes LV_LOADING before the
				// listener runs, so pulls made during the refresh are ignored.
				mHeadView.setPadding(0, 0, 0, 0);
				switchViewState(DListViewState.LV_LOADING);
				onRefresh();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 切换listViw HeadView 的状态
	 * @param state
	 */
	private void switchViewState(DListViewState state){
		switch (state) {
		case LV_NORMAL:
			mArrowImageView.clearAnimation();
			mArrowImageView.setImageResource(R.drawable.header_arrow);
			break;
		case LV_PULL_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mRefreshTextview.setText("下拉可以刷新");
			mArrowImageView.clearAnimation();
			// The reverse rotation runs only when coming back from the armed state, which is the
			// only place mBack is set.
			if(mBack){
				mBack = false;
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case LV_RELEASE_REFRESH:
			mHeadProgressBar.setVisibility(View.GONE);
			mArrowImageView.setVisibility(View.VISIBLE);
			mRefreshTextview.setText("松开获取更多");
			mArrowImageView.clearAnimation();
			mArrowImageView.startAnimation(animation);
			break;
			
		case LV_LOADING:
			mHeadProgressBar.setVisibility(View.VISIBLE);
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.GONE);
			mRefreshTextview.setText("载入中...");
			break;
		default:
			return;
		}
		// The state is stored only after the views for it are updated.
		mlistViewState = state;
	}
	
	private void onRefresh() {
	      if (onRefreshLoadingMoreListener != null) {
	           onRefreshLoadingMoreListener.onRefresh();
	     }
	}
	 // 获取完数据
    public void onRefreshComplete() {
    	// The caller must call this after a refresh; otherwise the header stays pinned in
    	// LV_LOADING and ignores further pulls.
    	mHeadView.setPadding(0, mPullViewHeight*(-1), 0, 0);
		switchViewState(DListViewState.LV_NORMAL);
    }
    
    
    /**
     * Result codes: -1 is failure, 0 means all data is loaded, 1 is success; any other value
     * leaves the footer showing its loading text.
     */
    public void onLoadMoreComplete(int loadingMoreState){
    	switch (loadingMoreState) {
		case -1://加载失败
			updateLoadMoreViewState(DListViewLoadingMore.LV_FAIL);
			break;
		case 0://加载完成，所以已全部加载
			updateLoadMoreViewState(DListViewLoadingMore.LV_OVER);
			break;
		case 1://成功
			updateLoadMoreViewState(DListViewLoadingMore.LV_NORMAL);
			break;

		default:
			break;
		}
    }
    private void updateLoadMoreViewState(DListViewLoadingMore lvLoading){
    	switch (lvLoading) {
		case LV_NORMAL:
			mBtnLoadmore.setText("加载更多");
			mBarLoadmore.setVisibility(View.GONE);
			break;
		case LV_LOADING:
			mBtnLoadmore.setText("正在加载中. . .");
			mBarLoadmore.setVisibility(View.VISIBLE);
			break;
		case LV_OVER:
			mBtnLoadmore.setText("木有数据啦. . .");
			mBarLoadmore.setVisibility(View.GONE);
			break;
		case LV_FAIL:
			mBtnLoadmore.setText("数据加载失败，请稍后重试");
			mBarLoadmore.setVisibility(View.GONE);
			break;

		default:
			break;
		}
    	loadingMoreState = lvLoading;
    }
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstItemIndex = firstVisibleItem;
        // Example: first visible 5 with 4 visible gives last index 8; header and footer rows count
        // as positions.
        mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		// While the flag is set, each scroll callback smooth-scrolls again until position 0 is
		// first visible, then clears the flag and turns fast scroll off.
		if(scrollToTop){
			if(firstVisibleItem!=0){
				smoothScrollToPosition(0);
			}else{
				scrollToTop=false;
				this.setFastScrollEnabled(false);
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//根据onScroll保存的最后一项位置判断是否需要加载更多
		if (getAdapter() != null) {
            // With a header added, getAdapter returns the wrapping adapter, whose count includes
            // header and footer rows, so this index matches mVisibleLastIndex's numbering.
            int itemsLastIndex = getAdapter().getCount() - 1;
            if (scrollState == SCROLL_STATE_IDLE) {
                // The check runs only when scrolling stops; loadingMore is not set here, so only
                // setLoadingMore keeps the next stop on the last row from calling onLoadMore
                // again.
                if (mVisibleLastIndex == itemsLastIndex && hasMore && !loadingMore) {
                	//滑到最后
                	 updateLoadMoreViewState(DListViewLoadingMore.LV_LOADING);
                     onRefreshLoadingMoreListener.onLoadMore();
                }
               mIdle = true;
            } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
            	mIdle = false;
            }
            
        }
	}
}
