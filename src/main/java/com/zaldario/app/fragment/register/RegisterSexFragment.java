/*
 * Two image buttons act as a radio pair: a tap records the gender, marks only the tapped button as
 * selected, writes the gender's protocol number to the activity bundle under "regSex" and opens
 * the job step. init clears both selections and reruns whenever the fragment is shown again.
 */
package com.zaldario.app.fragment.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.RegisterActivity;
import com.zaldario.protocol.CsProtocol;

/**
 * 选择性别界面的Fragment
 */
public class RegisterSexFragment extends BaseFragment implements View.OnClickListener {
	private ImageButton mRadionBoy;
	private ImageButton mRadionGirl;

	/**
	 * The male default is written to the bundle only after a tap, since nextStep is called only
	 * from onClick.
	 */
	private CsProtocol.GenderType mGenderType = CsProtocol.GenderType.GENDER_MALE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.reg_select_sex, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mRadionBoy = (ImageButton) view.findViewById(R.id.radio_boy);
		mRadionGirl = (ImageButton) view.findViewById(R.id.radio_girl);
		init();
	}

	private void init() {
		// Both buttons are cleared on each showing, while mGenderType keeps the last pick.
		mRadionBoy.setSelected(false);
		mRadionGirl.setSelected(false);
		mRadionBoy.setOnClickListener(this);
		mRadionGirl.setOnClickListener(this);
	}

	private void nextStep() {
		// Stored as the enum's number; RegisterTagFragment reads this key back and turns it into a
		// GenderType with valueOf.
		mActivity.getmBundle().putInt("regSex", mGenderType.getNumber());
		mActivity.createFragment(RegisterActivity.RegisterStep.STEP_SELECT_JOB.getValue(), null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			init();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.radio_boy:
			mGenderType = CsProtocol.GenderType.GENDER_MALE;
			mRadionBoy.setSelected(true);
			mRadionGirl.setSelected(false);
			nextStep();
			break;
		case R.id.radio_girl:
			mGenderType = CsProtocol.GenderType.GENDER_FEMALE;
			mRadionBoy.setSelected(false);
			mRadionGirl.setSelected(true);
			nextStep();
			break;
		default:
			break;
		}
	}

}
