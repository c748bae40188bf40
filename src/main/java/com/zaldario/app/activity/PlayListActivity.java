/*
 * Shows a paged list of plays sponsored by one user, whose id arrives as the "userId" intent
 * extra. onCreate builds the views and sends the first GET_PLAY_LIST_REQ, and the reply comes back
 * through handleCsMessage. The isLoadMore flag decides both what the next request carries and
 * which handler receives the reply: setPlayList builds a fresh adapter, while setPlayListMore
 * appends to it. A later page is requested when the scroll listener calls scrollNext, which sets
 * isLoadMore and asks for items older than the last one shown.
 */
package com.zaldario.app.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.custom.adapter.PlayListAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.CsMessage.Builder;
import com.zaldario.protocol.CsProtocol.GetPlayListReq;
import com.zaldario.protocol.CsProtocol.PlayDetail;
import com.zaldario.protocol.CsProtocol.PlayType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class PlayListActivity extends BaseActivity implements OnScrollNext, View.OnClickListener {
    
    /**
     * Once scrollNext sets this to true, nothing here sets it back, so every later reply goes to
     * setPlayListMore.
     */
    private boolean           isLoadMore          = false;
    
    private View              mFootView;
    private ProgressBar       mBarLoadmore;
    private Button            mBtnLoadmore;
    private ListView          mListView;
    private BlogScrollListener mScrollListener;
    private PlayListAdapter   mPlayAdapter;
    
    /**
     * -1 is the intent default and means no user was passed; getPlayList then shows a toast
     * instead of sending anything.
     */
    private long              mUserId             = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_fans_layout);
        mUserId = getIntent().getLongExtra("userId", -1);
        initView();
        getPlayList();
    }
    
    /**
     * mTxtTitle and mViewBack are assigned here but are not declared in this class. The title
     * compares mUserId with the locally stored profile, so viewing your own id shows mine_plays
     * and any other id shows other_plays.
     */
    private void initView() {
        isLoadMore = false;
        mListView = (ListView) findViewById(R.id.my_info_list);
        mListView.setDividerHeight(0);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        UserProfile userProfile = LocalData.getUserProfile();
        if (mUserId == userProfile.getUserId()) {
            mTxtTitle.setText(R.string.mine_plays);
        } else {
            mTxtTitle.setText(R.string.other_plays);
        }
        mViewBack = findViewById(R.id.lay_back);
        mViewBack.setOnClickListener(this);
        initFootView();
    }
    
    /**
     * The footer is inflated once and is only attached to the list by setPlayList, when more pages
     * may exist. Its button starts disabled, and the LoadMoreClickListener is handed the bar and
     * button so it can toggle them.
     */
    private void initFootView() {
        mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        mBtnLoadmore.setEnabled(false);
    }
    
    /**
     * For a follow-up page, the request's beforeTime is the createTime of the adapter's last item,
     * so the adapter must already exist and hold at least one item. For example, if the last of 20
     * items was created at time T, the next request asks for plays before T.
     */
    private void getPlayList() {
        
        if (mUserId == -1) {
            Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
        } else {
            Builder reqBuilder = newCsMessageBuilder(Command.GET_PLAY_LIST_REQ);
            GetPlayListReq.Builder getPlayListBuilder = reqBuilder.getGetPlayListReqBuilder();
            // Resets the sub-builder so that only the fields set below are sent, and a first-page
            // request carries no beforeTime.
            getPlayListBuilder.clear();
            
            if (isLoadMore) {
                int size = mPlayAdapter.getCount();
                PlayDetail playDetail = (PlayDetail) mPlayAdapter.getItem(size - 1);
                getPlayListBuilder.setBeforeTime(playDetail.getCreateTime());
            }
            
            getPlayListBuilder.setUserId(mUserId);
            getPlayListBuilder.setPlayType(PlayType.PLAY_TYPE_USER_SPONSOR);
            
            sendMessage(reqBuilder);
        }
    }
    
    /**
     * Each call replaces the adapter, so whatever was shown before is discarded.
     */
    private void setPlayList(CsMessage resp) {
        if (!resp.hasGetPlayListResp()) {
            printLoadFailLog(resp);
        } else {
            List<PlayDetail> list = resp.getGetPlayListResp().getPlayList();
            mPlayAdapter = new PlayListAdapter(this, list);
            
            if (list != null && list.size() != 0) {
                
                PlayDetail playDetail = list.get(list.size() - 1);
                
                // Removing the footer first keeps it from being added twice when this runs again.
                // After that it is re-added only if the last item's play id is nonzero.
                mListView.removeFooterView(mFootView);
                // a last play id of 0 means there is nothing more to load
                boolean hasRoot = true;
                if (playDetail.getPlayId() == 0) {
                    hasRoot = false;
                } else {
                    hasRoot = true;
                    mListView.addFooterView(mFootView);
                }
                
                // The same hasRoot flag goes to both the constructor and setHasMore. The activity
                // registers itself as the OnScrollNext callback, which is how scrollNext gets
                // triggered.
                mScrollListener = new BlogScrollListener(mPlayAdapter, false, hasRoot);
                mScrollListener.setScrollListener(this);
                mScrollListener.setHasMore(hasRoot);
                
                // The Universal Image Loader wrapper pauses image loading while the list scrolls
                // and flings, and passes scroll events on to mScrollListener.
                mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true,
                                                                        true, mScrollListener));
                
                mListView.setAdapter(mPlayAdapter);
            } else {
                // An empty or null list clears the ListView instead of keeping stale rows.
                mListView.setAdapter(null);
            }
        }
    }
    
    /**
     * Runs for every reply once isLoadMore is true. A reply with no GetPlayListResp, or with an
     * empty list, shows the failure text on the button and hides the progress bar.
     */
    private void setPlayListMore(CsMessage resp) {
        if (!resp.hasGetPlayListResp()) {
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
        } else {
            List<PlayDetail> list = resp.getGetPlayListResp().getPlayList();
            // 数据刷新完毕，隐藏进度条
            if (list != null && list.size() > 0) {
                mBtnLoadmore.setText("加载更多");
                mBarLoadmore.setVisibility(View.GONE);
                mBtnLoadmore.setEnabled(false);
                PlayDetail lastPlayDetail = list.get(list.size() - 1);
                // A last item with play id 0 marks the final page, so the footer is removed and
                // scrolling stops asking for more.
                if (lastPlayDetail.getPlayId() == 0) {
                    mListView.removeFooterView(mFootView);
                    mScrollListener.setHasMore(false);
                } else {
                    mScrollListener.setHasMore(true);
                }
                
                // New items are appended to the existing adapter instead of replacing it, and
                // notifyDataSetChanged redraws the list.
                mPlayAdapter.addNews(list);
                mPlayAdapter.notifyDataSetChanged();
                
            } else {
                printLoadFailLog(resp);
                mBtnLoadmore.setText("加载失败,请稍后再试");
                mBarLoadmore.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The base handler runs first. A GET_PLAY_LIST_RESP is then routed by isLoadMore, and any
     * other command besides CLIENT_ERROR is ignored.
     */
    @Override
    public void handleCsMessage(int arg1, int arg2, CsMessage resp) {
        super.handleCsMessage(arg1, arg2, resp);
        
        Command cmd = resp.getCmd();
        switch (cmd) {
        case CLIENT_ERROR:
            doClientError(resp);
            break;
        case GET_PLAY_LIST_RESP:
            if (isLoadMore) {
                setPlayListMore(resp);
            } else {
                setPlayList(resp);
            }
            break;
        default:
            break;
        }
    }
    
    private void doClientError(CsMessage csMsg) {
        if (!CommonUtil.isNetworkConnected(this)) {
            printLoadFailLog(csMsg);
        } else {
            printLoadFailLog(csMsg);
        }
    }
    
    /**
     * Shows the loading text and progress bar before sending the request, and setPlayListMore
     * reverses both when the reply arrives.
     */
    @Override
    public void scrollNext() {
        isLoadMore = true;
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);
        getPlayList();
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
}
