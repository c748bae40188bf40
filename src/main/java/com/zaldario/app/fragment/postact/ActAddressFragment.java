/*
 * Collects the event address as one step of the posting flow and writes it into the activity's
 * shared bundle. The view opens with focus and the soft keyboard on the address field. The
 * right-hand action checks the text and then moves on to the STEP_ACT_PERSONS step. Tapping the
 * city label starts SelectCityActivity, and its result sets both the label and the bundle's city
 * entry.
 */
package com.zaldario.app.fragment.postact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.activity.SelectCityActivity;

public class ActAddressFragment extends BaseFragment implements OnClickListener{

	private EditText mEdtAddress;
	
	private ListView mListView;
	
	private TextView mTxtSelectCity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_set_address, container, false);
		initView(newView);
		return newView;
	}
	
	private void initView(View view) {
		mEdtAddress = (EditText) view.findViewById(R.id.edt_act_address);
		
		mListView = (ListView) view.findViewById(R.id.history_list);
		
		mTxtSelectCity = (TextView) view.findViewById(R.id.txt_city_name);
		mTxtSelectCity.setOnClickListener(this);
		
		// Focus is requested before the forced soft input is shown, so the keyboard opens for the
		// address field.
		mEdtAddress.requestFocus();
		showOrHideKeyBoard(true);
	}
	
	@Override
	public void onRightClick(View v) {
		// The text is trimmed before the check, so an address of only spaces gets the toast and
		// the step does not change.
		String address = mEdtAddress.getText().toString().trim();
		if(TextUtils.isEmpty(address)) {
			Toast.makeText(mActivity, "请输入活动地址！", Toast.LENGTH_SHORT).show();
		}else {
			nextStep();
			showOrHideKeyBoard(false);
		}
	}
	
	/**
	 * 显示或隐藏软键盘
	 */
	private void showOrHideKeyBoard(boolean show) {
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if(show) {
			imm.showSoftInput(mEdtAddress, InputMethodManager.SHOW_FORCED);
		}else {
			imm.hideSoftInputFromWindow(mEdtAddress.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void nextStep() {
		// Stores the same trimmed text that onRightClick checked, under postActAddress. It then
		// asks the activity to build the persons step with no extra arguments.
		mActivity.getmBundle().putString("postActAddress", mEdtAddress.getText().toString().trim());
		mActivity.createFragment(PostActStep.STEP_ACT_PERSONS.getValue(),null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_city_name:
			Intent intent = new Intent(mActivity, SelectCityActivity.class);
			// onActivityResult matches request code 3013 to recognise the city pick.
			startActivityForResult(intent, 3013);
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick sets the city label and the play's city. A cancelled pick leaves them.
		if (resultCode == mActivity.RESULT_OK) {
			if (requestCode == 3013) {
				// The city name arrives as the cityName extra and is stored under postActCity
				// beside the address.
				String cityName = data.getStringExtra("cityName");
				mTxtSelectCity.setText(cityName);
				mActivity.getmBundle().putString("postActCity", cityName);
			}
		}
	}
}
