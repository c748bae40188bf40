/*
 * Runs a multi-step wizard for posting an activity, with one fragment per step, all placed in the
 * same content container. PostActStep maps each step to an int position, and that position keys
 * the inherited fragment cache and the current-position field. createFragment is the single way to
 * move between steps: it updates the top bar through setNavBar, then adds or shows the step's
 * fragment. Back navigation moves one step down and finishes at the first step, while the right
 * bar button is passed to the current step's fragment.
 */
package com.zaldario.app.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.fragment.postact.ActAddressFragment;
import com.zaldario.app.fragment.postact.ActContentFragment;
import com.zaldario.app.fragment.postact.ActDateFragment;
import com.zaldario.app.fragment.postact.ActImgDelFragment;
import com.zaldario.app.fragment.postact.ActInfosFragment;
import com.zaldario.app.fragment.postact.ActPersonFragment;
import com.zaldario.app.fragment.postact.ActTimeFragment;
import com.zaldario.app.fragment.postact.ActTypeFragment;

public class PostActActivity extends BaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Step numbers run from 0 to 7 in declaration order, and procressBack relies on this when it
	 * reaches the previous step by subtracting one.
	 */
	public enum PostActStep {
		STEP_ACT_TYPE(0), STEP_ACT_TIME_DATE(1), STEP_ACT_TIME_TIME(2), STEP_ACT_ADDRESS(
				3), STEP_ACT_PERSONS(4), STEP_ACT_CONTENT(5), STEP_ACT_All_INFO(
				6), STEP_ACT_DEL_IMG(7);
		private int mStep;

		PostActStep(int stepnumer) {
			mStep = stepnumer;
		}

		public int getValue() {
			return this.mStep;
		}

		public static int getStepCount() {
			return values().length;
		}

		/**
		 * Overloads the enum's built-in name lookup with a lookup by step number, scanning every
		 * constant; a number outside 0 to 7, such as 8, throws UnknownError.
		 */
		public static PostActStep valueOf(int stepnumber) {
			for (PostActStep step : PostActStep.values()) {
				if (stepnumber == step.mStep) {
					return step;
				}
			}
			throw new UnknownError("Unsupported step number " + stepnumber);
		}

	}

	/**
	 * setNavBar shows the step header and its divider for steps 0 to 5 and hides them for the info
	 * and image-delete steps.
	 */
	private View mMenuLay;
	private View mGapLine;
	/**
	 * Each label is selected with its icon_N_nor drawable when its step is entered and reset to
	 * icon_N_sel when going back; the date and time-of-day steps share mTxtActTime.
	 */
	private TextView mTxtActType;
	private TextView mTxtActTime;
	private TextView mTxtActAddress;
	private TextView mTxtActPersons;
	private TextView mTxtActContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_act_layout);
		initView();
		setFragmentTag("postact");
		// initView must run first, because createFragment calls setNavBar, which uses the header
		// views.
		createFragment(PostActStep.STEP_ACT_TYPE.getValue(), null);
	}

	private void initView() {
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle.setText("\u53d1\u8d77\u6d3b\u52a8");

		mMenuLay = findViewById(R.id.post_menu_lay);
		mGapLine = findViewById(R.id.nav_bar_line);
		mTxtActType = (TextView) findViewById(R.id.txt_act_type);
		mTxtActTime = (TextView) findViewById(R.id.txt_act_time);
		mTxtActAddress = (TextView) findViewById(R.id.txt_act_address);
		mTxtActPersons = (TextView) findViewById(R.id.txt_act_person);
		mTxtActContent = (TextView) findViewById(R.id.txt_act_detail);

		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
	}

	/**
	 * Each step's fragment is created and cached on its first visit and only shown again
	 * afterwards, so its state survives moving back and forth. For example, the first call with 1
	 * adds an ActDateFragment under key 1, and a later call with 1 just shows it.
	 */
	@Override
	public void createFragment(int position, Bundle bundle) {
		BaseFragment fragment;
		// The cache is read before valueOf checks the position, so an unknown position throws only
		// after hideFragments has run and before this transaction commits.
		fragment = mReferenceMap.get(position);
		hideFragments();
		PostActStep step = PostActStep.valueOf(position);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		setNavBar(step);
		switch (step) {
		case STEP_ACT_TYPE:
			if (fragment == null) {
				fragment = new ActTypeFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_TYPE.getValue(), fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_TIME_DATE:
			if (fragment == null) {
				fragment = new ActDateFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_TIME_DATE.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_TIME_TIME:
			if (fragment == null) {
				fragment = new ActTimeFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_TIME_TIME.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_ADDRESS:
			if (fragment == null) {
				fragment = new ActAddressFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_ADDRESS.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_PERSONS:
			if (fragment == null) {
				fragment = new ActPersonFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_PERSONS.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_CONTENT:
			if (fragment == null) {
				fragment = new ActContentFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_CONTENT.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_All_INFO:
			if (fragment == null) {
				fragment = new ActInfosFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_All_INFO.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		case STEP_ACT_DEL_IMG:
			if (fragment == null) {
				fragment = new ActImgDelFragment();
				ft.add(R.id.post_act_content, fragment);
				mReferenceMap.put(PostActStep.STEP_ACT_DEL_IMG.getValue(),
						fragment);
			} else {
				ft.show(fragment);
			}
			break;
		default:
			break;
		}
		// procressBack and processRightClick derive the current step from this field, so every
		// navigation must set it.
		mCurrentPosition = position;
		ft.commit();

	}

	/**
	 * The right button is hidden on the type step and reads next_step on steps 1 to 5,
	 * action_publish on the info step and del_img on the image-delete step. Only the entered
	 * step's label is selected here; earlier labels stay selected until going back clears them.
	 */
	private void setNavBar(PostActStep actStep) {
		switch (actStep) {
		case STEP_ACT_TYPE:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.GONE);
			mTxtActType.setSelected(true);
			mTxtActType.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_1_nor, 0, 0, 0);
			break;
		case STEP_ACT_TIME_DATE:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.next_step);
			mTxtActTime.setSelected(true);
			mTxtActTime.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_2_nor, 0, 0, 0);
			break;
		case STEP_ACT_TIME_TIME:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.next_step);
			mTxtActTime.setSelected(true);
			mTxtActTime.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_2_nor, 0, 0, 0);
			break;
		case STEP_ACT_ADDRESS:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.next_step);
			mTxtActAddress.setSelected(true);
			mTxtActAddress.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_3_nor, 0, 0, 0);
			break;
		case STEP_ACT_PERSONS:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.next_step);
			mTxtActPersons.setSelected(true);
			mTxtActPersons.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_4_nor, 0, 0, 0);
			break;
		case STEP_ACT_CONTENT:
			mMenuLay.setVisibility(View.VISIBLE);
			mGapLine.setVisibility(View.VISIBLE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.next_step);
			mTxtActContent.setSelected(true);
			mTxtActContent.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_5_nor, 0, 0, 0);
			break;
		// No label changes here because the header is hidden; going back returns to step 5, which
		// shows the header again.
		case STEP_ACT_All_INFO:
			mMenuLay.setVisibility(View.GONE);
			mGapLine.setVisibility(View.GONE);
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.action_publish);
			break;
		case STEP_ACT_DEL_IMG:
			mViewRight.setVisibility(View.VISIBLE);
			mTxtRight.setText(R.string.del_img);
			mMenuLay.setVisibility(View.GONE);
			mGapLine.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			procressBack();
			break;
		case R.id.lay_right:
			processRightClick(v);
			break;
		}

	}

	/**
	 * The type step has no case because setNavBar hides the right button there; every other step's
	 * fragment is already cached by createFragment under mCurrentPosition.
	 */
	private void processRightClick(View v) {
		PostActStep step = PostActStep.valueOf(mCurrentPosition);
		switch (step) {
		case STEP_ACT_TIME_DATE:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_TIME_TIME:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_ADDRESS:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_PERSONS:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_CONTENT:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_All_INFO:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		case STEP_ACT_DEL_IMG:
			mReferenceMap.get(mCurrentPosition).onRightClick(v);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		procressBack();
	}

	/**
	 * For example, at the address step (3) this shows step 2, the time-of-day fragment, and then
	 * resets the address label to icon_3_sel; at the type step (0) the activity finishes instead.
	 */
	private void procressBack() {
		PostActStep step = PostActStep.valueOf(mCurrentPosition);
		switch (step) {
		case STEP_ACT_TYPE:
			mTxtActType.setSelected(false);
			mTxtActType.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_1_sel, 0, 0, 0);
			finish();
			break;
		// The label is cleared after createFragment, because setNavBar for the previous step only
		// selects that step's label and leaves this one untouched.
		case STEP_ACT_TIME_DATE:
			createFragment(mCurrentPosition - 1, null);
			mTxtActTime.setSelected(false);
			mTxtActTime.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_2_sel, 0, 0, 0);
			break;
		// The time label stays selected because the date step it returns to uses the same label.
		case STEP_ACT_TIME_TIME:
			createFragment(mCurrentPosition - 1, null);
			break;
		case STEP_ACT_ADDRESS:
			createFragment(mCurrentPosition - 1, null);
			mTxtActAddress.setSelected(false);
			mTxtActAddress.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_3_sel, 0, 0, 0);
			break;
		case STEP_ACT_PERSONS:
			createFragment(mCurrentPosition - 1, null);
			mTxtActPersons.setSelected(false);
			mTxtActPersons.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_4_sel, 0, 0, 0);
			break;
		case STEP_ACT_CONTENT:
			createFragment(mCurrentPosition - 1, null);
			mTxtActContent.setSelected(false);
			mTxtActContent.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icon_5_sel, 0, 0, 0);
			break;
		case STEP_ACT_All_INFO:
			createFragment(mCurrentPosition - 1, null);
			break;
		case STEP_ACT_DEL_IMG:
			createFragment(mCurrentPosition - 1, null);
			break;
		}
	}
}
