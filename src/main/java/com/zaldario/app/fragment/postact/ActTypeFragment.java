/*
 * Shows the event types from a string array in a grid. A tap stores the chosen type under
 * postActType in the activity's shared bundle and opens the STEP_ACT_TIME_DATE step. The grid tap
 * is what moves the flow on, and each new tap overwrites the type stored earlier.
 */
package com.zaldario.app.fragment.postact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.custom.adapter.ActTypeAdapter;
import com.zaldario.app.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ActTypeFragment extends BaseFragment implements OnItemClickListener{
	
	private GridView mGridView;
	
	private ActTypeAdapter mActAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_select_type, container, false);
		initView(newView);
		return newView;
	}
	
	private void initView(View view) {
		mGridView = (GridView) view.findViewById(R.id.act_type_gridview);
		mActAdapter = new ActTypeAdapter(mActivity, getAllActType());
		mGridView.setAdapter(mActAdapter);
		mGridView.setOnItemClickListener(this);
	}
	
	/**
	 * Copies the array into a list in resource order, so grid positions follow the array indices.
	 */
	private List<String> getAllActType() {
		String[] typeValue = getResources().getStringArray(R.array.post_act_type);
		List<String> list = new ArrayList<String>();
		for(int i=0;i<typeValue.length;i++) {
			list.add(typeValue[i]);
		}
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The stored text is the adapter's item at the tapped position, cast to String.
		String type = (String) mActAdapter.getItem(position);
		LogUtil.e("---选择的活动是---"+type);
		
		/*将新选取的活动类型存在bundle中*/
		mActivity.getmBundle().putString("postActType", type);
		mActivity.createFragment(PostActStep.STEP_ACT_TIME_DATE.getValue(),null);
	}
}
