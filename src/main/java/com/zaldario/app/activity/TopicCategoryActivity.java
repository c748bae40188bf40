/*
 * Shows the topics of one category in a paged list and lets the user follow or unfollow each
 * topic. onCreate reads the category from the intent and sends the first GET_TOPIC_LIST_REQ.
 * Replies come back through handleCsMessage. isLoadMore decides whether a reply replaces the list
 * or is appended to it, and mUpdateTime holds the paging cursor between requests. Following sends
 * LIKE_TOPIC_REQ; its reply updates the matching row, broadcasts the change and updates the local
 * database cache.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.adapter.TopicNewAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol;

import java.util.List;

/**
 * 话题分类页面
 */
public class TopicCategoryActivity extends BaseActivity implements View.OnClickListener,
        PullRefreshListView.OnRefreshLoadingMoreListener, TopicNewAdapter.OnFollowTopicListener {
    private PullRefreshListView mListView;
    private TopicNewAdapter mAdapter;
    /**
     * Set to true only by onLoadMore, and cleared once a load-more reply has been handled.
     * setTopicData reads it to tell a first-page reply from an appended page.
     */
    private boolean isLoadMore; // 是否是加载更多
    /**
     * Cursor taken from the updateTime of the latest successful reply. It is sent as beforeTime on
     * the next load-more request.
     */
    private long mUpdateTime; // 时间戳
    private String typeName;
    private long categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_category_layout);

        typeName = getIntent().getStringExtra("typeName");
        categoryId = getIntent().getLongExtra("categoryId", 0);
        // A missing extra falls back to 0, so the activity closes before any view is bound or any
        // request is sent. The return stops initView and getTopicData from running on a finishing
        // activity.
        if (categoryId <= 0) {
            Toast.makeText(this, "参数错误！", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initView();
        getTopicData();
    }

    /**
     * 初始化
     */
    private void initView() {
        mListView = (PullRefreshListView) findViewById(R.id.topic_type_list);
        // Only load-more paging is used here, so onRefresh has no work to do.
        mListView.setPullRefresh(false);
        mListView.setOnRefreshListener(this);

        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTitle.setText(typeName);

        mViewBack = findViewById(R.id.lay_back);
        mViewBack.setOnClickListener(this);
    }

    /**
     * 获取分类数据
     */
    private void getTopicData() {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_TOPIC_LIST_REQ);
        CsProtocol.GetTopicListReq.Builder getTopicListBuilder = reqBuilder.getGetTopicListReqBuilder();
        getTopicListBuilder.clear();
        getTopicListBuilder.setType(CsProtocol.TopicListType.TOPIC_LIST_CATEGROY);
        getTopicListBuilder.setCategroyId((int) categoryId);

        // The first request sends no beforeTime, so the server returns the first page. Later pages
        // ask for topics older than the stored cursor.
        if (isLoadMore) {
            getTopicListBuilder.setBeforeTime(mUpdateTime);
        }

        sendMessage(reqBuilder);
    }

    /**
     * 设置话题数据
     */
    private void setTopicList(CsProtocol.CsMessage resp) {
        CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
        mUpdateTime = getTopicListResp.getUpdateTime();
        List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());

        // An empty first page clears the list and leaves mAdapter unset.
        if (list == null || list.size() == 0) {
            mListView.setAdapter(null);
            return;
        }

        // Removes any existing footer so it is never added twice. It is added back below only when
        // more pages may follow.
        mListView.removeLoadMoreView();
        LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
        // A trailing entry with topic id 0 works as an end-of-list marker. Example: 20 entries
        // whose last id is 0 give 19 rows and no footer.
        if (lastTopicDetail.getTopicId() == 0) {
            mListView.setHasMore(false);
            list.remove(lastTopicDetail);
        } else {
            mListView.setHasMore(true);
            mListView.addLoadMoreView();
        }

        mAdapter = new TopicNewAdapter(this, list, TopicCategoryActivity.this);
        mListView.setAdapter(mAdapter);

    }

    /**
     * 设置更多话题数据
     */
    private void setTopicMoreData(CsProtocol.CsMessage resp) {
        isLoadMore = false;
        CsProtocol.GetTopicListResp getTopicListResp = resp.getGetTopicListResp();
        mUpdateTime = getTopicListResp.getUpdateTime();
        List<LocalTopicDetail> list = ClassTransFormUtil.registerTopicDetailList(getTopicListResp.getTopicList());

        // Same end-marker rule as setTopicList. onLoadMoreComplete gets 0 when paging is done and
        // 1 when more pages remain. An empty page also stops paging.
        if (list != null && list.size() > 0) {
            LocalTopicDetail lastTopicDetail = list.get(list.size() - 1);
            if (lastTopicDetail.getTopicId() == 0) {
                list.remove(lastTopicDetail);
                mListView.setHasMore(false);
                mListView.onLoadMoreComplete(0);
            } else {
                mListView.setHasMore(true);
                mListView.onLoadMoreComplete(1);
            }
            mAdapter.addNews(list);
            mAdapter.notifyDataSetChanged();
        } else {
            mListView.setHasMore(false);
            mListView.onLoadMoreComplete(0);
        }
    }

    /**
     * 设置话题数据
     */
    private void setTopicData(CsProtocol.CsMessage resp) {
        // Both the response body and a SUCCEED result code are required. Anything else counts as a
        // failure.
        if (resp.hasGetTopicListResp()
                && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
            // 加载更多
            if (isLoadMore) {
                setTopicMoreData(resp);
            } else { // 首次加载
                setTopicList(resp);
            }
        } else {
            printLoadFailLog(resp);
            // On a failed page, passing -1 ends the loading state and isLoadMore is reset, so the
            // next reply is not taken for an append.
            if (isLoadMore) {
                mListView.onLoadMoreComplete(-1);
                isLoadMore = false;
            }
        }
    }


    @Override
    public void handleCsMessage(int what, int seq, CsProtocol.CsMessage resp) {
        // The base class handles the message first. The switch then sends each reply type to its
        // handler.
        super.handleCsMessage(what, seq, resp);
        CsProtocol.Command cmd = resp.getCmd();

        switch (cmd) {
            case CLIENT_ERROR:
                doClientError(resp);
                break;
            case GET_TOPIC_LIST_RESP:
                this.setTopicData(resp);
                break;
            case LIKE_TOPIC_RESP:
                doFollowSuccess(resp);
                break;
            default:
                break;
        }

    }

    /**
     * 处理客户端错误
     */
    private void doClientError(CsProtocol.CsMessage resp) {
        if (!CommonUtil.isNetworkConnected(this)) {
            printLoadFailLog(resp);
        } else {
            printLoadFailLog(resp);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.lay_back:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onFollow(LocalTopicDetail topicDetail) {
        // Following needs a profile picture. Without one, a prompt is shown and no request is
        // sent.
        if (!CommonUtil.checkUserHeadPic()) {
            showSetImgDialog();
            return;
        }
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.LIKE_TOPIC_REQ);
        // Sends the opposite of the current state. A topic already in the like list is sent with
        // like=false, which unfollows it.
        reqBuilder.getLikeTopicReqBuilder().clear().setTopicId(topicDetail.getTopicId())
                .setLike(!topicDetail.isInLikeList());
        sendMessage(reqBuilder);
    }

    /**
     * 关注或取消关注的结果：更新该行，通知其他页面并缓存
     */
    private void doFollowSuccess(CsProtocol.CsMessage resp) {
        if (!resp.hasLikeTopicResp()) {
            printLoadFailLog(resp);
            return;
        }
        // The reply's currentLike is used rather than the value that was requested, so the row
        // matches the server.
        boolean isLike = resp.getLikeTopicResp().getCurrentLike();
        long userId = LocalData.getUserProfile().getUserId();
        // Every row with the reply's topic id is updated. Each match is broadcast with the updated
        // topic and either cached as liked for the current user or deleted from that user's cache.
        for (LocalTopicDetail topic : mAdapter.getListData()) {
            if (topic.getTopicId() == resp.getLikeTopicResp().getTopicId()) {
                topic.setInLikeList(isLike);
                Intent intent = new Intent(isLike ? ZaldarioConstants.ACTION_FOLLOWED_TOPIC
                        : ZaldarioConstants.ACTION_CANCEL_FOLLOW_TOPIC);
                intent.putExtra("topicDetail", topic);
                sendBroadcast(intent);
                if (isLike) {
                    DBAccesser.getInstance(this).cacheLikedTopic(topic.getTopicId(), 0L, userId);
                } else {
                    DBAccesser.getInstance(this).deleteTopic(topic.getTopicId(), userId);
                }
            }
        }
        // Redraws once after the loop so the changed follow state appears.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 没有头像时提示设置头像
     */
    private void showSetImgDialog() {
        final Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
        View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
        lay.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent setIntent = new Intent(TopicCategoryActivity.this, SettingInfoActivity.class);
                setIntent.putExtra("set_from", 3010);
                startActivity(setIntent);
                dialog.cancel();
            }
        });
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80 percent of the screen width, for example 864 pixels on a screen 1080
        // pixels wide.
        params.width = (int) (CommonUtil.getScreenWH(this)[0] * 0.8);
        dialog.setContentView(lay, params);
        dialog.show();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // The flag must be set before the request so the reply is appended rather than replacing
        // the list.
        isLoadMore = true;
        getTopicData();
    }
}
