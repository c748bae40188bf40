/*
 * Shows a single blog post the user wants to report (author picture, name, post time and text),
 * lets them pick one of five reasons, and sends a USER_REPORT_REQ built from the post id and the
 * chosen reason's label. The post arrives as a serialized intent extra in onCreate and is rendered
 * once by setInitData. The reason buttons are kept mutually exclusive by onClick itself, and the
 * report button only gets a click listener once a reason has been picked. The server reply arrives
 * through handleCsMessage; on success the screen returns RESULT_OK and closes.
 */
package com.zaldario.app.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.ReportType;
import com.zaldario.protocol.CsProtocol.UserReportReq;

public class ReportActivity extends BaseActivity implements OnClickListener {
	private Button mBtnReport;
	private RadioButton mRadioAdvert;
	private RadioButton mRadioEroticism;
	private RadioButton mRadioPolity;
	private RadioButton mRadioCheat;
	private RadioButton mRadioDisturb;
	private ImageView mImgReported;
	private TextView mTxtReportName;
	private TextView mTxtTime;
	private TextView mTxtContent;

	/**
	 * Filled from the "blogDetail" extra; setInitData reads it without a null check, so the
	 * starting intent must supply it.
	 */
	private LocalBlogDetail mBlogDetail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_layout);
		mBlogDetail = (LocalBlogDetail) getIntent().getSerializableExtra(
				"blogDetail");
		initView();
	}

	/**
	 * mTxtTitle and mViewBack are inherited fields; the back area is wired here, while the report
	 * button is left without a listener until a reason is chosen.
	 */
	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.report_content);
		mViewBack.setOnClickListener(this);

		mBtnReport = (Button) findViewById(R.id.button_report);

		mRadioAdvert = (RadioButton) findViewById(R.id.radio_advert);
		mRadioEroticism = (RadioButton) findViewById(R.id.radio_eroticism);
		mRadioPolity = (RadioButton) findViewById(R.id.radio_polity);
		mRadioCheat = (RadioButton) findViewById(R.id.radio_cheat);
		mRadioDisturb = (RadioButton) findViewById(R.id.radio_disturb);

		mImgReported = (ImageView) findViewById(R.id.reported_user_headpic);
		mTxtReportName = (TextView) findViewById(R.id.reported_user_name);
		mTxtTime = (TextView) findViewById(R.id.reported_user_posttime);
		mTxtContent = (TextView) findViewById(R.id.reported_content);
		// Fills the post preview before the reason buttons get their listeners.
		setInitData();
		mRadioAdvert.setOnClickListener(this);
		mRadioEroticism.setOnClickListener(this);
		mRadioPolity.setOnClickListener(this);
		mRadioCheat.setOnClickListener(this);
		mRadioDisturb.setOnClickListener(this);
	}

	private void setInitData() {
		String imgurl = mBlogDetail.getUserHeadPicUrl();
		if (!TextUtils.isEmpty(imgurl)) {
			BlosImageLoader.getImageLoader().displayImage(imgurl,
					mImgReported, new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Setting a recycled bitmap on the view would fail when drawn, so only
							// a live bitmap is applied.
							if (null != loadedImage
									&& !loadedImage.isRecycled()) {
								mImgReported.setImageBitmap(loadedImage);
							}
						}
					});
		}
		if (!TextUtils.isEmpty(mBlogDetail.getUserName())) {
			mTxtReportName.setText(mBlogDetail.getUserName());
		}
		// Post time is formatted by CommonUtil using this activity as context; content is set even
		// when empty.
		mTxtTime.setText(CommonUtil.getTimeDesc(this,
				mBlogDetail.getBlogTime()));
		mTxtContent.setText(mBlogDetail.getBlogContent());
	}

	@Override
	public void handleCsMessage(int msgType, int msgArg,
			CsMessage resp) {
		// The base class sees every message first; only the two commands below get screen-specific
		// handling.
		super.handleCsMessage(msgType, msgArg, resp);
		Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case USER_REPORT_RESP:
			doReportResult(resp);
			break;
		default:
			break;
		}
	}

	private void doClientError(CsMessage resp) {
		// No connectivity gets a user-visible toast; a failure while connected is only logged via
		// the inherited helper.
		if (!CommonUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "网络未连接", Toast.LENGTH_SHORT).show();
		} else { 
			// 连接失败
			printLoadFailLog(resp);
			
		}
	}

	private void doReportResult(CsMessage resp) {
		// Any result other than SUCCEED is a failure and the screen stays open, so the user can
		// press report again.
		if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			Toast.makeText(this, "举报失败！", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "举报成功！", Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the launching screen the report went through before this one closes.
			setResult(RESULT_OK);
			finish();
		}
	}

	private void reportContent() {
		if (mBlogDetail != null) {
			CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.USER_REPORT_REQ);
			UserReportReq.Builder getUserReportBuilder = reqBuilder
					.getUserReportReqBuilder();
			// Clears the nested request so no fields from a builder reused by newCsMessageBuilder
			// leak into this report.
			getUserReportBuilder.clear();
			if (mBlogDetail != null) {
				getUserReportBuilder.setReportType(ReportType.REPORT_TYPE_BLOG);
			}
			getUserReportBuilder.setMainId(mBlogDetail.getBlogId());
			// The reason is the visible label text of the checked button, not a code.
			getUserReportBuilder.setReportReason(getReportReason());
			sendMessage(reqBuilder);
		}
	}

	/**
	 * Checks the five buttons in a fixed order and returns the first checked label; it returns ""
	 * if none is checked. Because the report button is only live after a reason click, one is
	 * normally checked.
	 */
	private String getReportReason() {
		String reason;
		if (mRadioAdvert.isChecked()) {
			reason = mRadioAdvert.getText().toString();
		} else if (mRadioCheat.isChecked()) {
			reason = mRadioCheat.getText().toString();
		} else if (mRadioEroticism.isChecked()) {
			reason = mRadioEroticism.getText().toString();
		} else if (mRadioPolity.isChecked()) {
			reason = mRadioPolity.getText().toString();
		} else if (mRadioDisturb.isChecked()) {
			reason = mRadioDisturb.getText().toString();
		} else {
			reason = "";
		}
		return reason;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		// Each reason case unchecks the other four to keep a single choice. It then turns the
		// button text opaque dark gray (51,51,51) and attaches the report listener, which
		// re-attaches harmlessly on later clicks.
		case R.id.radio_advert:
			mRadioCheat.setChecked(false);
			mRadioPolity.setChecked(false);
			mRadioEroticism.setChecked(false);
			mRadioDisturb.setChecked(false);
			mBtnReport.setTextColor(Color.argb(255, 51, 51, 51));
			mBtnReport.setOnClickListener(this);
			break;
		case R.id.radio_eroticism:
			mRadioCheat.setChecked(false);
			mRadioPolity.setChecked(false);
			mRadioAdvert.setChecked(false);
			mRadioDisturb.setChecked(false);
			mBtnReport.setTextColor(Color.argb(255, 51, 51, 51));
			mBtnReport.setOnClickListener(this);
			break;
		case R.id.radio_polity:
			mRadioCheat.setChecked(false);
			mRadioEroticism.setChecked(false);
			mRadioAdvert.setChecked(false);
			mRadioDisturb.setChecked(false);
			mBtnReport.setTextColor(Color.argb(255, 51, 51, 51));
			mBtnReport.setOnClickListener(this);
			break;
		case R.id.radio_cheat:
			mRadioPolity.setChecked(false);
			mRadioEroticism.setChecked(false);
			mRadioAdvert.setChecked(false);
			mRadioDisturb.setChecked(false);
			mBtnReport.setTextColor(Color.argb(255, 51, 51, 51));
			mBtnReport.setOnClickListener(this);
			break;
		case R.id.radio_disturb:
			mRadioPolity.setChecked(false);
			mRadioEroticism.setChecked(false);
			mRadioAdvert.setChecked(false);
			mRadioCheat.setChecked(false);
			mBtnReport.setTextColor(Color.argb(255, 51, 51, 51));
			mBtnReport.setOnClickListener(this);
			break;
		// Reachable only after one of the reason cases above has attached this listener to the
		// report button.
		case R.id.button_report:
			reportContent();
			break;
		default:
			break;
		}
	}
}
