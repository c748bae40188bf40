/*
 * Lets the user pick an expected number of participants from a string array shown in a
 * NumberPicker. It then stores only the digits of the chosen label under postActPerson and opens
 * the STEP_ACT_CONTENT step.
 */
package com.zaldario.app.fragment.postact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.util.LogUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActPersonFragment extends BaseFragment {

	private String[] mNumbers;
	
	private NumberPicker mNumberPicker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_set_person, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mNumbers = getResources().getStringArray(R.array.join_num);
		mNumberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
		mNumberPicker.setDisplayedValues(mNumbers);
		// Picker values are indices into mNumbers, from 0 to length minus one. The picker starts
		// on the fourth entry.
		mNumberPicker.setMinValue(0);
		
		mNumberPicker.setMaxValue(mNumbers.length - 1);
		mNumberPicker.setValue(3);
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		nextStep();
	}
	
	private void nextStep() {
		String num = getNumber(mNumbers[mNumberPicker.getValue()]);
		LogUtil.e("devlog","---value = "+num);
		mActivity.getmBundle().putString("postActPerson", num);
		mActivity.createFragment(PostActStep.STEP_ACT_CONTENT.getValue(),null);
	}
	
	/**
     * 获取字符串中的数字
     */
    private String getNumber(String str) {
        // Every non-digit character is removed and the remaining digits keep their order. A label
        // such as "30人" gives "30", and a label with no digits gives an empty string.
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }
}
