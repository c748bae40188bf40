/*
 * Menu for one blog, which arrives as the "blogDetail" extra. Share builds a ShareContent from the
 * author name, the text and the first picture if there is one, sends it as "set_key" to
 * ShareToFriendActivity, and closes. Report forwards the same blog to ReportActivity and waits for
 * it to return. Every other button just closes.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.ShareContent;
import com.zaldario.app.util.ZaldarioConstants;
import com.umeng.socialize.media.UMImage;

import java.util.List;

/**
 * 博客的更多菜单：分享给好友，或举报
 */
public class ShareOrReportPopMenu extends BaseActivity implements View.OnClickListener {
	/**
	 * Read once in onCreate. Both the share branch and the report branch use it.
	 */
	private LocalBlogDetail mBlogDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_report_pop_layout);
		mBlogDetail = (LocalBlogDetail) getIntent().getSerializableExtra("blogDetail");
		findViewById(R.id.btn_top).setOnClickListener(this);
		findViewById(R.id.btn_report).setOnClickListener(this);
		findViewById(R.id.btn_bottom).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_top:
			ShareContent shareContent = new ShareContent();
			shareContent.setName(mBlogDetail.getUserName());
			shareContent.setContent(mBlogDetail.getBlogContent());
			List<String> pics = mBlogDetail.getBlogPicUrl();
			// Only the first picture URL is shared. A null or empty list leaves the picture unset.
			if (pics != null && pics.size() > 0) {
				shareContent.setPic(new UMImage(this, pics.get(0)));
			}
			Intent share = new Intent(this, ShareToFriendActivity.class);
			share.putExtra("set_key", shareContent);
			startActivity(share);
			// The menu closes as soon as the share screen starts, so it does not stay underneath.
			finish();
			break;
		case R.id.btn_report:
			Intent report = new Intent(this, ReportActivity.class);
			report.putExtra("blogDetail", mBlogDetail);
			// No finish here; the menu stays open until onActivityResult sees REQUEST_REPORT.
			startActivityForResult(report, ZaldarioConstants.REQUEST_REPORT);
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so a finished report and a cancelled one both close the
		// menu.
		if (requestCode == ZaldarioConstants.REQUEST_REPORT) {
			finish();
		}
	}
}
