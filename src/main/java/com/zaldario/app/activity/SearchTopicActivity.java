/*
 * Runs a keyword search for topics and shows the results in a list that can load more pages.
 * Pressing Enter in the search field builds a search request and sends it. The response comes back
 * through handleCsMessage, which checks the shared isLoadMore flag to decide between two handlers.
 * One handler replaces the list and the other appends to it. Paging resends the saved keyword
 * along with the id of the last topic shown, and a trailing topic with id 0 in a response marks
 * the last page.
 */
package com.zaldario.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.custom.adapter.SearchTopicAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.SearchTopicReq;

import java.util.List;

public class SearchTopicActivity extends BaseActivity implements android.view.View.OnClickListener, OnScrollNext{
	private TextView mTxtCancel;
	private View mViewDel;
	private EditText mEdtContent;
	/**
	 * Keyword of the last search sent from the Enter key. scrollNext reuses it, so later pages
	 * keep the original keyword even if the field has been edited since.
	 */
	private String mStrKey="";
	private ListView mListView;
	private TextView mTxtSearchMore;
	private SearchTopicAdapter mAdapter;
	private BlogScrollListener mScrollListener;
	private View mFootView;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;
	/**
	 * False for a fresh search and true for a page request. handleCsMessage reads it to pick the
	 * handler, so it must be set before each request is sent.
	 */
	private boolean isLoadMore=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_topic_layout);
		initView();
	}
	private void initView(){
		mEdtContent=(EditText) findViewById(R.id.edt_search);
		mTxtCancel=(TextView) findViewById(R.id.txt_cancle);
		mTxtSearchMore=(TextView) findViewById(R.id.search_more_topic);
		mListView=(ListView) findViewById(R.id.search_result_list);
		mViewDel=findViewById(R.id.lay_del);
		mTxtSearchMore.setVisibility(View.VISIBLE);
		mTxtCancel.setOnClickListener(this);
		mViewDel.setOnClickListener(this);
		initRootView();
		mEdtContent.addTextChangedListener(new DefaultTextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					mViewDel.setVisibility(View.VISIBLE);
				}else {
					mViewDel.setVisibility(View.GONE);
				}
			}
			
		});
		mEdtContent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	boolean isReturn = false;
                // Acting only on ACTION_UP keeps one Enter press from firing the search twice. The
                // method returns true only for the Enter release, which consumes it; all other key
                // events return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    isReturn = true;
                    if (isValidKey()) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The search is sent only when the input method is active. Otherwise
                        // nothing happens and the field stays enabled.
                        if (imm.isActive()) {
                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                            //Query Server
                            mStrKey=mEdtContent.getText().toString().trim();
                            //Disable Widget
                            mEdtContent.setEnabled(false);
                            isLoadMore = false;
                            gotoSearch(mStrKey);
                        }
                    }
                }

                return isReturn;
            }

        });
	}

	private void initRootView(){

    	// The footer is inflated here once and reused. setListView attaches it only when more
    	// results may exist.
    	mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
    	mBarLoadmore=(ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
    	mBtnLoadmore=(Button) mFootView.findViewById(R.id.btn_loadmore);

    	mBtnLoadmore.setText("加载更多");
    	mBarLoadmore.setVisibility(View.GONE);
    	LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
    	mBtnLoadmore.setOnClickListener(
    			moreClickListener
        		);
    	mBtnLoadmore.setEnabled(false);

	}
    /**
     * Checks the key it is given. isValidKey below checks the live field text instead, and each
     * shows its own toast when the key is empty.
     */
    private boolean checkKeyValid(String key){
    	boolean isValid=true;
    	if (TextUtils.isEmpty(key)) {
			Toast.makeText(SearchTopicActivity.this, "关键字不能为空！", Toast.LENGTH_SHORT).show();
			isValid=false;
		}
    	return isValid;
    }
    private boolean isValidKey() {
        boolean isValid = true;
        String key = mEdtContent.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(SearchTopicActivity.this, "搜索关键字不能为空！", Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }
    private void gotoSearch(String key){
    	if (checkKeyValid(key)) {

			// On a fresh search, the list is hidden and the text view is shown until the response
			// arrives.
			if (!isLoadMore) {
				mTxtSearchMore.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
	    	CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.SEARCH_TOPIC_REQ);
	    	SearchTopicReq.Builder searchTopicBuilder = reqBuilder.getSearchTopicReqBuilder();
	    	// Resets the request so only the topic name and, when paging, the before-id are set.
	    	searchTopicBuilder.clear();
        	searchTopicBuilder.setTopicName(key);
        	if (isLoadMore) {
				// The paging cursor is the id of the last topic in the adapter. For example, with
				// 20 topics loaded the code reads index 19 and sends its id. This step needs
				// mAdapter to have been built by an earlier setListView.
				int index = mAdapter.getCount()-1;
				LocalTopicDetail topicDetail = (LocalTopicDetail) mAdapter.getItem(index);
				searchTopicBuilder.setBeforeTopicId(topicDetail.getTopicId());
			}
		    sendMessage(reqBuilder);
		}
    }
    private void setListView(CsMessage resp){
    	//enable SearchTextField
    	mEdtContent.setEnabled(true);
    	if (resp.hasSearchTopicResp() && resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {
            List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(resp.getSearchTopicResp().getTopicList());
    		if( (null == list)||(0 == list.size())){
    			mListView.setVisibility(View.GONE);
    			mTxtSearchMore.setText("很抱歉，没有找到相关的团子~！");
    		}else {
				LocalTopicDetail lastTopicDetail=list.get(list.size()-1);
				boolean hasMore=false;
				// Removing the footer first keeps repeated searches from stacking footers. The add
				// below then restores it only when needed.
				mListView.removeFooterView(mFootView);
				// a trailing item with topic id 0 marks the end of the results
				if (lastTopicDetail.getTopicId()==0) {
					list.remove(lastTopicDetail);
				}else {
					hasMore=true;
					mListView.addFooterView(mFootView);
				}

	        	// Checked again because removing the sentinel can leave the list empty, when the
	        	// response held only that sentinel.
	        	if(list != null && list.size() > 0){
	        		mListView.setVisibility(View.VISIBLE);
	        		mTxtSearchMore.setVisibility(View.GONE);
	        		// Each fresh search builds a new adapter and scroll listener, so earlier
	        		// results are discarded.
	        		mAdapter = new SearchTopicAdapter(this,list);
	        		mScrollListener = new BlogScrollListener(mAdapter, false, hasMore);
	    			mScrollListener.setHasMore(hasMore);
					mScrollListener.setScrollListener(this);
					mListView.setOnScrollListener(mScrollListener);
					// The adapter is set after addFooterView, because older Android releases
					// require footers to be added before setAdapter.
					mListView.setAdapter(mAdapter);
	        	}else{
	        		mListView.setVisibility(View.GONE);
	    			mTxtSearchMore.setText("很抱歉，没有找到相关的团子~！");
	        	}//end if
			}//end if
		}else{
			printLoadFailLog(resp);
		}//end if
    }
    /**
     * Appends one page to the existing adapter. An empty page, or a sentinel with id 0 in last
     * place, sets hasMore to false so no further pages are requested.
     */
    private void setListViewMoreData(CsMessage resp){
    	if (resp.hasSearchTopicResp() && resp.getCommonResp().getResult() == ErrorCode.SUCCEED) {
            List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(resp.getSearchTopicResp().getTopicList());

    		if( (null == list)||(0 == list.size())){
				mBtnLoadmore.setText("木有数据啦！");
				mScrollListener.setHasMore(false);
    			mBarLoadmore.setVisibility(View.GONE);
    		}else {
				mBtnLoadmore.setText("加载更多");
				mBarLoadmore.setVisibility(View.GONE);
				mBtnLoadmore.setEnabled(false);
				LocalTopicDetail lastTopicDetail=list.get(list.size()-1);
				if (lastTopicDetail.getTopicId()==0) {
					mBtnLoadmore.setText("木有数据啦！");
					list.remove(lastTopicDetail);
					mScrollListener.setHasMore(false);
				}else {
					mScrollListener.setHasMore(true);
				}
    			// addNews extends the current data, and notifyDataSetChanged makes the list redraw
    			// with the appended rows.
    			mAdapter.addNews(list);
    			mAdapter.notifyDataSetChanged();
			}
		}else{
			// On failure the footer button shows an error text and the progress bar is hidden.
			// hasMore keeps its previous value.
			printLoadFailLog(resp);
			mBtnLoadmore.setText("加载失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		}//end if
    }

	@Override
	public void handleCsMessage(int order, int errCode, CsMessage resp) {
		// The base class handles the message first. Only search responses and client errors are
		// handled here.
		super.handleCsMessage(order, errCode, resp);
		Command cmd = resp.getCmd();
        switch(cmd) {
            case CLIENT_ERROR:
            	doClientError(resp);
                break;
            case SEARCH_TOPIC_RESP:
            	// The flag set by the request that was sent decides whether the response replaces
            	// the list or extends it.
            	if (isLoadMore) {
            		setListViewMoreData(resp);
				}else {
					setListView(resp);
				}
            	break;
            default:
            	break;
        }//end switch
	}

	private void doClientError(CsMessage resp){
    	// Connectivity is checked, but both branches log the failed response the same way.
    	boolean isValidNetwork = CommonUtil.isNetworkConnected(this);
        if (!isValidNetwork) {
        	printLoadFailLog(resp);
        }else{
        	printLoadFailLog(resp);
        }
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_del:
			// Clearing the text fires the text watcher, which hides this delete button again.
			mEdtContent.setText("");
			break;
		case R.id.txt_cancle:
			finish();
			break;
		default:
			break;
		}
	}
	@Override
	public void scrollNext() {
		// The flag is set before gotoSearch so the request carries the before-id and the response
		// is routed to setListViewMoreData.
		isLoadMore = true;
		mBtnLoadmore.setText("正在加载中. . .");
		mBarLoadmore.setVisibility(View.VISIBLE);
		gotoSearch(mStrKey);
	}

}
