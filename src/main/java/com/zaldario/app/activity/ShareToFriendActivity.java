/*
 * Shows a share sheet for a ShareContent passed in the "set_key" extra and posts it through the
 * Umeng social SDK to one of three targets: SHARE_MEDIA.WEIXIN, WEIXIN_CIRCLE or SINA. Each share
 * click builds a media object for its platform from the same content and hands it to shareContent.
 * shareContent sets that object on the shared mController and calls directShare with a listener
 * that toasts the outcome. The SINA path first installs an SSO handler on mController's config,
 * and onActivityResult later looks that handler up by request code so authorization results reach
 * it.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.ShareContent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class ShareToFriendActivity extends BaseActivity implements View.OnClickListener {

	private Button mBtnCancle;
	private CheckBox mBoxQQ;
	private CheckBox mBoxQQZone;
	private CheckBox mBoxWeiXin;
	private CheckBox mBoxFriends;
	private CheckBox mBoxSina;
	private ShareContent mShareContent; 
	
	/**
	 * One social service instance, fetched by its descriptor key, is shared by every share path
	 * and by onActivityResult, so a handler set on its config in onClick is the one found there
	 * later.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_to_friend_layout);
		// Runs after setContentView and stretches the activity's window across the full screen
		// width.
		setWindowProperty();
		// Every share case reads this content, so it must be present before any share box is
		// clicked.
		mShareContent = (ShareContent)getIntent().getSerializableExtra("set_key");
		initView();
	}
	
	private void initView() {


		mBtnCancle = (Button)findViewById(R.id.btn_cancle);
		mBoxQQ= (CheckBox)findViewById(R.id.share_to_qq);
		mBoxQQZone = (CheckBox)findViewById(R.id.share_to_qzone);
		mBoxWeiXin = (CheckBox)findViewById(R.id.share_to_weixin);
		mBoxFriends = (CheckBox)findViewById(R.id.share_to_friend);
		mBoxSina = (CheckBox)findViewById(R.id.share_to_sina);

		mBtnCancle.setOnClickListener(this);
		

		mBoxQQ.setOnClickListener(this);
		mBoxQQZone.setOnClickListener(this);
		mBoxWeiXin.setOnClickListener(this);
		mBoxFriends.setOnClickListener(this);
		mBoxSina.setOnClickListener(this);
	}
	
	private void setWindowProperty(){
		Window window=getWindow();
		WindowManager.LayoutParams params=window.getAttributes();
		params.width=WindowManager.LayoutParams.FILL_PARENT;
		window.setAttributes(params);
		
	}
	
	/**外部点击处理*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumed lands here, so tapping away from the sheet's
		// controls closes it; returning true marks the event as handled.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_to_weixin:
			String appID = "YOUR_WEIXIN_APP_ID";
			String appSecret = "YOUR_WEIXIN_APP_SECRET";
			// 添加微信平台
			UMWXHandler wxHandler = new UMWXHandler(this,appID,appSecret);
			// Registers the handler with the SDK before sharing so directShare can reach this
			// platform; a new handler is built and registered on each click.
			wxHandler.addToSocialSDK();
			// 微信图文分享(分享内容)
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setShareContent(mShareContent.getContent());
			weixinContent.setTitle(mShareContent.getName());
			weixinContent.setTargetUrl("http://bbs.umeng.com/thread-5931-1-1.html");
			weixinContent.setShareImage(mShareContent.getPic());
			shareContent(weixinContent,SHARE_MEDIA.WEIXIN);
			break;

		case R.id.share_to_friend:
			String appID2 = "YOUR_WEIXIN_APP_ID";
			String appSecret2 = "YOUR_WEIXIN_APP_SECRET";
			// 添加微信平台
			UMWXHandler wxCircleHandler = new UMWXHandler(this,appID2,appSecret2);
			// setToCircle(true) makes this handler serve the circle target, which must match the
			// SHARE_MEDIA.WEIXIN_CIRCLE passed to shareContent below.
			wxCircleHandler.setToCircle(true);
			wxCircleHandler.addToSocialSDK();
			// 微信朋友圈分享(分享内容)
			CircleShareContent circleMedia = new CircleShareContent();
			//设置分享文字
			circleMedia.setShareContent(mShareContent.getContent());
			//设置title
			circleMedia.setTitle(mShareContent.getName());
			//设置分享图片
			circleMedia.setShareImage(mShareContent.getPic());
			// Unlike the WEIXIN case, the link opened from the post comes from the shared content
			// itself.
			String targetUrl = mShareContent.getShareUrl();
			//设置点击分享内容的跳转链接
			circleMedia.setTargetUrl(targetUrl);
			shareContent(circleMedia,SHARE_MEDIA.WEIXIN_CIRCLE);
			break;

		case R.id.share_to_sina:
			 // The SSO handler must be on the config before sharing starts, because
			 // onActivityResult finds it there by request code when authorization returns.
			 mController.getConfig().setSsoHandler(new SinaSsoHandler());
			sinaShare();
			break;

		case R.id.btn_cancle:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 分享消息 
	 * */
    private void shareContent(UMediaObject uMedia, final SHARE_MEDIA shareMedia) {
    	   // The media is set on the shared controller first so that directShare posts this object
    	   // to the given platform.
    	   mController.setShareMedia(uMedia);
    	   mController.directShare(this, shareMedia, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
				Toast.makeText(ShareToFriendActivity.this, "开始分享.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// 200 is the success code; any other code is shown with its number, and only -101
				// adds a reason, e.g. -101 gives "分享失败[-101] 没有授权" while 500 gives "分享失败[500] ".
				if (eCode == 200) {
					Toast.makeText(ShareToFriendActivity.this, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {
					String eMsg = "";
					if (eCode ==-101){
						eMsg = "没有授权";
					}  
					Toast.makeText(ShareToFriendActivity.this, "分享失败["+eCode+"] " + 
									eMsg,Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 *@category 新浪微博分享 
	 */
	private void sinaShare() {
		SinaShareContent sinaContent = new SinaShareContent();
		sinaContent.setShareContent(mShareContent.getContent());
		sinaContent.setTitle(mShareContent.getName());
		sinaContent.setShareImage(mShareContent.getPic());
		shareContent(sinaContent,SHARE_MEDIA.SINA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
	    UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
	    if(ssoHandler != null){
	       ssoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}
}
