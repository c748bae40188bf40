/*
 * The profile tab. onCreateView binds the profile text views and registers the fragment as click
 * listener for each id in ENTRIES. showMyInfo runs on every resume and refresh: it reads the
 * logged-in user's cached info through DBAccesser and the new-item count from the "affair"
 * preferences. onClick sends each entry to an IntentUtil screen, or asks the host MainActivity to
 * switch its main page, passing the user id or values that showMyInfo loaded.
 */
package com.zaldario.app.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.IntentUtil;

/**
 * “我的”页面：我的资料，以及到我的帖子、团子、关注、粉丝、活动、消息和设置的入口
 */
public class MainMineFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Each id must exist in fragment_main_mine, since onCreateView calls setOnClickListener on
	 * every lookup result.
	 */
	private static final int[] ENTRIES = {R.id.header, R.id.mine_post, R.id.mine_topic, R.id.mine_attention,
			R.id.mine_fans, R.id.my_act_enter, R.id.mine_new_lay, R.id.mine_newest_img, R.id.play_nav, R.id.mine_setting};
	private TextView mTxtName;
	private TextView mTxtJob;
	private TextView mTxtSign;
	private TextView mTxtNewNum;
	/**
	 * Last info loaded; null when the database has no entry for the user.
	 */
	private UserInfo mUserInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_mine, container, false);
		mTxtName = (TextView) view.findViewById(R.id.mine_name);
		mTxtJob = (TextView) view.findViewById(R.id.mine_job);
		mTxtSign = (TextView) view.findViewById(R.id.mine_sign);
		mTxtNewNum = (TextView) view.findViewById(R.id.new_affair_num);
		for (int id : ENTRIES) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	/** 显示本地缓存的我的资料和新消息数 */
	private void showMyInfo() {
		long userId = LocalData.getUserProfile().getUserId();
		// The user id is looked up as a decimal string.
		mUserInfo = DBAccesser.getInstance(mActivity).getUserInfo(String.valueOf(userId));
		// Without cached info, the text views keep whatever text they had.
		if (mUserInfo != null) {
			mTxtName.setText(mUserInfo.getNick());
			mTxtJob.setText(mUserInfo.getVocation());
			mTxtSign.setText(mUserInfo.getSign());
		}
		// MODE_MULTI_PROCESS makes the preferences reload values written from another process.
		long count = mActivity.getSharedPreferences("affair", Context.MODE_MULTI_PROCESS).getLong("new_affair_num", 0);
		// Zero or a missing count shows empty text.
		mTxtNewNum.setText(count > 0 ? String.valueOf(count) : "");
	}

	@Override
	public void onResume() {
		super.onResume();
		showMyInfo();
	}

	@Override
	public void onRefresh(Intent intent) {
		super.onRefresh(intent);
		showMyInfo();
	}

	@Override
	public void onClick(View v) {
		// Read on each click, so the current login is used.
		long userId = LocalData.getUserProfile().getUserId();
		switch (v.getId()) {
		case R.id.header:
			IntentUtil.gotoMyBlogListActivity(mActivity);
			break;
		case R.id.mine_post:
			IntentUtil.gotoPostBlogListActivity(mActivity, userId);
			break;
		case R.id.mine_topic:
			IntentUtil.gotoPostTopicsActivity(mActivity, userId);
			break;
		case R.id.mine_attention:
			// Uses the follow count from the last showMyInfo, or 0 when no info was loaded.
			IntentUtil.gotoMyFollowActivity(mActivity, mUserInfo == null ? 0 : mUserInfo.getFollowNum());
			break;
		case R.id.mine_fans:
			IntentUtil.gotoMyFansActivity(mActivity);
			break;
		case R.id.my_act_enter:
			IntentUtil.gotoPlayListActivity(mActivity, userId);
			break;
		case R.id.mine_new_lay:
			IntentUtil.gotoNewsActivity(mActivity);
			break;
		case R.id.mine_newest_img:
			// Switches the main page inside the host activity instead of starting a new activity.
			mActivity.createFragment(MainActivity.MainPage.PAGE_MAIN_BLOGS.getValue(), null);
			break;
		case R.id.play_nav:
			mActivity.createFragment(MainActivity.MainPage.PAGE_MAIN_PLAYS.getValue(), null);
			break;
		case R.id.mine_setting:
			// Passes whatever name the view is showing.
			IntentUtil.gotoSettingActivity(mActivity, mTxtName.getText().toString());
			break;
		default:
			break;
		}
	}
}
