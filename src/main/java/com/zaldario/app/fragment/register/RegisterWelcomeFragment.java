/*
 * Entry screen of registration: the register button opens the phone step, and the login text opens
 * the login activity and finishes the host activity. It also sizes four images as equal squares
 * laid out in two columns from the screen width.
 */
package com.zaldario.app.fragment.register;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;

public class RegisterWelcomeFragment extends BaseFragment implements View.OnClickListener {
	private Button btnReg;
	private TextView mTxtLogin;
	private ImageView mView1;
	private ImageView mView2;
	private ImageView mView3;
	private ImageView mView4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.register_welcome, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		btnReg = (Button) view.findViewById(R.id.btn_register);
		mView1 = (ImageView) view.findViewById(R.id.welcome_view1);
		mView2 = (ImageView) view.findViewById(R.id.welcome_view2);
		mView3 = (ImageView) view.findViewById(R.id.welcome_view3);
		mView4 = (ImageView) view.findViewById(R.id.welcome_view4);
		mTxtLogin = (TextView) view.findViewById(R.id.txt_login);
		
		// Focus is cleared and the keyboard hidden so no soft keyboard shows when this screen
		// opens.
		btnReg.clearFocus();
		showOrHideKeyBoard(false);
		
		btnReg.setOnClickListener(this);
		mTxtLogin.setOnClickListener(this);

		int[] screenWH = CommonUtil.getScreenWH(mActivity);

		int width = screenWH[0];

		int margin = CommonUtil.dip2px(mActivity, 12);

		// Screen width minus the 12dp gap between columns and 30dp on each side, halved; for
		// example a 1080px screen at density 3 gives (1080 - 36 - 180) / 2 = 432px per square.
		int viewWidth = (width - CommonUtil.dip2px(mActivity, 12) - CommonUtil.dip2px(getActivity(), 30) * 2) / 2;

		// Two params objects: params1 carries the right-side gap for the left-column images,
		// params2 has none; each is shared by two views, so a later change to one affects both of
		// its views.
		android.widget.LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(viewWidth, viewWidth);
		android.widget.LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(viewWidth, viewWidth);

		// Only the right margin is set, giving the gap between a left image and the right image
		// next to it.
		params1.setMargins(0, 0, margin, 0);

		mView1.setLayoutParams(params1);
		mView2.setLayoutParams(params2);
		mView3.setLayoutParams(params1);
		mView4.setLayoutParams(params2);


	}
	
	private void showOrHideKeyBoard(boolean show) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (show) {
			imm.showSoftInput(btnReg, InputMethodManager.SHOW_FORCED);
		} else {
			imm.hideSoftInputFromWindow(btnReg.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_register:
			mActivity.createFragment(RegisterActivity.RegisterStep.STEP_INPUT_PHONE.getValue(), null);
			break;
		case R.id.txt_login:
			// The host is finished after the login activity starts, so going back does not return
			// to this screen.
			IntentUtil.gotoLoginActivity(mActivity);
			mActivity.finish();
			break;
		default:
			break;
		}
		
	}

}
