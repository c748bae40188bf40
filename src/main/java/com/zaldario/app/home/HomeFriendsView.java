/*
 * Shows the friends' blog feed on the home screen in a pull-to-refresh list backed by a
 * TopicDetailAdapter. On creation it registers a receiver for newly posted blogs, shows the
 * response cached in home_friend.txt, then requests the follow list from the server. Each
 * GET_BLOG_LIST2_RESP reaching handleCsMessage is routed by setData to a full load, a refresh or a
 * page append, according to the isPullRefresh and isLoadMore flags set when the request was sent.
 * mUpdateTime from the latest response is the cursor for the next page. Like taps send a like
 * request and keep the tapped item in map so the LIKE_BLOG_RESP can update that same item.
 */
package com.zaldario.app.home;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.custom.adapter.TopicDetailAdapter;
import com.zaldario.app.custom.view.PullRefreshListView;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页-好友view
 *
 */
public class HomeFriendsView extends HomeBaseView implements PullRefreshListView.OnRefreshLoadingMoreListener,
        TopicDetailAdapter.OnLikeCallback {
    /**
     * 显示好友动态列表
     */
    private PullRefreshListView mFriendListView;
    /**
     * 显示好友动态列表的 adapter
     */
    private TopicDetailAdapter mAdapter;
    /**
     * 数据更新时间
     */
    private long mUpdateTime;
    /**
     * Registered in onCreate and unregistered in onDestory; the two calls must stay paired on the
     * same activity.
     */
    private FriendChangeReceiver mReceiver;
    private View mViewNoData;
    /**
     * Blog id to the item whose like request was sent; it is created lazily on the first like tap,
     * so it stays null until then.
     */
    private Map<Long, LocalBlogDetail> map;
    /**
     * Responses carry no marker of which request they answer, so these two flags, set before
     * sending, decide how setData applies the next list response.
     */
    private boolean isPullRefresh = false;
    private boolean isLoadMore = false;

    public HomeFriendsView(BaseFragment fragment, int layoutId) {
        super(fragment, layoutId);
    }

    /**
     * initView must run first because both loadLocalData and the response handlers use
     * mFriendListView and mViewNoData.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initView();
        mReceiver = new FriendChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zaldario.app.action.POST_BLOG_SUCCESS");
        // On TIRAMISU and later the receiver is registered as not exported, so only broadcasts
        // from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mFragment.getBaseFragmentActivity().registerReceiver(mReceiver, filter);
        }
        // The cached feed is shown at once; the network response then replaces it through the same
        // setListViewData path, since neither flag is set yet.
        loadLocalData();
        getFriendsData();
    }

    /**
     * 初始化
     */
    private void initView() {
        mFriendListView = (PullRefreshListView) mView.findViewById(R.id.content_list);
        // Pull-to-refresh stays off until setListViewData has shown some data; onRefresh also
        // checks isLoadSucess.
        mFriendListView.setPullRefresh(false);
        mFriendListView.setOnRefreshListener(this);
        mViewNoData = mView.findViewById(R.id.lay_none_blog);
    }

    private void loadLocalData() {
        // With no cached file the list gets no adapter and stays empty until the network response
        // arrives.
        CsProtocol.CsMessage resp = mFragment.getBaseFragmentActivity().parseLocalData("home_friend.txt");
        if (resp == null) {
            mFriendListView.setAdapter(null);
        } else {
            setListViewData(resp, -1);
        }
    }

    /**
     * The same request serves the first load, refresh and load-more; only the load-more case adds
     * a cursor.
     */
    private void getFriendsData() {

        CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(CsProtocol.Command.GET_BLOG_LIST2_REQ);
        CsProtocol.GetBlogList2Req.Builder getBlogList2Builder = reqBuilder.getGetBlogList2ReqBuilder();
        getBlogList2Builder.clear();
        getBlogList2Builder.setType(CsProtocol.BlogListType.BLOG_LIST_FOLLOW);
        getBlogList2Builder.setNeedLikeList(true);
        getBlogList2Builder.setNeedReplyList(true);

        // mUpdateTime comes from the previous response, so a page request asks for blogs before
        // the time the server last reported.
        if (isLoadMore) {
            getBlogList2Builder.setBeforeTime(mUpdateTime);
        }
        mFragment.sendMessage(reqBuilder);
    }

    /**
     * fromNet is -1 when replaying the cache, so the cache is not rewritten with itself; any other
     * value saves the response.
     */
    private void setListViewData(CsProtocol.CsMessage resp, int fromNet) {
        isLoadSucess = true;
        mFriendListView.setPullRefresh(true);
        CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
        // Stored even when the list is empty, so the next load-more starts from the time the
        // server just returned.
        mUpdateTime = getBlogList2Resp.getUpdateTime();
        List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());
        // An empty result still clears any items already shown and shows the no-data view, so
        // stale cached items do not stay visible.
        if (list == null || list.size() == 0) {
            if (mAdapter == null) {
                mAdapter = new TopicDetailAdapter(mFragment.getBaseFragmentActivity(), list, this, true);
                mFriendListView.setAdapter(mAdapter);
                mViewNoData.setVisibility(View.VISIBLE);
            } else {
                mAdapter.getListData().clear();
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
                mViewNoData.setVisibility(View.VISIBLE);
            }
            return;
        }
        /*清除加载更多控件*/
        mFriendListView.removeLoadMoreView();
        // The server marks the end of the feed with a final entry whose blog id is 0; for example
        // three entries ending in id 0 show two blogs with no load-more footer.
        LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
        /* 最后一条 ID 为 0 表示没有更多数据 */
        if (lastBlogDetail.getBlogId() == 0) {
            /*无更多数据*/
            mFriendListView.setHasMore(false);
            // The sentinel is dropped before display, which can leave the list empty and bring
            // back the no-data view below.
            list.remove(lastBlogDetail);
        } else {
            /*有更多数据*/
            mFriendListView.setHasMore(true);
            /*添加下拉加载更多view*/
            mFriendListView.addLoadMoreView();
        }

        if (list.isEmpty()) {
            mViewNoData.setVisibility(View.VISIBLE);
        } else {
            mViewNoData.setVisibility(View.GONE);
            if (mAdapter == null) {
                mAdapter = new TopicDetailAdapter(mFragment.getBaseFragmentActivity(), list, this, true);
                mFriendListView.setAdapter(mAdapter);
            } else {
                mAdapter.getListData().clear();
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
            }
            // Only network results reach the cache, and only when at least one real blog remains.
            if (fromNet != -1) {
                mFragment.getBaseFragmentActivity().saveData(resp, "home_friend.txt");
            }
        }
    }

    /**
     * Same flow as setListViewData for a pull refresh, except it first ends the refresh animation
     * and always saves a non-empty result to the cache.
     */
    private void setListViewRefreshData(CsProtocol.CsMessage resp) {
        isPullRefresh = false;
        mFriendListView.onRefreshComplete();
        CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
        mUpdateTime = getBlogList2Resp.getUpdateTime();
        List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());
        if (list == null || list.size() == 0) {
            if (mAdapter == null) {
                mAdapter = new TopicDetailAdapter(mFragment.getBaseFragmentActivity(), list, this, true);
                mFriendListView.setAdapter(mAdapter);
                mViewNoData.setVisibility(View.VISIBLE);
            } else {
                mAdapter.getListData().clear();
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
                mViewNoData.setVisibility(View.VISIBLE);
            }
            return;
        }
        /*清除加载更多控件*/
        mFriendListView.removeLoadMoreView();
        LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
        /* 最后一条 ID 为 0 表示没有更多数据 */
        if (lastBlogDetail.getBlogId() == 0) {
            /*无更多数据*/
            mFriendListView.setHasMore(false);
            list.remove(lastBlogDetail);
        } else {
            /*有更多数据*/
            mFriendListView.setHasMore(true);
            /*添加下拉加载更多view*/
            mFriendListView.addLoadMoreView();
        }

        if (list.isEmpty()) {
            mViewNoData.setVisibility(View.VISIBLE);
        } else {
            mViewNoData.setVisibility(View.GONE);
            if (mAdapter == null) {
                mAdapter = new TopicDetailAdapter(mFragment.getBaseFragmentActivity(), list, this, true);
                mFriendListView.setAdapter(mAdapter);
            } else {
                mAdapter.getListData().clear();
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
            }
            mFragment.getBaseFragmentActivity().saveData(resp, "home_friend.txt");
        }
    }

    /**
     * Appends a page instead of replacing the list; onLoadMoreComplete gets 0 when the feed has
     * ended, 1 when more remain, and -1 is used elsewhere on failure.
     */
    private void setListViewMoreData(CsProtocol.CsMessage resp) {
        isLoadMore = false;
        mFriendListView.setLoadingMore(false);
        CsProtocol.GetBlogList2Resp getBlogList2Resp = resp.getGetBlogList2Resp();
        mUpdateTime = getBlogList2Resp.getUpdateTime();
        List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(getBlogList2Resp.getBlogList());
        // Here the sentinel only turns off further loading; the real blogs before it are still
        // appended.
        if (list != null && list.size() > 0) {
            LocalBlogDetail lastBlogDetail = list.get(list.size() - 1);
            if (lastBlogDetail.getBlogId() == 0) {
                list.remove(lastBlogDetail);
                mFriendListView.setHasMore(false);
                mFriendListView.onLoadMoreComplete(0);
            } else {
                mFriendListView.setHasMore(true);
                mFriendListView.onLoadMoreComplete(1);
            }

            // mAdapter is expected to exist, because load-more is only offered after a full load
            // has created it.
            mAdapter.addNews(list);
            mAdapter.notifyDataSetChanged();
        } else {
            // An empty page is treated as the end of the feed.
            mFriendListView.setHasMore(false);
            mFriendListView.onLoadMoreComplete(0);
        }
    }

    /**
     * 根据点赞结果更新点赞状态和点赞数
     *
     * @param resp
     */
    private void updateLikeNum(CsProtocol.CsMessage resp) {
        // A response without the like body is logged and no item changes.
        if (!resp.hasLikeBlogResp()) {
            mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
        } else {
            boolean like = resp.getLikeBlogResp().getCurrentLike();
            long blogId = resp.getLikeBlogResp().getBlogId();

            // The response is matched by blog id to the object the adapter shows, so editing it
            // updates the row on the next notify.
            LocalBlogDetail localDetai = map.get(blogId);
            // The count changes only when the liked state actually flips, so a repeated response
            // for the same state does not count twice; for example liked with 5 likes stays at 5
            // on a second like response.
            if (like) {// 点赞
                if (!localDetai.isInLikeList()) {
                    localDetai.setInLikeList(true);
                    int num = localDetai.getTotalLikeCount();
                    localDetai.setTotalLikeCount(num + 1);
                }

            } else {// 取消赞
                if (localDetai.isInLikeList()) {
                    localDetai.setInLikeList(false);
                    int num = localDetai.getTotalLikeCount();
                    localDetai.setTotalLikeCount(num - 1);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only three commands are handled here; every other command is passed only to the base class.
     */
    @Override
    public void handleCsMessage(CsProtocol.CsMessage resp) {
        super.handleCsMessage(resp);
        CsProtocol.Command cmd = resp.getCmd();
        switch (cmd) {
            case CLIENT_ERROR:
                doClientError(resp);
                break;
            case LIKE_BLOG_RESP:
                updateLikeNum(resp);
                break;
            case GET_BLOG_LIST2_RESP:
                setData(resp, 0);

                break;
            default:
                break;
        }
    }

    /**
     * Success needs both the list body and a SUCCEED result; refresh takes priority over load-more
     * if both flags are set.
     */
    private void setData(CsProtocol.CsMessage resp, int fromNet) {

        if (resp.hasGetBlogList2Resp() && resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
            if (isPullRefresh) {
                setListViewRefreshData(resp);
            } else if (isLoadMore) {
                setListViewMoreData(resp);
            } else {
                setListViewData(resp, fromNet);
            }
        } else {
            mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
            // On failure each pending indicator is closed and its flag cleared, so the next
            // request of that kind can start again.
            if (isPullRefresh) {
                mFriendListView.onRefreshComplete();
                isPullRefresh = false;
            }
            if (isLoadMore) {
                mFriendListView.onLoadMoreComplete(-1);
                isLoadMore = false;
                mFriendListView.setLoadingMore(false);
            }
        }
    }

    /**
     * When offline a short toast is shown; with a network connection the error is only logged.
     */
    private void doClientError(CsProtocol.CsMessage resp) {
        if (!CommonUtil.isNetworkConnected(mFragment.getBaseFragmentActivity())) {
            if (resp.getCmd() == CsProtocol.Command.GET_BLOG_LIST2_RESP) {
                isLoadMore = false;
                mFriendListView.onLoadMoreComplete(-1);
                mFriendListView.setLoadingMore(false);
            }
            Toast.makeText(mFragment.getBaseFragmentActivity(),
                    "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\uff01", Toast.LENGTH_SHORT).show();
        } else {
            mFragment.getBaseFragmentActivity().printLoadFailLog(resp);
        }
    }

    /**
     * 跳转到设置界面
     */
    private void setUserHead() {
        Intent setIntent = new Intent(mFragment.getBaseFragmentActivity(), SettingInfoActivity.class);
        // The "set_from" extra tells SettingInfoActivity where it was opened from.
        setIntent.putExtra("set_from", 3010);
        mFragment.startActivity(setIntent);
    }

    /**
     * 显示提示设置头像的对话框
     */
    private void showSetImgDialog() {
        // Asks the user to set a head picture, and is shown instead of sending a like when none is
        // set.
        final Dialog dialog = new Dialog(mFragment.getBaseFragmentActivity(), R.style.blos_NoFullScreenDialog);
        View lay = initDialogView(dialog);
        dialog.setContentView(lay);
        int[] wh = CommonUtil.getScreenWH(mFragment.getBaseFragmentActivity());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The dialog is 80% of the screen width, so a 1080-pixel-wide screen gives 864.
        params.width = (int) (wh[0] * 0.8);
        // The content is set a second time so the changed width is applied with it.
        dialog.setContentView(lay, params);
        dialog.show();
    }

    /**
     * The confirm button opens the settings screen and then cancels the dialog; nothing else on
     * the dialog has a listener here.
     */
    private View initDialogView(final Dialog dialog) {
        View lay = LayoutInflater.from(mFragment.getBaseFragmentActivity()).inflate(R.layout.set_user_head_pic_dialog, null);
        TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
        txtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setUserHead();
                dialog.cancel();
            }
        });
        return lay;
    }

    /**
     * 发送点赞协议
     *
     * @param mBlogDetail
     */
    private void setLikeToBlog(LocalBlogDetail mBlogDetail) {
        // Sends a toggle: the request asks for the opposite of the item's current liked state, and
        // the item itself changes only when the response arrives.
        CsProtocol.CsMessage.Builder reqBuilder = mFragment.getBaseFragmentActivity().newCsMessageBuilder(CsProtocol.Command.LIKE_BLOG_REQ);
        CsProtocol.LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
        likeBlogBuilder.clear();
        likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
        if (mBlogDetail.isInLikeList()) {
            likeBlogBuilder.setLike(false);
        } else {
            likeBlogBuilder.setLike(true);
        }

        /**存放位置信息*/
        BDLocation location = BaiduLocationUtil.getLastKnownLocation();
        // The last fix from BDLocation is preferred; the stored user location is used when there
        // is none.
        if (location != null) {// 当前定位有信息
            // Coordinates are sent as integers in ten-thousandths of a degree, truncated toward
            // zero; for example 39.90421 becomes 399042.
            likeBlogBuilder.setLatitude((int) (location.getLatitude() * 10000));
            likeBlogBuilder.setLongitude((int) (location.getLongitude() * 10000));
            likeBlogBuilder.setCityName(location.getCity());
            likeBlogBuilder.setPoiName(location.getAddrStr());
        } else {
            UserLocation userLocation = LocalData.getUserLocation();
            likeBlogBuilder.setCityName(userLocation.getCityName());
            likeBlogBuilder.setLatitude((int) (userLocation.getLatitude() * 10000.0));
            likeBlogBuilder.setLongitude((int) (userLocation.getLongtitude() * 10000.0));
            likeBlogBuilder.setPoiName(userLocation.getAddress());
        }

        mFragment.sendMessage(reqBuilder);
    }

    /**
     * Called by the adapter when a like button is tapped.
     */
    @Override
    public void onLike(LocalBlogDetail blogDetail) {

        // Without a head picture no request is sent and map is not changed.
        if (!CommonUtil.checkUserHeadPic()) {// 判断用户是否有头像
            showSetImgDialog();
        } else {
            if (map == null) {
                map = new HashMap<Long, LocalBlogDetail>();
            }
            setLikeToBlog(blogDetail);
            // Stored after sending; a later tap on the same blog replaces the entry with the new
            // object.
            map.put(blogDetail.getBlogId(), blogDetail);
        }
    }


    /**
     * Ignored until some data has been shown, so a refresh cannot start before the first load.
     */
    @Override
    public void onRefresh() {
        if (isLoadSucess) {
            isPullRefresh = true;
            getFriendsData();
        }
    }

    /**
     * The flag must be set before the request goes out, because setData reads it when the response
     * arrives.
     */
    @Override
    public void onLoadMore() {
        isLoadMore = true;
        mFriendListView.setLoadingMore(true);
        getFriendsData();
    }

    /**
     * Unregisters the receiver from the same activity it was registered on in onCreate.
     */
    @Override
    public void onDestory() {
        super.onDestory();
        if (mReceiver != null) {
            mFragment.getBaseFragmentActivity().unregisterReceiver(mReceiver);
        }
    }

    /**
     * Receives the post-success broadcast and adds the new blog carried in its "blogDetail" extra
     * to the feed.
     */
    private class FriendChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zaldario.app.action.POST_BLOG_SUCCESS")) {
                LocalBlogDetail blogDetail = (LocalBlogDetail) intent.getSerializableExtra("blogDetail");
                addDataToFriendList(blogDetail);

            }
        }
    }

    /**
     * Shows a newly posted blog without a network reload, hiding the no-data view first.
     */
    private void addDataToFriendList(LocalBlogDetail blogDetail) {

        mViewNoData.setVisibility(View.GONE);
        if (mAdapter != null) {
            List<LocalBlogDetail> list = mAdapter.getListData();
            // An adapter with no list gets a new one-item list; otherwise the adapter's insertItem
            // adds the blog.
            if (list == null) {
                List<LocalBlogDetail> newList = new ArrayList<LocalBlogDetail>();
                newList.add(blogDetail);
                mAdapter.setListData(newList);
            } else {
                mAdapter.insertItem(blogDetail);
            }
            mAdapter.notifyDataSetChanged();

        } else {
            List<LocalBlogDetail> newList = new ArrayList<LocalBlogDetail>();
            newList.add(blogDetail);
            mAdapter = new TopicDetailAdapter(mFragment.getBaseFragmentActivity(), newList, this, true);
            mFriendListView.setAdapter(mAdapter);
        }

    }

    /**
     * A title-bar tap jumps to the top, then also starts a smooth scroll to the first row.
     */
    @Override
    public void onClickTitleBar() {
        super.onClickTitleBar();
        mFriendListView.setSelection(0);
        mFriendListView.smoothScrollToPosition(0);
    }

    /**
     * When hidden, only the pending indicators are closed; isLoadMore stays set, so a late page
     * still goes through setListViewMoreData.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When hidden, pending refresh and load-more indicators are cleared. A refresh response
        // that arrives afterwards is handled by setData as a full reload; a load-more response is
        // still appended.
        if (hidden) {
            if (isPullRefresh) {
                mFriendListView.onRefreshComplete();
                isPullRefresh = false;
            }
            if (isLoadMore) {
                mFriendListView.onLoadMoreComplete(-1);
                mFriendListView.setLoadingMore(false);
            }
        }
    }
}
