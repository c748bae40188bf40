/*
 * Shows the users who liked one blog post and pages through older likes as the list is scrolled.
 * onCreate reads the post id from the intent and sends a detail request; handleCsMessage routes
 * each reply by command, so the first page fills a new adapter and later pages are appended to it.
 * A page whose last entry has user id 0 is treated as the final page: that entry is dropped and
 * the load-more footer is removed. scrollNext shows the loading state and asks for likes older
 * than the last item already shown. The footer views, adapter and scroll listener are shared by
 * all of these steps.
 */
package com.zaldario.app.activity;

import android.content.Intent;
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
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.custom.adapter.LikedAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.GetBlogDetailReq;
import com.zaldario.protocol.CsProtocol.GetBlogLikeListReq;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class LikedMoreActivity extends BaseActivity implements View.OnClickListener, OnScrollNext{
    private ListView mListView; // ListView组件
    private LikedAdapter mAdapter; // ListView的adapter
    /**
     * Created anew with each first page and later told by setBlogLikeMore whether more pages
     * remain.
     */
    private BlogScrollListener mScrollListener;

    /**
     * The footer is inflated once in initRootView and is added or removed as pages report whether
     * more likes exist.
     */
    private View mFootView;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;
    
    /**
     * -1 means no post id was passed in, and getBlogDetail then sends nothing.
     */
    private long blogId = -1L;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_fans_layout);
        
        Intent intent = getIntent();
        blogId = intent.getLongExtra("blogId", -1);
        
        initView();
        // Runs after initView because the reply handlers write to the list and footer views that
        // initView creates.
        getBlogDetail();
    }
    
    private void initView(){
        mListView = (ListView) findViewById(R.id.my_info_list);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitle.setText("已点赞");
        mViewBack = (View) findViewById(R.id.lay_back);
        mViewBack.setOnClickListener(this);
        
        initRootView();
    }

    /**
     * 初始化列表底部加载更多按钮
     */
    private void initRootView() {
        mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        // 初始时按钮不可点击
        mBtnLoadmore.setEnabled(false);
    }
    
    /**
     * 获取动态的赞列表详情
     */
    private void getBlogDetail() {
        if (blogId == -1L) {
            Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
        } else {
            CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_DETAIL_REQ);
            GetBlogDetailReq.Builder getBlogDetailBuilder = reqBuilder.getGetBlogDetailReqBuilder();
            getBlogDetailBuilder.clear();
            getBlogDetailBuilder.setBlogId(blogId);
            sendMessage(reqBuilder);
        }
    }
    
    /**
     * 设置赞列表
     * @param resp
     */
    private void setBlogLikeList(CsMessage resp) {
        if (!resp.hasGetBlogDetailResp()) {
            printLoadFailLog(resp);
        } else {
            // The first page of likes comes inside the post detail, not from the like-list reply.
            List<LocalBlogLike> list = ClassTransFormUtil.registerBlogLike(resp.getGetBlogDetailResp().getBlogDetail().getLikeList());
            if (list != null && list.size() > 0) {
                boolean hasMore = false;
                LocalBlogLike lastBlogLike = list.get(list.size() - 1);
                // The footer is removed before it may be added again, so a repeated detail reply
                // does not attach it twice.
                mListView.removeFooterView(mFootView);
                // Example: a page of 21 entries whose last has user id 0 shows 20 rows with no
                // footer. If the last user id is 42, all 21 rows show and the footer stays.
                if(lastBlogLike.getUserId() == 0) { // 处理没有更多赞分页
                    hasMore = false;
                    list.remove(lastBlogLike);
                }else{
                    hasMore = true;
                    mListView.addFooterView(mFootView);
                }
                
                // Each first page replaces the adapter, so earlier rows are discarded instead of
                // merged.
                mAdapter = new LikedAdapter(this, list);
                mScrollListener = new BlogScrollListener(mAdapter, false, hasMore);
                mScrollListener.setScrollListener(this);
                mScrollListener.setHasMore(hasMore);
                // Wraps the scroll listener so the image loader pauses during scroll and fling
                // while BlogScrollListener still receives the events.
                mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, mScrollListener));
                mListView.setAdapter(mAdapter);
            } else {
                mListView.setAdapter(null);
            }
        }
    }
    
    /**
     * 设置更多赞
     * @param resp
     */
    private void setBlogLikeMore(CsMessage resp) {
        // A reply missing the like-list body leaves the button text as a failure message. The
        // button is not re-enabled here.
        if (!resp.hasGetBlogLikeListResp()) {
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
        } else {
            List<LocalBlogLike> list = ClassTransFormUtil.registerBlogLike(resp.getGetBlogLikeListResp().getLikeList());
            if (list != null && list.size() > 0) {
                mBtnLoadmore.setText("加载更多");
                mBarLoadmore.setVisibility(View.GONE);
                // After a successful page the button stays disabled. Only doClientError enables it
                // again, when the device is offline.
                mBtnLoadmore.setEnabled(false);
                LocalBlogLike blogLike = list.get(list.size()-1);
                // The same user-id-0 end marker as in setBlogLikeList. Here the footer is removed
                // only when the end is reached.
                if(blogLike.getUserId() == 0){ // 处理没有更多赞分页
                    list.remove(blogLike);
                    mListView.removeFooterView(mFootView);
                    mScrollListener.setHasMore(false);
                }else{
                    mScrollListener.setHasMore(true);
                }
                
                // New rows are appended to the current adapter. notifyDataSetChanged is then
                // needed for the ListView to show them.
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
            } else {
                // An empty later page is reported as a load failure, not as the end of the list.
                printLoadFailLog(resp);
                mBtnLoadmore.setText("加载失败,请稍后再试");
                mBarLoadmore.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void handleCsMessage(int msgType, int msgArg, CsMessage resp) {
        // Dispatch uses the command in the message itself. msgType and msgArg are not read.
        Command cmd = resp.getCmd();
        switch (cmd){
        case CLIENT_ERROR:
            doClientError(resp);
            break;
        case GET_BLOG_DETAIL_RESP:
            setBlogLikeList(resp);
            break;
        case GET_BLOG_LIKE_LIST_RESP:
            setBlogLikeMore(resp);
            break;
        default:
            break;
        }
    }
    
    private void doClientError(CsMessage resp) {
        // The UI is updated only when the device is offline, and the reply's command decides
        // whether the footer button or a toast is used.
        if(!CommonUtil.isNetworkConnected(this)){ 
            if(resp.getCmd() == Command.GET_BLOG_LIKE_LIST_RESP){
                // 重置footView,使其可点击
                mBtnLoadmore.setEnabled(true);
                mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
                mBarLoadmore.setVisibility(View.GONE);
            }else if(resp.getCmd() == Command.GET_BLOG_DETAIL_RESP){
                Toast.makeText(this, "网络连接失败，请检查", Toast.LENGTH_SHORT).show();
            }
        }else{ // 无网络连接时不提示解析失败
            printLoadFailLog(resp);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id){
        case R.id.lay_back:
            finish();
            break;
            
        default:
            break;
        }
    }
    
    private void loadMoreData() {
        CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_BLOG_LIKE_LIST_REQ);
        GetBlogLikeListReq.Builder getBlogLikeListBuilder = reqBuilder.getGetBlogLikeListReqBuilder();
        getBlogLikeListBuilder.clear();
        // Needs at least one loaded item, since the last row's like time is the paging cursor.
        int lastIndex = mAdapter.getCount() - 1;
        LocalBlogLike blogLike = (LocalBlogLike) mAdapter.getItem(lastIndex);
        getBlogLikeListBuilder.setBlogId(blogId);
        // Asks for likes earlier than the oldest one shown. Example: if the last row's like time
        // is T, the next page holds likes before T.
        getBlogLikeListBuilder.setBeforeTime(blogLike.getLikeTime());
        sendMessage(reqBuilder);
    }

    @Override
    public void scrollNext() {
        // Shows the loading state before the request is sent. setBlogLikeMore or doClientError
        // later hides the progress bar.
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);
        loadMoreData();
    }
    
}
