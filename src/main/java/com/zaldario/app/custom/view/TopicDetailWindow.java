/*
 * Shows a full-width popup below an anchor view that slides down from its own height above and,
 * when dismissed, slides back up before it really closes. show() displays the window, starts the
 * slide-in, marks it shown, and makes a separate background view visible when the animation ends.
 * Every dismissal goes through MyPopWindow.dismiss, which tells the owning activity at once, plays
 * the reverse slide, then hides the background, clears the shown flag and posts the real
 * PopupWindow dismissal.
 */
package com.zaldario.app.custom.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zaldario.app.activity.TopicListActivity;
import com.zaldario.app.util.LogUtil;

public class TopicDetailWindow {
	private final String TAG = "TopicDetailWindow";
	/** 父窗口,详情窗口关闭时通知 */
	private TopicListActivity mParentActivity;
	/** 弹出的窗口 */
	private PopupWindow mPopupWindow;
	/** 弹出的View */
	private View mPopView;
	/**背景窗口*/
	private View mViewBackground;

	/**
	 * @param act
	 *            父Activity窗口,详情窗口关闭时通知
	 * @param popView
	 *            弹出的窗口
	 * @param viewBackground
	 *            背景窗口
	 */
	public TopicDetailWindow(TopicListActivity act, View popView,View viewBackground) {
		mParentActivity = act;
		mPopView = popView;
		mViewBackground=viewBackground;
		init();
	}

	private void init() {
		// Measuring with unspecified width and height gives the view's natural height, which both
		// animations use as their travel distance.
		mPopView.measure(0, 0);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopView.setLayoutParams(lp);
		mPopupWindow = new MyPopWindow(mPopView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		// A fully transparent background drawable is set so the window can be closed by touching
		// outside it, without adding any visible color.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#00000000")));
		// 设置Popwindow可获取焦点
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
	}

	private long durationMillis = 400;

	public void show(View parent, int x, int y) {
		mPopupWindow.showAsDropDown(parent, x, y);
		mPopupWindow.update();
		// The view starts shifted up by its own measured height and slides down to its resting
		// place.
		TranslateAnimation mHiddenAction = new TranslateAnimation(0, 0,
				-mPopView.getMeasuredHeight(), 0);
		mHiddenAction.setDuration(durationMillis);
		mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				LogUtil.i(TAG, "---open--onAnimationStart()---");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				LogUtil.i(TAG, "---open--onAnimationRepeat()---");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				LogUtil.i(TAG, "---open--onAnimationEnd()---");
				mViewBackground.setVisibility(View.VISIBLE);
			}
		});
		mPopView.startAnimation(mHiddenAction);
		// The flag becomes true as soon as the slide-in starts, not when it ends.
		isShow = true;
	}

	private boolean isShow = false;

	public void hide() {
		// This runs MyPopWindow's override, so hiding plays the slide-up before the window closes.
		mPopupWindow.dismiss();
	}

	public boolean isShow() {
		return isShow;
	}

	/** 关闭时先播放收起动画，动画结束后再真正关闭 */
	class MyPopWindow extends PopupWindow {
		public MyPopWindow(View contentView, int width, int height,
				boolean focusable) {
			super(contentView, width, height, focusable);
		}

		@Override
		public void dismiss() {
			LogUtil.i(TAG, "----dismiss()----");
			// The activity is told before the closing animation starts, not after the window is
			// gone.
			mParentActivity.onTopicDetailWinHide();
			TranslateAnimation mHiddenAction = new TranslateAnimation(0, 0, 0,
					-mPopView.getMeasuredHeight());
			mHiddenAction.setDuration(durationMillis);
			mHiddenAction.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					LogUtil.i(TAG, "---close--onAnimationEnd()---threadId = " + Thread.currentThread());
					
					mViewBackground.setVisibility(View.GONE);
					isShow=false;
					
					// The handler uses the looper of the thread running the animation callback;
					// posting delays the real dismissal until after this callback returns.
					Handler handler=new Handler();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							// Calls PopupWindow's own dismiss, skipping the override so the
							// closing animation does not start again.
							MyPopWindow.super.dismiss();
						}
					});
				}
			});
			mPopView.startAnimation(mHiddenAction);
		}
	}

}
