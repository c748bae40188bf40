/*
 * Shows the user's liked topics in a grid, loaded from the server and kept up to date by in-app
 * broadcasts. On create it registers a receiver, works out a location (the Baidu last-known fix,
 * else the stored user location) and sends a topic-list request that also carries the last-read
 * blog records. The response comes back through handleCsMessage, which builds the adapter and the
 * item click handling. Tapping a topic with unread posts stores it in topicMap so a later read
 * broadcast can clear its count, and a cancel-follow broadcast removes the matching item from the
 * grid.
 */
package com.zaldario.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.MyLikedTopicAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyLikedTopicActivity extends BaseActivity implements View.OnClickListener{

	/** gridview */
	private GridView mGridView;
	/** gridview适配器 */
	private MyLikedTopicAdapter mAdapter;
	
	/** 自定义广播接收器 */
	private MyReceiver myReceiver;
	/** 关注的topic，key为topicId */
	private Map<Long, LocalTopicDetail> topicMap;
	/** 纬度 */
	private int mLatitude = 0;
    /** 经度 */
	private int mLongitude = 0;
	/**城市名*/
	private String mCityName = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_liked_topic_layout);
		initView();
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// These two action strings must match the ones tested in MyReceiver.onReceive.
		filter.addAction("com.zaldario.app.action.READ_TOPIC");
		filter.addAction("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC");
		// From Android 13 (TIRAMISU) a receiver export flag is passed; RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(myReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myReceiver, filter);
		}
		// initLocation must run before getMyLikedTopic, because the request copies mCityName and
		// the coordinates.
		initLocation();
		getMyLikedTopic();
	}
	
	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText("我的团子");
		mViewBack.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.topic_like_gridview);
	}
	
	private void initLocation(){
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if(location != null){
			mCityName = location.getCity();
			// Coordinates are sent as integers in 1/10000 degree; e.g. latitude 39.91234 gives
			// 399123.4, which the cast truncates to 399123.
			mLatitude = (int)(location.getLatitude()*10000.0);
			mLongitude = (int)(location.getLongitude()*10000.0);
		}else{
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int)(userLocation.getLatitude()*10000.0);
			mLongitude = (int)(userLocation.getLongtitude()*10000.0);
		}
	}
	
	/** 获取喜欢的topic */
	private void getMyLikedTopic(){
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
    	CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
    	// Clearing the nested builder means only the fields set below are sent in this request.
    	getTopicListBuilder.clear();
    	getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_USER_LIKE);
    	getTopicListBuilder.setCityName(mCityName);
    	getTopicListBuilder.setLatitude(mLatitude);
    	getTopicListBuilder.setLongitude(mLongitude);
    	UserProfile userProfile = LocalData.getUserProfile();
    	List<CsProtocol.LastReadBlog> list = DBAccesser.getInstance(this).getLastReadBlogList(userProfile.getUserId());
    	// Last-read records are attached only when the database returns a non-empty list.
    	if(list != null && list.size() > 0){
    		getTopicListBuilder.addAllLastBlog(list);
    	}
    	sendMessage(reqBuilder);
	}
	
	/** 
	 * 获取喜欢的topic返回结果
	 */
    private void setLikedTopic(CsProtocol.CsMessage resp){
    	// Both a topic-list body and a SUCCEED result are needed; otherwise only a failure log is
    	// printed and no adapter is built.
    	if(resp.hasGetTopicListResp() && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED){
    		CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
    		List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
    		addDefaultTopic(list);
    		mAdapter = new MyLikedTopicAdapter(this, list);
    		mGridView.setAdapter(mAdapter);
    		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					LocalTopicDetail topicDetail = (LocalTopicDetail)mAdapter.getItem(position);
					// Ids -1 and -2 mark the fixed items added by addDefaultTopic: -1 opens topic
					// creation and -2 goes to the main discovery page.
					if(topicDetail.getTopicId() == -1){
						IntentUtil.gotoPostTopicActivity(MyLikedTopicActivity.this);
					}else if(topicDetail.getTopicId() == -2){
						gotoFindFragment();
					}else{
						// Only topics with unread posts are remembered, keyed by id, so the
						// READ_TOPIC broadcast can find this same object and zero its count.
						if(topicDetail.getNewBlogCount() > 0){
							if(topicMap == null){
								topicMap = new HashMap<Long, LocalTopicDetail>();
							}
							topicMap.put(topicDetail.getTopicId(), topicDetail);
						}
						IntentUtil.gotoTopicListActivity(MyLikedTopicActivity.this, topicDetail);
					}
				}
			});
    	}else{
    		printLoadFailLog(resp);
    	}
    }
	
    private void gotoFindFragment(){
    	Intent intent = new Intent(this,MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front, finishes the
		// activities above it, and passes the page position as a new intent.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 		intent.putExtra("position", MainActivity.MainPage.PAGE_MAIN_DISCOVERY.getValue());
 		startActivity(intent);
    }
    
    private void addDefaultTopic(List<LocalTopicDetail> list){
    	LocalTopicDetail topicDetail1 = new LocalTopicDetail();
    	topicDetail1.setTopicName("创建团子");
    	topicDetail1.setTopicId(-1);
    	LocalTopicDetail topicDetail2 = new LocalTopicDetail();
    	topicDetail2.setTopicName("发现团子");
    	topicDetail2.setTopicId(-2);
    	if(list == null){
    		list = new ArrayList<LocalTopicDetail>();
    	}
    	// The discover entry is added before the create entry, so the two land at the end of the
    	// list in that order.
    	list.add(topicDetail2);
    	list.add(topicDetail1);
    }
    
	/** 处理服务器返回结果 */
	@Override
	public void handleCsMessage(int what, int arg, CsProtocol.CsMessage resp) {
		// Only CLIENT_ERROR and GET_TOPIC_LIST_RESP are handled here; other commands are ignored.
		super.handleCsMessage(what, arg, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_TOPIC_LIST_RESP:
			setLikedTopic(resp);
			break;
		default:
			break;
		}
	}
	
	  private void doClientError(CsProtocol.CsMessage resp) {
	        if (!CommonUtil.isNetworkConnected(this)) {
	            printLoadFailLog(resp);
	            
	        } else {
	        	printLoadFailLog(resp);
	        }
	    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(myReceiver);
	}
	
	private void delTopicFromGrid(LocalTopicDetail topicDetail){
		List<LocalTopicDetail> list = mAdapter.getListData();
		LocalTopicDetail localDetail = null;
		// The broadcast's topic is matched by id rather than by identity, and only the first match
		// is removed.
		for(LocalTopicDetail localTopicDetail : list){
			if(localTopicDetail.getTopicId() == topicDetail.getTopicId()){
				localDetail = localTopicDetail;
				break;
			}
		}
		if(localDetail != null){
			list.remove(localDetail);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.zaldario.app.action.READ_TOPIC")){
				// A missing extra gives 0, which finds no entry unless a topic with id 0 was
				// stored.
				long topicId = intent.getLongExtra("topicId", 0);
				if(topicMap != null){
					LocalTopicDetail topicDetail = topicMap.get(topicId);
					if(topicDetail != null){
						topicDetail.setNewBlogCount(0);
						mAdapter.notifyDataSetChanged();
					}
				}
			}else if(action.equals("com.zaldario.app.action.CANCEL_FOLLOW_TOPIC")){
				Object topic = intent.getSerializableExtra("topicDetail");
				// mAdapter is null until the first successful response, so a cancel broadcast that
				// arrives before then is ignored.
				if(topic instanceof LocalTopicDetail && mAdapter != null){
					delTopicFromGrid((LocalTopicDetail)topic);
				}
			}
		}
		
	}

}
