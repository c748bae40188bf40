/*
 * Shows a grid of interest labels loaded from a string array resource and lets the user toggle
 * them. Each tap rebuilds a "#"-joined string of the selected labels, and the finish button
 * appears only while that string is non-empty. Pressing it sends a set-profile request built from
 * that string plus the nickname, sex and job held in the activity's bundle. A successful response
 * opens the main activity and finishes this one; a failure shows an error toast.
 */
package com.zaldario.app.fragment.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.custom.adapter.SetInterestAdapter;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.List;

public class RegisterInterestFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	/**
	 * Selected labels joined by "#"; empty means nothing is selected.
	 */
	private String mInterests = "";
	private GridView mGridView;
	private Button mBtnOver;
	private TextView mTxtRemind;
	private SetInterestAdapter mAdapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.reg_select_interest, container, false);
		initView(newView);
		return newView;
	}
	
	private void initView(View view){
		mGridView = (GridView) view.findViewById(R.id.interest_gridview);
		mBtnOver = (Button) view.findViewById(R.id.reg_over);
		mTxtRemind = (TextView) view.findViewById(R.id.interest_remind);
		mBtnOver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegister();
			}
		});
		init();
	}
	
	/**
	 * Also called when the fragment is shown again, so it resets the visibility and installs a
	 * fresh adapter built from the resource list.
	 */
	private void init(){
		mTxtRemind.setVisibility(View.VISIBLE);
		mBtnOver.setVisibility(View.GONE);
		mAdapter = new SetInterestAdapter(mActivity, getData());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}
	
	/**
	 * Copies the resource array into a list and passes it to the adapter.
	 */
	private List<String> getData(){
		String[] tempArr = mActivity.getResources().getStringArray(R.array.interst_type_value);
		List<String>  list = new ArrayList<String>();
		for(int i=0;i<tempArr.length;i++){
			list.add(tempArr[i]);
		}
		return list;
	}

	private void submitRegister() {
		Bundle bundle = mActivity.getmBundle();
		CsProtocol.CsMessage.Builder csMsgBuilder = mActivity.newCsMessageBuilder(CsProtocol.Command.SET_PROFILE_REQ); 
		CsProtocol.SetProfileReq.Builder setProfileReqBuilder = csMsgBuilder.getSetProfileReqBuilder();
		setProfileReqBuilder.setNickname(bundle.getString("regNick"));
		// Sex defaults to 1 when the bundle has no value, and is mapped through
		// GenderType.valueOf.
		int regSex = bundle.getInt("regSex", 1);
		setProfileReqBuilder.setGender(CsProtocol.GenderType.valueOf(regSex));
		
		String job = bundle.getString("regJob");
		// Tags are the job plus "|" and a space, e.g. "teacher" becomes "teacher| ".
		job += "|" + " ";
		
		setProfileReqBuilder.setTags(job);
		setProfileReqBuilder.setInterest(mInterests);
		
		sendMessage(csMsgBuilder);
	}
	
	@Override
	public void handleCsMessage(int src, int rc, CsProtocol.CsMessage resp) {
		super.handleCsMessage(src, rc, resp);
		switch(resp.getCmd()){
		case SET_PROFILE_RESP:
			// Any result other than SUCCEED is logged and shown as a toast, and the user stays on
			// this screen.
			if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {   
				LogUtil.e("Get " + resp.getCmd() + " result " + resp.getCommonResp().getResult());
				Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_SHORT).show();
			} else{
				IntentUtil.gotoMainActivity(mActivity, true);
				mActivity.finish();
			}
			break;
		default:
			break;
		}
	}
	
	private void showViewAfterSelect(){
		// Shows the reminder when nothing is selected, otherwise the finish button.
		if(TextUtils.isEmpty(mInterests)){
			mTxtRemind.setVisibility(View.VISIBLE);
			mBtnOver.setVisibility(View.GONE);
		} else{
			mTxtRemind.setVisibility(View.GONE);
			mBtnOver.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles the tapped cell, then rebuilds the whole selection from the adapter's select
		// list rather than editing the old string.
		mAdapter.changeState(position);
		mAdapter.notifyDataSetChanged();
		// Rebuild the selected interests as a "#"-separated list
		mInterests = "";
		List<Boolean> mlistSelect = mAdapter.getSelectList();
		for(int i=0;i<mlistSelect.size();i++){
			if(mlistSelect.get(i)){
				String temp = (String) mAdapter.getItem(i);
				mInterests += temp + "#";
			}
		}
		// Drops the trailing "#", e.g. "A#B#" becomes "A#B"; with no selection lastIndexOf returns
		// -1 and the string stays empty.
		int index = mInterests.lastIndexOf("#");
		if(index >=0){
			mInterests = mInterests.substring(0, index);
		}
		LogUtil.e("devtag", "---\u6240\u9009\u62e9\u7684\u5174\u8da3 = " + mInterests);
		showViewAfterSelect();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			init();
		}
	}
}
