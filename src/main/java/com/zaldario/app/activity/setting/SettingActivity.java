/*
 * Settings hub that shows the signed-in user's nick and head picture, with rows that open
 * sub-screens, check for updates, open feedback, or log out. Nick and picture are refreshed
 * whenever either of two app broadcasts arrives. The receiver is registered in onCreate and
 * unregistered in onDestroy, where the update listener is also cleared. User data comes from
 * LocalData's profile and from the DBAccesser record keyed by the profile's user id, used both for
 * display and to fill the feedback agent's user info. Logout tears down local data and services in
 * a fixed order, then returns to MainActivity.
 */
package com.zaldario.app.activity.setting;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.activity.MainActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.service.ZaldarioRealTimeService;
import com.zaldario.app.service.ConnectRongService;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置中心
 * 
 * 
 */

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private final static String TAG = "SettingActivity";
	private View mViewAccount;
	private View mViewMsgNotify;
	private View mViewPrivate;
	private View mViewCommon;
	private View mViewSkin;
	private View mViewAbout;
	private View mViewLogout;
	private String mNick;
	private ImageView mImgUserHead;
	private TextView mTxtNick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		// The first nick shown comes from the launching intent; later refreshes read it from the
		// database.
		mNick = getIntent().getStringExtra("regNick");
		initView();
		IntentFilter filter = new IntentFilter("com.zaldario.app.action.REFRESH_USER_INFO");
		filter.addAction("com.zaldario.app.action.REFRESH_USER_HEADPIC");
		// Registered after initView so the views the receiver updates already exist.
		registerReceiver(mRefreshReceiver, filter);
	}

	/** 资料或头像修改后刷新昵称和头像 */
	private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the stored record for the current user id; if none exists the nick on screen
			// is kept, but the head picture is always reloaded.
			UserInfo userInfo = DBAccesser.getInstance(context).getUserInfo(
					String.valueOf(LocalData.getUserProfile().getUserId()));
			if (userInfo != null) {
				mTxtNick.setText(userInfo.getNick());
			}
			setMineHeadPic();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(mRefreshReceiver);
		// Clears the static update listener so a check result that arrives later does not call
		// back into this finished activity.
		UmengUpdateAgent.setUpdateListener(null);
		super.onDestroy();
	}

	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting);
		mViewBack.setOnClickListener(this);
		mTxtNick = (TextView) findViewById(R.id.setting_user_name);
		mTxtNick.setText(mNick);
		mImgUserHead = (ImageView) findViewById(R.id.setting_user_icon);
		mViewAccount = findViewById(R.id.lay_set_head);
		mViewMsgNotify = findViewById(R.id.lay_setting_msg);
		mViewPrivate = findViewById(R.id.lay_setting_private);
		mViewCommon = findViewById(R.id.lay_setting_common);
		mViewSkin = findViewById(R.id.lay_setting_skin);
		mViewAbout = findViewById(R.id.lay_setting_about);
		mViewLogout = findViewById(R.id.lay_setting_logout);
		setMineHeadPic();
		mViewAccount.setOnClickListener(this);
		mViewMsgNotify.setOnClickListener(this);
		mViewPrivate.setOnClickListener(this);
		mViewCommon.setOnClickListener(this);
		mViewSkin.setOnClickListener(this);
		mViewAbout.setOnClickListener(this);
		mViewLogout.setOnClickListener(this);
		findViewById(R.id.lay_feedback).setOnClickListener(this);
		findViewById(R.id.lay_check_update).setOnClickListener(this);
	}

	private void setMineHeadPic() {
		UserProfile userProfile = LocalData.getUserProfile();
		// 查询本地Head是否有最新的头像
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(
				String.valueOf(userProfile.getUserId()));
      
		// Picture source priority: the local file path from the database, then the profile's logo
		// URL, then the default drawable.
		String imgUrl = "";
		if (userInfo != null && !TextUtils.isEmpty(userInfo.getHeadPic())) {
			imgUrl = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
		}
		// 本地没有则用资料中的头像
		if(TextUtils.isEmpty(imgUrl)){
			imgUrl = userProfile.getUserLogo();
		}
		if (TextUtils.isEmpty(imgUrl)) {
			mImgUserHead.setImageResource(R.drawable.icon_mine_nor);
		} else {
			// 显示本地或网络图片
			BlosImageLoader.getImageLoader().displayImage(imgUrl, mImgUserHead, new BlosImageLoadingListener(){

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// Only a live bitmap is applied; a null or recycled one leaves the current
					// image in place.
					if(loadedImage != null && (!loadedImage.isRecycled())){
						mImgUserHead.setImageBitmap(loadedImage);
					}
				}});
		}
		
	}

	@Override
	public void onClick(View v) {
		int res = v.getId();
		switch (res) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_set_head:
			IntentUtil.gotoSettingInfoActivity(this);// 设置头像
			break;

		case R.id.lay_setting_msg:
			IntentUtil.gotoNewMsgSettingActivity(this);// 新消息提醒
			break;

		case R.id.lay_setting_private:
			IntentUtil.gotoSettingPrivateActivity(this);// 私聊选项
			break;

		case R.id.lay_setting_common:
			IntentUtil.gotoSettingCommonActivity(this);// 常规选项
			break;

		case R.id.lay_check_update:
			final ProgressDialog dialog = new ProgressDialog(this);
			// Not cancelable, so it stays on screen until one of the four handled statuses
			// dismisses it.
			dialog.setCancelable(false);
			dialog.setTitle("检查更新");
			dialog.setMessage("请稍候...");
			dialog.show();
			// Auto popup is off so the listener decides what to show; on status 0 it opens the
			// update dialog itself.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

				@Override
				public void onUpdateReturned(int updateStatus,
						UpdateResponse updateInfo) {
					switch (updateStatus) {
					case 0: // has update
						dialog.dismiss();
						UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
								updateInfo);
						break;
					case 1: // has no update
						dialog.dismiss();
						Toast.makeText(SettingActivity.this, "已是最新版本", 0).show();
						break;
					case 2: // none wifi
						dialog.dismiss();
						Toast.makeText(SettingActivity.this, "没有wifi连接， 只在wifi下更新", 0)
								.show();
						break;
					case 3: // time out
						dialog.dismiss();
						Toast.makeText(SettingActivity.this, "等待超时", 0).show();
						break;
					}
				}
			});
			// Starts the check only after the listener is set, so the result reaches it.
			UmengUpdateAgent.forceUpdate(this);
			break;

		case R.id.lay_feedback:
			FeedbackAgent agent = new FeedbackAgent(this);
			UserProfile userProfile = LocalData.getUserProfile();
			UserInfo user = DBAccesser.getInstance(this).getUserInfo(
					String.valueOf(userProfile.getUserId()));
			if (user != null) {
				com.umeng.fb.model.UserInfo info = agent.getUserInfo();
				// Existing agent info is reused and extended, or a fresh one is made when there is
				// none; the contact and remark maps are handled the same way.
				if (info == null) {
					info = new com.umeng.fb.model.UserInfo();
				}
				// male or female
				info.setGender("male"); 
				Map<String, String> contact = info.getContact();
				if (contact == null) {
					contact = new HashMap<String, String>();
				}
				// Contact text is the nick followed by the id in brackets, e.g. nick abc with id
				// 1001 gives abc(1001).
				contact.put("plain", user.getNick() + "(" + user.getUserId()
						+ ")"); // String
				info.setContact(contact);

				Map<String, String> remark = info.getRemark();
				if (remark == null) {
					remark = new HashMap<String, String>();
				}
				remark.put("uid", user.getUserId()); // String
				remark.put("nick", user.getNick()); // String
				info.setRemark(remark);

				// Without a database record this block is skipped, and feedback opens without this
				// screen setting any user info.
				agent.setUserInfo(info);
			}
			agent.closeFeedbackPush();
			agent.startFeedbackActivity();

			break;
		case R.id.lay_setting_about:
			IntentUtil.gotoAboutActivity(this);// 关于我们
			break;

		case R.id.lay_setting_logout:
			logout();//退出
			break;

		default:
			break;
		}
	}

	/**
	 * Clears local user data, disconnects and stops both services, and only then sends the logout
	 * broadcast, so it goes out after local state is already gone.
	 */
	private void logout() {
		// 清除用户数据
		LocalData.logOutUserData();
		//断开融云连接
		ConnectRongService.disConnect();
		// 停止融云服务
		stopService(new Intent(SettingActivity.this, ConnectRongService.class));
		// 停止实时服务
		stopService(new Intent(SettingActivity.this,
				ZaldarioRealTimeService.class));
		// 退出登录
		sendBroadcast(new Intent("com.zaldario.app.action.LOGOUT_USER"));
		LogUtil.i(TAG, "sendBroadcast com.zaldario.app.action.LOGOUT_USER");
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes the activities above an existing MainActivity in the task, this one
		// included, and delivers the intent with its "exit" flag to that MainActivity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("exit", true);
		startActivity(intent);
	}

}
