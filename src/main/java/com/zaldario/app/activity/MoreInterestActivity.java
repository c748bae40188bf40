/*
 * Lists every interest from a string-array resource and opens that interest's list screen when a
 * row is tapped. The back area closes the screen. mInterests is filled once in onCreate and serves
 * as both the adapter's data and the lookup for the click listener.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.custom.adapter.InterestListAdapter;
import com.zaldario.app.util.IntentUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 更多兴趣：列出全部兴趣，点选后进入该兴趣的日志列表
 */
public class MoreInterestActivity extends BaseActivity {

	/**
	 * A fixed-size list from Arrays.asList over the resource array. It is never changed after
	 * onCreate.
	 */
	private List<String> mInterests;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_interest_list_layout);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText(R.string.more_interest);
		mViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The adapter and the click listener must share this one list so that a row position and
		// the list index agree.
		mInterests = Arrays.asList(getResources().getStringArray(R.array.interst_type_value));
		ListView listView = (ListView) findViewById(R.id.blog_interest_list);
		listView.setAdapter(new InterestListAdapter(this, mInterests));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is used as an index into the same list that was handed to
				// the adapter.
				IntentUtil.gotoInterestListActivity(MoreInterestActivity.this, mInterests.get(position));
			}
		});
	}
}
