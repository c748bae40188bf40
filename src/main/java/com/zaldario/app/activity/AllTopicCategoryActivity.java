/*
 * Shows a grid of topic categories, first filled from bundled string and image arrays, then asks
 * the server for the category list. When a reply arrives through handleCsMessage, it replaces the
 * grid contents if the reply succeeded and is not empty. Client errors show a toast when offline
 * and are logged otherwise. Tapping a cell opens the category screen with that cell's name and id,
 * and the back view closes the activity.
 */
package com.zaldario.app.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.custom.adapter.TopicTypeAdapter;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.CsMessage.Builder;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.GetTopicCategroyResp;

import java.util.ArrayList;
import java.util.List;

public class AllTopicCategoryActivity extends BaseActivity implements OnClickListener,OnItemClickListener{

    private GridView mGridView;
    private TopicTypeAdapter mAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_liked_topic_layout);
		initView();
		// initView must run first, because it creates mAdapter, which setTopicCategory later
		// refreshes when the server reply comes in.
		getTopicCategory();
	}
	
	private void initView(){
	    // mTxtTitle and mViewBack are not declared in this class, so they are inherited from
	    // BaseActivity.
	    mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);

        mTxtTitle.setText("分类");
        mViewBack.setOnClickListener(this);
        
        mGridView = (GridView) findViewById(R.id.topic_like_gridview);
        mGridView.setOnItemClickListener(this);
        setLocalCategoryData();
	}

	// Fills the grid with the bundled categories; the picture URL holds the drawable resource id
	private void setLocalCategoryData(){
	    List<LocalGeneral> list = new ArrayList<LocalGeneral>();
	    
	    String[] resources = getResources().getStringArray(R.array.topic_category);
	    // The image array is read by the same index as the name array, and a missing entry gives
	    // resource id 0; it must be recycled once read.
	    TypedArray drawables = getResources().obtainTypedArray(R.array.topic_category_img);
	    
	    for(int i=0;i<resources.length;i++){
	        LocalGeneral mLocalGeneral = new LocalGeneral();
	        // Ids start at 1, so the third category (i = 2) gets id 3.
	        mLocalGeneral.setId(i+1);
	        mLocalGeneral.setName(resources[i]);
	        mLocalGeneral.setPicUrl(String.valueOf(drawables.getResourceId(i, 0)));
	        list.add(mLocalGeneral);
	    }
	    drawables.recycle();
	    mAdapter = new TopicTypeAdapter(this,list);
	    mGridView.setAdapter(mAdapter);
	}
	
	private void getTopicCategory(){
		Builder builder = newCsMessageBuilder(Command.GET_TOPIC_CATEGROY_REQ);
		sendMessage(builder);
	}
	
	private void setTopicCategory(CsMessage csMessage){
		// The server list is used only when the reply carries a category response and the common
		// result is SUCCEED; anything else is just logged.
		if(csMessage.hasGetTopicCategroyResp()&&csMessage.getCommonResp().getResult()==ErrorCode.SUCCEED){
			GetTopicCategroyResp getTopicCategroyResp = csMessage.getGetTopicCategroyResp();
			List<LocalGeneral> list = ClassTransFormUtil.registerGeneralList(getTopicCategroyResp.getCategroyList());

			// A null or empty server list leaves the bundled categories on screen.
			if(list!=null&&list.size()>0){
				mAdapter.refreshData(list);
			}
		}else{
			printLoadFailLog(csMessage);
		}
		
	}


	@Override
	public void handleCsMessage(int result, int seqid, CsMessage csMessage) {
		// The base class handles the message first, then only the error and category-reply
		// commands are acted on here.
		super.handleCsMessage(result, seqid, csMessage);
		Command command = csMessage.getCmd();
		switch (command) {
		case CLIENT_ERROR:
			doClientError(csMessage);
			break;
		case GET_TOPIC_CATEGROY_RESP:
			setTopicCategory(csMessage);
			break;
		default:
			break;
		}
	}
	
	private void doClientError(CsMessage csMessage){
		if (!CommonUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "网络连接失败，请检查！", Toast.LENGTH_SHORT).show();
		} else {
			printLoadFailLog(csMessage);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;
		default:
			break;
		}
		
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter's current list, so after a refresh the id and name are
        // the server's, not the local index.
        LocalGeneral mLocalGeneral = (LocalGeneral) mAdapter.getItem(position);
        IntentUtil.gotoTopicCateActivity(this, mLocalGeneral.getName(), mLocalGeneral.getId());
    }
}
