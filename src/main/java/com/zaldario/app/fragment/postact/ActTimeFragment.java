/*
 * Shows the postActDate text from the shared bundle above a 24-hour time picker. It then stores
 * the picked time as two-digit hour and minute text under postActTime and opens the
 * STEP_ACT_ADDRESS step.
 */
package com.zaldario.app.fragment.postact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.util.LogUtil;

public class ActTimeFragment extends BaseFragment {

	private TimePicker mTimePicker;
	
	private TextView mShowDate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_set_time, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mShowDate = (TextView) view.findViewById(R.id.show_year);
		
		mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
		mTimePicker.setIs24HourView(true);
		mShowDate.setText(mActivity.getmBundle().getString("postActDate"));
	}
	
	@Override
	public void onRightClick(View v) {
		nextStep();
	}
	
	private void nextStep() {
		StringBuffer buffer = new StringBuffer();
		int h = mTimePicker.getCurrentHour();
		int min = mTimePicker.getCurrentMinute();
		// Each part is padded to two digits by hand. Hour 9 with minute 5 gives "09:05", and hour
		// 14 with minute 30 gives "14:30".
		if(h < 10) {
			buffer.append("0"+h+":");
		}else {
			buffer.append(h+":");
		}
		
		if(min < 10) {
			buffer.append("0"+min);
		}else {
			buffer.append(min);
		}
		LogUtil.e("---"+buffer.toString());
		mActivity.getmBundle().putString("postActTime", buffer.toString());
		mActivity.createFragment(PostActStep.STEP_ACT_ADDRESS.getValue(),null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The date is read again each time the fragment is shown, because postActDate may change
		// while this fragment stays alive but hidden.
		if(!hidden) {
			mShowDate.setText(mActivity.getmBundle().getString("postActDate"));
		}
	}
}
