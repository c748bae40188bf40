/*
 * Shows, in a ListView through SameTopicAdapter, the LocalGeneral entries passed in the launching
 * intent under "sameTopics". The list is trimmed before binding, and tapping the back layout
 * closes the screen.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.custom.adapter.SameTopicAdapter;

import java.util.List;

public class SameTopicsActivity extends BaseActivity implements android.view.View.OnClickListener{
	private List<LocalGeneral> mListData;
	private SameTopicAdapter mAdapter;
	private ListView mListView;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		// Unchecked cast of the serializable extra; if the extra is absent the list is null and
		// the adapter receives null.
		mListData = (List<LocalGeneral>) getIntent().getSerializableExtra("sameTopics");
		initView();
	}
	
	private void initView(){
		mListView = (ListView)findViewById(R.id.my_info_list);
		mTxtTitle = (TextView)findViewById(R.id.txt_title);
		mTxtTitle.setText("共同的团子");
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		setInitData();
	}
	private void setInitData(){
		// Only the last element is inspected, and only when the list is non-null and non-empty; a
		// zero-id entry anywhere else stays in the list.
		LocalGeneral lastGeneral=null;
		if(mListData != null && mListData.size() > 0){
			lastGeneral = mListData.get(mListData.size()-1);
		}
		// an entry with id 0 at the end is not a real topic
		if(lastGeneral != null && lastGeneral.getId() == 0){
			mListData.remove(lastGeneral);
		}
		mAdapter = new SameTopicAdapter(this,mListData);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.lay_back:
			finish();
			break;
		}
	}
	
}
