/*
 * Shows a full-width grid of topic categories and returns the tapped one's name to the caller. The
 * grid is first filled from local resource arrays, then a category request goes to the server, and
 * a successful non-empty reply replaces the local list. Selecting a cell sets "typeName" with
 * RESULT_OK and closes the activity. Touches the grid does not consume close it without setting a
 * result.
 */
package com.zaldario.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.custom.adapter.TopicTypeAdapter;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.CsMessage.Builder;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GetTopicCategroyResp;

import java.util.ArrayList;
import java.util.List;

public class SetTopicTypeActivity extends BaseActivity implements OnItemClickListener{
	
	private GridView mGridView;
	private TopicTypeAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_topic_type);
		setWindowProperty();
		// initView must run before the request is sent, because the response handler writes into
		// mAdapter, which initView creates.
		initView();
		getTopicCategory();
	}
	
	/**
	 * 获取话题分类列表
	 */
	private void getTopicCategory(){
		Builder reqBuilder = this.newCsMessageBuilder(Command.GET_TOPIC_CATEGROY_REQ);
		sendMessage(reqBuilder);
	}
	
	/**
	 * 设置话题分类列表
	 */
	private void setTopicCategory(CsMessage resp){
		if(resp.hasGetTopicCategroyResp() && resp.getCommonResp().getResult() == ErrorCode.SUCCEED){
			GetTopicCategroyResp  getTopicCategroyResp=resp.getGetTopicCategroyResp();
			List<LocalGeneral> list =ClassTransFormUtil.registerGeneralList(getTopicCategroyResp.getCategroyList());
			// A null or empty server list leaves the local categories in place.
			if((null!=list) && (list.size()>0)){
				mAdapter.refreshData(list);
			}
		}else{
			this.printLoadFailLog(resp);
		}
	}

	
	
	private void setWindowProperty() {
		Window window = getWindow();
		LayoutParams params = window.getAttributes();
		params.width = LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
	}

	private void initView() {
		mGridView = (GridView) findViewById(R.id.topic_type_gridview);
		mGridView.setOnItemClickListener(this);
		setLocalCategoryData();
	}
	
	private void setLocalCategoryData() {
		List<LocalGeneral> list=new ArrayList<LocalGeneral>();
		String[] categories = this.getResources().getStringArray(R.array.topic_category);
		TypedArray ar = this.getResources().obtainTypedArray(R.array.topic_category_img);
		for(int i=0;i<categories.length;i++){
			LocalGeneral general=new LocalGeneral();
			// Ids are 1-based, so the first category in the array gets id 1.
			general.setId(i+1);
			general.setName(categories[i]);
			// The picture field holds the drawable resource id as a decimal string, or "0" when
			// the image array has no entry at this index.
			general.setPicUrl(String.valueOf(ar.getResourceId(i, 0)));
			list.add(general);
		}
		// Recycling happens only after the loop, since getResourceId reads from the open typed
		// array.
		ar.recycle();
		mAdapter = new TopicTypeAdapter(this, list);
		mGridView.setAdapter(mAdapter);
	}

	@Override
	public void handleCsMessage(int what, int arg, CsMessage resp) {
		super.handleCsMessage(what, arg, resp);
		Command cmd = resp.getCmd();
		// Commands other than these two are left to the base class alone.
		switch(cmd) {
			case CLIENT_ERROR:					//网络错误
				doClientError(resp);
				break;
			case GET_TOPIC_CATEGROY_RESP:
				setTopicCategory(resp);
				break;
		}
	}

	/**
	 * 网络错误
	 */
	private void doClientError(CsMessage resp) {
		// With no connection the user only sees a toast, and nothing is logged.
		if(!CommonUtil.isNetworkConnected(this)) {
			Toast.makeText(this,"网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
			return;
		}
		this.printLoadFailLog(resp);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item comes from whichever list the adapter holds now: the local one, or the server
		// one if it has arrived.
		LocalGeneral general = (LocalGeneral)mAdapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("typeName", general.getName());
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
