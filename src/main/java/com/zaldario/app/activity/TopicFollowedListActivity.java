/*
 * Shows the users who follow one topic, loaded a page at a time from the server, and lets the
 * viewer follow or unfollow each of them. onCreate reads the topic id, builds the title bar and
 * list, and sends the first list request. Every reply arrives in handleCsMessage. The isLoadMore
 * flag decides whether a list reply replaces the adapter or is appended to it. Follow toggles from
 * the adapter go out as requests, and their replies update the shared UserRelationManager cache
 * before the list is redrawn.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalUserRelation;
import com.zaldario.app.custom.adapter.AttendAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.UserRelationManager;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.FollowUserReq;
import com.zaldario.protocol.CsProtocol.GetTopicUserListResp;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class TopicFollowedListActivity extends BaseActivity implements View.OnClickListener, AttendAdapter.AddOrCancleFollow, OnScrollNext {
    private View mFootView;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;
    private BlogScrollListener mScrollListener;
    private AttendAdapter mAdapter;
    /**
     * Set to true only by scrollNext and cleared at the start of setListViewMoreData. While true,
     * requests carry the last shown user id and list replies go to the append path.
     */
    private boolean isLoadMore = false;
    private ListView mListView;
    /**
     * Stays 0 when the intent has no "topicId" extra. getTopicFollowedList then sends nothing, so
     * the list stays empty.
     */
    private long topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_user_followed);
        Intent intent = getIntent();
        topicId = intent.getLongExtra("topicId", 0);
        initView();
        // Runs after initView so that mListView and the footer exist before any reply is handled.
        getTopicFollowedList();
    }

    private void initView() {
        this.mImgLeft = (ImageView) findViewById(R.id.image_back);
        this.mTitleBar = findViewById(R.id.my_blog_head);
        this.mTxtTitle = (TextView) findViewById(R.id.txt_title);
        this.mViewBack = findViewById(R.id.lay_back);
        this.mImgLeft.setImageResource(R.drawable.blos_back);
        mTxtTitle.setTextColor(getResources().getColor(R.color.user_nickname_color));
        mTitleBar.setBackgroundColor(getResources().getColor(R.color.title_bar_bg_color));
        mTxtTitle.setText("关注");
        mViewBack.setOnClickListener(this);
        initFootView();
        mListView = (ListView) findViewById(R.id.my_info_list);
    }

    private void initFootView() {
        // The footer is inflated once and reused. Each reply adds or removes this same view.
        mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        // The button starts disabled and is disabled again after each appended page. Further pages
        // are requested through scrollNext, and the button mostly shows status text.
        mBtnLoadmore.setEnabled(false);
    }

    /**
     * 获 取 话 题 下 的 用 户 列 表 请 求
     */
    private void getTopicFollowedList() {
        if (topicId != 0) {
            CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.GET_TOPIC_USER_LIST_REQ);
            CsProtocol.GetTopicUserListReq.Builder getTopicUserBuilder = reqBuilder.getGetTopicUserListReqBuilder();
            getTopicUserBuilder.clear();
            getTopicUserBuilder.setTopicId(topicId);
            if (isLoadMore) {
                // The paging cursor is the id of the last adapter item, e.g. shown ids 11, 7, 3
                // give lastUserId 3. The id-0 end marker is always removed before items reach the
                // adapter, so this is a real user.
                int index = mAdapter.getCount() - 1;
                LocalGeneral general = (LocalGeneral) mAdapter.getItem(index);
                getTopicUserBuilder.setLastUserId(general.getId());
            }
            this.sendMessage(reqBuilder);
        }
    }

    /**
     * 设置ListView列表数据
     *
     * @param resp
     */
    private void setListViewData(CsMessage resp) {
        // On a failed first load, the existing adapter and footer are left unchanged.
        if (!resp.hasGetTopicUserListResp() || resp.getCommonResp().getResult() != ErrorCode.SUCCEED) {
            printLoadFailLog(resp);
            return;
        }
        CsProtocol.GetTopicUserListResp getTopicUserListResp = resp.getGetTopicUserListResp();
        List<LocalGeneral> generals = ClassTransFormUtil.registerGeneralList(getTopicUserListResp.getUserList());
        //设置listView列表数据
        if (generals != null && generals.size() != 0) {
            //添加底部加载更多布局
            LocalGeneral lastGeneral = generals.get(generals.size() - 1);
            // The footer is removed before it may be added again, so repeated full loads never
            // attach it twice.
            mListView.removeFooterView(mFootView);
            boolean hasMore = false;
            // The server marks the last page with a trailing entry whose id is 0. For example, ids
            // [5, 9, 0] become [5, 9] with no footer and hasMore false, while [5, 9, 12] keeps the
            // footer and sets hasMore true.
            if (lastGeneral.getId() == 0) {
                generals.remove(lastGeneral);
            } else {
                hasMore = true;
                mListView.addFooterView(mFootView);
            }

            // A new adapter and scroll listener are built for every full load, replacing any
            // earlier ones.
            mAdapter = new AttendAdapter(this, generals, this);
            mScrollListener = new BlogScrollListener(mAdapter, false, hasMore);
            mScrollListener.setHasMore(hasMore);
            mScrollListener.setScrollListener(this);
            // The image loader's pause wrapper stops image loading while the list scrolls or
            // flings. It still forwards scroll events to mScrollListener, which calls scrollNext.
            mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, mScrollListener));
            mListView.setAdapter(mAdapter);
        } else {
            // A reply with no users clears the list.
            mListView.setAdapter(null);
        }
    }

    private void setListViewMoreData(CsMessage resp) {
        // The flag is cleared before any check, so even after a failure the next list reply takes
        // the full-refresh path.
        isLoadMore = false;
        if (!resp.hasGetTopicUserListResp()) {
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
            return;
        }
        GetTopicUserListResp getTopicUserListResp = resp.getGetTopicUserListResp();
        List<LocalGeneral> generals = ClassTransFormUtil.registerGeneralList(getTopicUserListResp.getUserList());
        //设置ListView列表数据
        if (generals == null || generals.size() <= 0) {
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
        } else {
            mBtnLoadmore.setText("加载更多");
            mBarLoadmore.setVisibility(View.GONE);
            mBtnLoadmore.setEnabled(false);
            LocalGeneral lastGeneral = generals.get(generals.size() - 1);
            // An id-0 end marker on an appended page hides the footer and tells the scroll
            // listener to stop asking.
            if (lastGeneral.getId() == 0) {
                mListView.removeFooterView(mFootView);
                generals.remove(lastGeneral);
                mScrollListener.setHasMore(false);
            } else {
                mScrollListener.setHasMore(true);
            }
            mAdapter.addNews(generals);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加Or取消关注
     *
     * @param localGeneral
     */
    private void addOrCancleAttention(LocalGeneral localGeneral) {
        CsMessage.Builder reqBuilder = newCsMessageBuilder(Command.FOLLOW_USER_REQ);
        FollowUserReq.Builder followUserBuilder = reqBuilder.getFollowUserReqBuilder();
        followUserBuilder.clear();
        followUserBuilder.setUserId(localGeneral.getId());
        // The relation comes from the shared UserRelationManager cache. An existing remark name is
        // sent along with the request.
        LocalUserRelation userRelation = UserRelationManager.getInstance().getRelationByUserId(localGeneral.getId());
        if (userRelation != null && !TextUtils.isEmpty(userRelation.getRemarkName())) {
            followUserBuilder.setRemarkName(userRelation.getRemarkName());
        }
        // This picks the opposite of the cached state. No relation, or a relation that is not
        // followed, sends follow=true. Only a followed relation sends false.
        boolean isFollow = false;
        if (userRelation == null) {
            isFollow = true;
        } else if (!userRelation.isFollow()) {
            isFollow = true;
        }

        followUserBuilder.setFollow(isFollow);
        sendMessage(reqBuilder);
    }

    /**
     * 处理关注/取消关注的结果
     *
     * @param resp
     */
    private void doFollowSuccess(CsMessage resp) {
        if (!resp.hasFollowUserResp()) {
            printLoadFailLog(resp);
            return;
        }
        // The server's currentFollow value decides the cached state, not the value that was
        // requested.
        boolean isFollow = resp.getFollowUserResp().getCurrentFollow();
        long userId = resp.getFollowUserResp().getUserId();
        LocalUserRelation userRalation = UserRelationManager.getInstance().getRelationByUserId(userId);
        // Following creates a relation marked not-a-fan if none exists. Otherwise it only sets the
        // follow flag on the existing one.
        if (isFollow) {
            if (userRalation == null) {
                userRalation = new LocalUserRelation();
                userRalation.setFan(false);
                userRalation.setFollow(true);
                userRalation.setUserId(userId);
                UserRelationManager.getInstance().addFollow(userRalation);
            } else {
                userRalation.setFollow(true);
            }
        } else {
            if (userRalation != null) {
                // When unfollowing, a user who is also a fan keeps the relation with follow off. A
                // user who is not a fan has the relation dropped entirely.
                if(userRalation.isFan()){
                    userRalation.setFollow(false);
                }else{
                    UserRelationManager.getInstance().removeRelation(userId);
                }
            }
        }
        // The adapter is redrawn so each row's follow button reflects the updated cache.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 处理服务器返回的消息
     */
    @Override
    public void handleCsMessage(int msgfrom, int msgtype, CsMessage resp) {
        // The base class handles the reply first, and then it is routed by its command.
        super.handleCsMessage(msgfrom, msgtype, resp);
        Command cmd = resp.getCmd();
        switch (cmd) {
            case CLIENT_ERROR:
                doClientError(resp);
                break;
            case GET_TOPIC_USER_LIST_RESP:
                // The same reply command serves both the first load and later pages. Only
                // isLoadMore tells them apart.
                if (isLoadMore) {
                    setListViewMoreData(resp);
                } else {
                    setListViewData(resp);
                }
                break;
            case FOLLOW_USER_RESP:
                doFollowSuccess(resp);
                break;
        }

    }

    /**
     * 处理客户端错误
     *
     * @param resp
     */
    private void doClientError(CsMessage resp) {
        // With no network, the user sees a toast. Any other client error is only logged.
        if (!CommonUtil.isNetworkConnected(this)) {
            Toast.makeText(this, "网络未连接,点击此处设置网络连接", Toast.LENGTH_SHORT).show();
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
        }
    }

    @Override
    public void onAddOrCancle(LocalGeneral localGeneral) {
        addOrCancleAttention(localGeneral);
    }

    @Override
    public void scrollNext() {
        isLoadMore = true;
        // The progress bar stays visible until setListViewMoreData hides it on success or failure.
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);

        getTopicFollowedList();
    }

}
