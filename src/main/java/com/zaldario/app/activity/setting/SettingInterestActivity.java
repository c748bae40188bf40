/*
 * Shows interest labels from a string-array resource as a grid of toggles and keeps the choice as
 * one "#"-joined string. getInterestData fills mSelectedList in step with mEntityList, marking a
 * label selected when it appears in the incoming "set_key" string. Each tap lets the adapter
 * change that shared selection list, then rebuilds mInterests from it. Save stores the string and
 * returns it as "regInterest".
 */
package com.zaldario.app.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.custom.adapter.TagGridAdapter;
import com.zaldario.app.db.DBAccesser;

import java.util.ArrayList;
import java.util.List;

public class SettingInterestActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private List<String> mEntityList; // 标签列表
	private TagGridAdapter mGridAdapter;
	private List<Boolean> mSelectedList; // 标签是否选中的标识列表
	private GridView mGridView;
	private String mInterests = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_user_tag_layout);
		mInterests = getIntent().getStringExtra("set_key");
		initView();
	}

	private void initView() {
		// Created before getInterestData appends to it and handed to TagGridAdapter, so both read
		// the same flags by index.
		mSelectedList = new ArrayList<Boolean>();
		mGridView = (GridView) findViewById(R.id.set_tag_gridview);

		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.set_interest);
		mTxtRight.setText(R.string.set_save);
		mViewRight.setVisibility(View.VISIBLE);

		mEntityList = getInterestData();
		mGridAdapter = new TagGridAdapter(this, mEntityList, true,
				mSelectedList);
		mGridView.setAdapter(mGridAdapter);
		mGridView.setOnItemClickListener(this);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
	}

	/**
	 * 获取兴趣分类数据.
	 */
	private List<String> getInterestData() {
		List<String> list = new ArrayList<String>();
		String[] values = getResources().getStringArray(
				R.array.interst_type_value);
		for (int i = 0; i < values.length; i++) {
			list.add(values[i]);
			// A substring test, so a label counts as selected wherever it occurs in the stored
			// string.
			if (mInterests.contains(values[i])) {
				mSelectedList.add(true);
			} else {
				mSelectedList.add(false);
			}
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mGridAdapter.changeState(position);
		mGridAdapter.notifyDataSetChanged();
		mInterests = "";
		// E.g. with labels A and C selected this builds "A#C#", then the trailing "#" is cut to
		// give "A#C"; with none selected the string stays empty and lastIndexOf returns -1.
		for (int i = 0; i < mSelectedList.size(); i++) {
			if (mSelectedList.get(i)) {
				String typeKey = mEntityList.get(i);
				mInterests = mInterests + typeKey;
				mInterests = mInterests + "#";
			}
		}
		int index = mInterests.lastIndexOf("#");
		if (index >= 0) {
			mInterests = mInterests.substring(0, index);
		}
	}

	/**
	 * If the user never taps, mInterests is still the string passed in, so that string is what
	 * gets saved.
	 */
	private void saveInterest() {
		DBAccesser.getInstance(this).updateUsreInfo("interest",
				mInterests);
		Intent intent = new Intent();
		intent.putExtra("regInterest",
				mInterests);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			saveInterest();
			break;
		default:
			break;
		}
	}
}
