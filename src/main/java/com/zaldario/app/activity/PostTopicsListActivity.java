/*
 * Shows the list of topics that one user owns, for the user id passed in the launching intent.
 * onCreate reads that id, sets the title according to whether it is the signed-in user's own id,
 * and sends a GET_TOPIC_LIST_REQ of type TOPIC_LIST_USER_OWN. The reply comes back through
 * handleCsMessage, which hands GET_TOPIC_LIST_RESP to setListViewData to convert the topics and
 * bind them through FindAdapter. A CLIENT_ERROR reply is logged, and the back view closes the
 * screen.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.FindAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 *
 *find post topics activity
 */
public class PostTopicsListActivity extends BaseActivity implements View.OnClickListener,OnScrollNext{

	private ListView mListView;
	private FindAdapter mTopicAdapter;
	//userId whose topics are listed
	private long mUserId=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_fans_layout);
		// The extra falls back to -1 when it is missing, and getTopicListByUserId treats -1 as a
		// bad parameter.
		mUserId=getIntent().getLongExtra("userId", -1);
		// mUserId must be read before initView, because the title choice compares it with the
		// profile's user id.
		initView();
		getTopicListByUserId();
	}

	private void initView() {
		mListView=(ListView)findViewById(R.id.my_info_list);
		mTxtTitle=(TextView)findViewById(R.id.txt_title);
		UserProfile userProfile = LocalData.getUserProfile();
		// For example, if the profile id is 42 and the intent carried 42, the title becomes
		// mine_topics; any other id gives other_topics.
		if(mUserId==userProfile.getUserId()){
			mTxtTitle.setText(R.string.mine_topics);
		}else{
			mTxtTitle.setText(R.string.other_topics);
		}
		mViewBack=findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
	}

	/**
	 * 
	 *@Title: getTopicListByUserId
	 *@Description: 获得用户指定userId的topic列表
	 *@Param
	 *@return void
	 */
	private void getTopicListByUserId() {
		if(mUserId==-1){
			// The request is not sent; only a short toast is shown.
			Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
			return;
		}
		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
		CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
		// Resets any fields already set on the nested request builder before the type and user id
		// are set.
		getTopicListBuilder.clear();
		getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_USER_OWN);
		getTopicListBuilder.setUserId(mUserId);
		sendMessage(reqBuilder);
	}


	/**
	 *
	 *@Title: setListViewData
	 *@Description: 给listView设置数据
	 *@Param @param resp
	 *@return void
	 */
	private void setListViewData(CsProtocol.CsMessage resp) {
		// Data is bound only when the response body is present and the common result is SUCCEED;
		// every other reply is only logged.
		if(resp.hasGetTopicListResp()&&resp.getCommonResp().getResult()==CsProtocol.ErrorCode.SUCCEED){
			CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
			List<LocalTopicDetail> list=ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());
			if(null==list||list.size()==0){
				// A null or empty list removes the adapter, so no old rows stay visible.
				mListView.setAdapter(null);
			}else{
				mTopicAdapter =new FindAdapter(this, list);
				// The two true flags make the image loader pause while the list scrolls and while
				// it flings.
				mListView.setOnScrollListener(new PauseOnScrollListener
						(BlosImageLoader.getImageLoader(),
								true, true, null));
				mListView.setAdapter(mTopicAdapter);
			}

		}else{
			printLoadFailLog(resp);
		}
	}


	@Override
	public void handleCsMessage(int arg0, int arg1, CsProtocol.CsMessage resp) {
		// The base handling runs first, before this class switches on the command.
		super.handleCsMessage(arg0, arg1, resp);
		CsProtocol.Command cmd = resp.getCmd();
		switch (cmd) {
		case CLIENT_ERROR:
			doClientError(resp);
			break;
		case GET_TOPIC_LIST_RESP:
			setListViewData(resp);
			break;
		default:
			break;
		}
	}

	private void doClientError(CsProtocol.CsMessage resp) {
		if(!CommonUtil.isNetworkConnected(this)){
			printLoadFailLog(resp);
		}else{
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
	public void scrollNext() {
	}
}
