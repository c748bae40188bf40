/*
 * Shows the blogs posted under one interest category for the user id passed in the intent, and
 * lets the user like them. getPersonalInterestList sends a blog-list request to the server, and
 * handleCsMessage routes the reply by command. The isLoadMore flag decides whether a list reply
 * rebuilds the adapter or is appended to it. Likes are toggled with a server request, and the blog
 * object is kept in map by id. When the like reply arrives, the local like count and likers list
 * are adjusted to match it.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalBlogLike;
import com.zaldario.app.custom.adapter.BlogAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 某一兴趣分类下的用户blog列表页面.
 */
public class OtherInterestActivity extends BaseActivity implements OnScrollNext, BlogAdapter.OnLikeCallback {


    /**
     * Read from the "userId" extra and sent with every list request. It is 0 when the extra is
     * absent.
     */
    private long mUserId;
    private View mFootView;
    private ListView mListView;
    private String mInterest;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;
    private BlogScrollListener mScrollListener;
    private BlogAdapter mAdapter;
    /**
     * 本地的blog点赞列表
     */
    private Map<Long, LocalBlogDetail> map;
    /**
     * 标志是否被加载更多标志.
     */
    private boolean isLoadMore = false;

    /**
     * The title and user id must be read before initView and the first request, because both use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_interest_list_layout);

        mInterest = getIntent().getStringExtra("interestValue");
        mUserId = getIntent().getLongExtra("userId", 0);

        initView();
        getPersonalInterestList();
    }

    private void initView() {
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);

        mTxtTitle.setText(mInterest);

        mViewBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Starting with false makes the first list reply go to setPerInterestList, which builds a
        // fresh adapter.
        isLoadMore = false;
        mListView = (ListView) findViewById(R.id.blog_interest_list);
        initFootView();
    }

    /**
     * 初始化footView.
     */
    private void initFootView() {
        // The footer is only built here. setPerInterestList decides whether it is attached to the
        // list.
        mFootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);

        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        // The button starts disabled. In the shown code it is only re-enabled when doClientError
        // reports that the network is off.
        mBtnLoadmore.setEnabled(false);
    }

    /**
     * 获取某一个兴趣类型的列表.
     * 发送消息到服务端获取信息.
     */
    private void getPersonalInterestList() {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_BLOG_LIST_REQ);
        CsProtocol.GetBlogListReq.Builder getBlogListReq = reqBuilder.getGetBlogListReqBuilder();
        getBlogListReq.clear();
        getBlogListReq.setInterest(mInterest);
        getBlogListReq.setUserId(mUserId);

        // When loading more, the time of the adapter's last blog is sent as the paging cursor. For
        // example, with 20 blogs loaded, item 19's blogTime is used. This needs mAdapter to exist
        // and hold at least one item.
        if (isLoadMore) {
            int count = mAdapter.getCount();
            LocalBlogDetail blogDetail = (LocalBlogDetail) mAdapter.getItem(count - 1);
            getBlogListReq.setBeforeTime(blogDetail.getBlogTime());
        }
        sendMessage(reqBuilder);
    }

    /**
     * 第一次进入或者获取新的列表信息
     * @param resp
     */
    private void setPerInterestList(CsProtocol.CsMessage resp) {
        if (!resp.hasGetBlogListResp()) {
            printLoadFailLog(resp);
        } else {
            List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
            mAdapter = new BlogAdapter(this, list, this);

            // An empty or null list leaves the list view with no adapter, and no scroll listener
            // is installed.
            if (list != null && list.size() != 0) {
                LocalBlogDetail lastBlog = list.get(list.size() - 1);
                // The footer is removed first so that a reloaded list never ends up with two
                // footers.
                mListView.removeFooterView(mFootView);
                boolean hasRoot = true;
                // A trailing blog with id 0 is a marker that no more pages exist. It is removed
                // from the list and the footer stays off, so hasMore is false. Any other last blog
                // means more pages may exist, so the footer is attached.
                if (lastBlog.getBlogId() == 0) {
                    hasRoot = false;
                    list.remove(lastBlog);
                } else {
                    hasRoot = true;
                    mListView.addFooterView(mFootView);
                }
                mScrollListener = new BlogScrollListener(mAdapter, false, hasRoot);
                mScrollListener.setHasMore(hasRoot);
                mScrollListener.setScrollListener(this);
                // The wrapper pauses image loading while the list scrolls or flings. It forwards
                // scroll events to mScrollListener, which can trigger scrollNext.
                mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true, mScrollListener));
                mListView.setAdapter(mAdapter);
            } else {
                // 设置显示没有数据
                mListView.setAdapter(null);
            }
        }
    }

    /**
     * 加载更多兴趣列表的返回处理.
     *
     * @param resp
     */
    private void setMorePerInterestList(CsProtocol.CsMessage resp) {
        // The flag is cleared first, so the next list reply is treated as a fresh list unless
        // scrollNext sets it again.
        isLoadMore = false;
        if (!resp.hasGetBlogListResp()) {
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
        } else {
            List<LocalBlogDetail> list = ClassTransFormUtil.registerBlogDetailList(resp.getGetBlogListResp().getBlogList());
            // An empty page is handled like a failed reply: it shows the retry text and does not
            // change hasMore.
            if (list != null && list.size() > 0) {
                mBtnLoadmore.setText("加载更多");
                mBarLoadmore.setVisibility(View.GONE);
                mBtnLoadmore.setEnabled(false);
                LocalBlogDetail blogDetail = list.get(list.size() - 1);
                // This page's end marker is a trailing item whose user id is 0. It is dropped, the
                // footer is removed and paging stops. Otherwise more pages are allowed.
                if (blogDetail.getUserId() == 0) {
                    list.remove(blogDetail);
                    mListView.removeFooterView(mFootView);
                    mScrollListener.setHasMore(false);
                } else {
                    mScrollListener.setHasMore(true);
                }
                mAdapter.addNews(list);
                mAdapter.notifyDataSetChanged();
            } else {
                printLoadFailLog(resp);
                mBtnLoadmore.setText("加载失败,请稍后再试");
                mBarLoadmore.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 收到服务端返回消息数据在页面更新显示.
     *
     * @param resp
     */
    private void updateLikeNum(CsProtocol.CsMessage resp) {
        if (!resp.hasLikeBlogResp()) {
            printLoadFailLog(resp);
        } else {
            // The server's currentLike decides the final state. A local change is made only when
            // it differs from isInLikeList, so a repeated reply cannot count the same like twice.
            boolean like = resp.getLikeBlogResp().getCurrentLike();
            long blogId = resp.getLikeBlogResp().getBlogId();
            // The blog is found by id in the entries that onLike stored before sending the
            // request.
            LocalBlogDetail localDetai = map.get(blogId);
            if (like) {
                if (!localDetai.isInLikeList()) {
                    addBlogLike(localDetai);
                }
            } else {
                if (localDetai.isInLikeList()) {
                    delBlogLike(localDetai);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 当用户点击like后直接在本地添加元素.
     * 数据完全在本地
     * @param localDetai
     */
    private void addBlogLike(LocalBlogDetail localDetai) {
        // Example: a blog with 5 likes that the user had not liked gets count 6 and a new first
        // entry for the current user.
        localDetai.setInLikeList(true);
        int num = localDetai.getTotalLikeCount();
        localDetai.setTotalLikeCount(num + 1);

        UserProfile userProfile = LocalData.getUserProfile();
        List<LocalBlogLike> likeList = localDetai.getLike();
        // A null likers list is replaced with a new list, so the entry can always be added.
        if (likeList == null) {
            likeList = new ArrayList<LocalBlogLike>();
        }

        LocalBlogLike blogLike = new LocalBlogLike();
        blogLike.setUserId(userProfile.getUserId());
        blogLike.setUserName(userProfile.getUserName());
        blogLike.setUserHeadPicUrl(userProfile.getUserLogo());
        blogLike.setLikeTime(System.currentTimeMillis());
        // The new like is inserted at index 0, so it shows as the newest.
        likeList.add(0, blogLike);
        localDetai.setLike(likeList);
    }

    /**
     * 当用户点击like后直接在本地删除元素.
     *<br>数据完全在本地
     * @param localDetai
     */
    private void delBlogLike(LocalBlogDetail localDetai) {
        localDetai.setInLikeList(false);
        int num = localDetai.getTotalLikeCount();
        // The count is lowered even when no matching entry is found in the likers list.
        localDetai.setTotalLikeCount(num - 1);

        UserProfile userProfile = LocalData.getUserProfile();
        List<LocalBlogLike> likeList = localDetai.getLike();
        if (likeList != null) {
            for (LocalBlogLike localBlogLike : likeList) {
                // Only the first entry with the current user's id is removed. The break right
                // after remove stops the for-each loop before it touches the iterator of the
                // changed list.
                if (localBlogLike.getUserId() == userProfile.getUserId()) {
                    likeList.remove(localBlogLike);
                    break;
                }
            }
        }
        localDetai.setLike(likeList);
    }

    @Override
    public void handleCsMessage(int what, int arg, CsProtocol.CsMessage resp) {
        // The base class handles the message first, then this page reacts by command.
        super.handleCsMessage(what, arg, resp);
        CsProtocol.Command cmd = resp.getCmd();
        switch (cmd) {

            case GET_BLOG_LIST_RESP:
                if (isLoadMore) {
                    setMorePerInterestList(resp);
                } else {
                    setPerInterestList(resp);
                }
                break;

            case LIKE_BLOG_RESP:
                updateLikeNum(resp);
                break;

            case CLIENT_ERROR:
                doClientError(resp);
                break;

            default:
                break;
        }
    }

    private void doClientError(CsProtocol.CsMessage resp) {
        // 首先网络是否连接 点击网络连接.
        if (!CommonUtil.isNetworkConnected(this)) {
            // With no network, the two commands get different feedback. For
            // GET_BLOG_LIKE_LIST_RESP, the load-more button becomes clickable with a network hint.
            // For GET_BLOG_DETAIL_RESP, a toast is shown. Any other command shows nothing. When
            // the network is connected, only the failure is logged.
            if (resp.getCmd() == CsProtocol.Command.GET_BLOG_LIKE_LIST_RESP) {
                mBtnLoadmore.setEnabled(true);
                mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
                mBarLoadmore.setVisibility(View.GONE);
            } else if (resp.getCmd() == CsProtocol.Command.GET_BLOG_DETAIL_RESP) {
                Toast.makeText(this, "网络连接失败，请检查", Toast.LENGTH_SHORT).show();
            }
        } else {
            printLoadFailLog(resp);
        }
    }

    /**
     * Liking needs a head picture. Without one, a dialog offers to set it and no request is sent.
     */
    @Override
    public void onLike(LocalBlogDetail blogDetail) {
        // 查看是否设置了头像
        if (!CommonUtil.checkUserHeadPic()) {
            showSetImgDialog();
        } else {
            // The map is created lazily on the first like. Storing the blog by id lets
            // updateLikeNum update this same object that the adapter shows.
            if (map == null) {
                map = new HashMap<Long, LocalBlogDetail>();
            }
            setLikeToBlog(blogDetail);
            map.put(blogDetail.getBlogId(), blogDetail);
        }
    }

    /**
     * 发送请求消息.
     *
     * @param mBlogDetail
     */
    private void setLikeToBlog(LocalBlogDetail mBlogDetail) {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.LIKE_BLOG_REQ);
        CsProtocol.LikeBlogReq.Builder likeBlogBuilder = reqBuilder.getLikeBlogReqBuilder();
        likeBlogBuilder.clear();
        likeBlogBuilder.setBlogId(mBlogDetail.getBlogId());
        // The request asks for the opposite of the current state, so each click toggles the like.
        if (mBlogDetail.isInLikeList()) {
            likeBlogBuilder.setLike(false);
        } else {
            likeBlogBuilder.setLike(true);
        }
        BDLocation location = BaiduLocationUtil.getLastKnownLocation();
        if (location != null) {
            // Coordinates are scaled by 10000 and truncated to int. For example, 39.91234 becomes
            // 399123.
            likeBlogBuilder.setLatitude((int) (location.getLatitude() * 10000));
            likeBlogBuilder.setLongitude((int) (location.getLongitude() * 10000));
            likeBlogBuilder.setCityName(location.getCity());
            likeBlogBuilder.setPoiName(location.getAddrStr());
        } else {
            // Without a last known location, the stored user location is sent instead.
            UserLocation userLocation = LocalData.getUserLocation();
            likeBlogBuilder.setCityName(userLocation.getCityName());
            likeBlogBuilder.setLatitude((int)(userLocation.getLatitude() * 10000));
            likeBlogBuilder.setLongitude((int)(userLocation.getLongtitude() * 10000));
            likeBlogBuilder.setPoiName(userLocation.getAddress());
        }
        sendMessage(reqBuilder);
    }

    /**
     * 跳转到设置头像页面的处理.
     */
    private void setUserHead() {
        Intent setIntent = new Intent(this, SettingInfoActivity.class);
        // The "set_from" extra is passed to the settings page.
        setIntent.putExtra("set_from", 3010);
        startActivity(setIntent);
    }

    /**
     * 显示dialog 弹出上传图片.
     */
    private void showSetImgDialog() {
        Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
        View lay = initDialogView(dialog);
        dialog.setContentView(lay);
        // The dialog is sized to 80% of the screen width; for example, a 1080-pixel-wide screen
        // gives 864. Setting the content again with these params applies that width.
        int[] wh = CommonUtil.getScreenWH(this);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (wh[0] * 0.8); // 这里的dialog宽度为屏幕的0.8
        dialog.setContentView(lay, params);
        dialog.show();
    }

    private View initDialogView(final Dialog dialog) {
        View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
        TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);

        txtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming opens the settings page and closes the dialog. Without confirming,
                // the user just stays on this page.
                setUserHead();
                dialog.cancel();
            }
        });
        return lay;
    }

    @Override
    public void onShareOrReport(LocalBlogDetail blogDetail) {
        // The blog and a "set_from" of 1 are passed to the menu, which is started for a result
        // with request code 3016.
        Intent intent = new Intent(this, ShareOrReportPopMenu.class);
        intent.putExtra("blogDetail", blogDetail);
        intent.putExtra("set_from", 1);
        startActivityForResult(intent, 3016);
    }

    /**
     * Called by the scroll listener set up in setPerInterestList when another page is needed.
     */
    @Override
    public void scrollNext() {
        // 设置显示正在加载
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);
        // The flag must be set before the request: getPersonalInterestList then adds the time
        // cursor, and handleCsMessage sends the reply to setMorePerInterestList.
        isLoadMore = true;
        getPersonalInterestList();
    }

}
