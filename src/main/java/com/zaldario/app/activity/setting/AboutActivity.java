/*
 * Shows the app's version name and version code, both read from the package manager, with a back
 * control that closes the screen.
 */
package com.zaldario.app.activity.setting;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;

/**
 * 关于我们
 * 
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private View mViewIntroduce;
	private View mViewContactUs;
	private View mViewFeedback;
	private View mViewScore;
	private View mViewCheckVersion;
	private TextView mViewVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_about);
		initView();
	}

	//获取程序的版本名
	public static String getVersion(Context context) {
		String versionName;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A failed lookup of the app's own package yields "unknown" instead of leaving the
			// name unset.
			versionName = "unknown";
		}
		return versionName;
	}
	
	/**获取程序的版本号*/
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int version = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			version = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		TextView mViewVersion = (TextView) findViewById(R.id.version);
		// Name and code are joined into one label, e.g. version name 1.2 with code 5 shows
		// "当前版本：1.2(5)".
		mViewVersion.setText("当前版本："+getVersion(this)+
				"("+getVersionCode(this)+")");
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.setting_about);
		mViewBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int res = v.getId();
		switch (res) {
		case R.id.lay_back:
			finish();
			break;

		default:
			break;
		}
	}

}
