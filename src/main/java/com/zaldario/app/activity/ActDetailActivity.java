/*
 * Shows one event, identified by the "playId" intent extra, with its cover, time, place,
 * organizer, attendee avatars and a paged list of comments. onCreate records a location and sends
 * a detail request. Every server response comes back through handleCsMessage, which routes it by
 * command to the handler that fills the header, pages in older comments, applies a join or leave,
 * or appends a sent comment. The handlers share mPlayDetail, the attend flag mCurState, the reply
 * target (isReply and mToReply) and mSentContent. Because of this, the detail response must arrive
 * before join, comment or organizer actions can work.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.bean.LocalReply;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.adapter.CommentAdapter;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PlayImageUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 活动详情
 */
public class ActDetailActivity extends BaseActivity implements View.OnClickListener, OnScrollNext,
        CommentAdapter.OnReviewListener {
    /**
     * Set only by setActDetailData. The click handlers, the join/leave handler and the reply
     * handlers all read it, so they depend on the detail response having arrived first.
     */
    private LocalPlayDetail mPlayDetail;
    /**
     * -1 is both the default and the value used when the intent carries no id; getActDetail
     * refuses to send a request while it is -1.
     */
    private long mPlayId = -1;// 活动id

    private View mJoinedLay;// 参加和留言lay
    private View mCommentLay;// 点击评论lay

    /**
     * Mirrors the server's attendance state. The join button sends its negation, and
     * processAttendOrCancle overwrites it with the value the server reports.
     */
    private boolean mCurState = false;// 记录当前用户是否参加活动
    private TextView mTxtAttend;
    private ImageView mImgAttend;
    private View mBtnComment;
    private View mBtnJoin;

    /**
     * Set by onReview and read by sendActReply and doPlayReplySuccess. When true, the comment
     * targets mToReply instead of the event itself. It is reset to false after a successful send.
     */
    private boolean isReply = false;
    private LocalReply mToReply;// 回复谁

    private EditText mEdtMessage;
    private TextView mBtnSend;// 发送按钮

    private ListView mListView; // 留言列表
    private CommentAdapter mCommentAdapter; // 适配器

    private BlogScrollListener mScrollListener;

    private View mHeadView;

    private LinearLayout mAttendLay;// 已经参加的人
    private ImageView mImageAttendMore;
    private View mViewAttendMore;

    private ImageView actBigImage;// 活动的封面图片
    private TextView actBigTitle;// 活动名称

    private TextView mTxtJoinNum;// 活动限制支持的最大人数
    private TextView mTxtReaminNum;// 剩余名额

    private TextView mTxtTime;// 活动的时间

    private TextView mTxtAddress;// 活动的地点

    private ImageView mImgSponsor;
    private TextView mTxtSponsor;
    private TextView mTxtIntro;// 活动介绍
    private TextView mTxtPostTime;// 活动发起时间
    private TextView mTxtChat;
    private TextView mTxtMsgNum;// 留言数量

    private View mRootView;
    private ProgressBar mBarLoadmore;
    private Button mBtnLoadmore;

    /**
     * Coordinates are kept as degrees times 10000, truncated to int, because processLocation
     * stores them that way before they go into attend and reply requests.
     */
    private int mLatitude = 0;
    private int mLongitude = 0;
    private String mCityName = "";
    private String mPoiName = "";
    /**
     * Trimmed text of the last comment sent. The success handler uses it to build the local reply
     * and to decide whether the input box may be cleared.
     */
    private String mSentContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens, even though the screen contains an
        // EditText.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.act_detail_content);
        // Runs before any request so the city, coordinates and place name are ready when attendAct
        // or sendActReply copy them into a message.
        processLocation(BaiduLocationUtil.getLastKnownLocation());
        initView();
        // Read after the views exist, because getActDetail may show a toast and its response fills
        // those views.
        mPlayId = getIntent().getLongExtra("playId", -1);
        getActDetail();

    }

    private void initView() {
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);
        mTxtTitle.setText(R.string.act_details);
        mViewBack.setOnClickListener(this);

        mJoinedLay = findViewById(R.id.joined_lay);
        mCommentLay = findViewById(R.id.send_comment_lay);

        mTxtAttend = (TextView) findViewById(R.id.txt_join_in);
        mImgAttend = (ImageView) findViewById(R.id.img_join);
        mBtnComment = findViewById(R.id.layout_comment);
        mBtnJoin = findViewById(R.id.layout_join);
        mEdtMessage = (EditText) findViewById(R.id.comment_edit);
        mEdtMessage.clearFocus();
        mBtnSend = (TextView) findViewById(R.id.btn_send);
        mListView = (ListView) findViewById(R.id.act_msg_list);

        // The header is inflated now but attached to the list only after the detail response
        // arrives, in setActDetailData.
        mHeadView = LayoutInflater.from(this).inflate(R.layout.act_detail_header, null);

        mAttendLay = (LinearLayout) mHeadView.findViewById(R.id.joind_act_lay);
        mImageAttendMore = (ImageView) mHeadView.findViewById(R.id.more_joind_people);
        mViewAttendMore = mHeadView.findViewById(R.id.attend_lay);

        actBigImage = (ImageView) mHeadView.findViewById(R.id.act_img);
        actBigTitle = (TextView) mHeadView.findViewById(R.id.act_img_title);
        mTxtJoinNum = (TextView) mHeadView.findViewById(R.id.joined_person_num);
        mTxtReaminNum = (TextView) mHeadView.findViewById(R.id.remain_num);

        mTxtTime = (TextView) mHeadView.findViewById(R.id.act_start_time);

        mTxtAddress = (TextView) mHeadView.findViewById(R.id.act_address);

        mImgSponsor = (ImageView) mHeadView.findViewById(R.id.act_organizer_icon);
        mTxtSponsor = (TextView) mHeadView.findViewById(R.id.act_orgnizer_name);
        mTxtIntro = (TextView) mHeadView.findViewById(R.id.act_introduce);
        mTxtPostTime = (TextView) mHeadView.findViewById(R.id.act_post_time);
        mTxtChat = (TextView) mHeadView.findViewById(R.id.act_chat);
        mTxtMsgNum = (TextView) mHeadView.findViewById(R.id.act_msg_num);

        initRootView();

        // 封面图片为正方形，宽度为屏幕宽度减去两侧边距
        int imgWidth = CommonUtil.getScreenWH(this)[0] - CommonUtil.dip2px(this, 22);
        // The cast assumes the cover's parent is a RelativeLayout. As an example, on a 1080 px
        // wide screen where 22 dp converts to 66 px, the cover becomes a 1014 × 1014 px square.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actBigImage.getLayoutParams();
        params.width = imgWidth;
        params.height = imgWidth;
        actBigImage.setLayoutParams(params);

        mBtnJoin.setOnClickListener(this);
        mBtnComment.setOnClickListener(this);
        mBtnSend.setOnClickListener(this);
        mImgSponsor.setOnClickListener(this);
        mTxtSponsor.setOnClickListener(this);
        mImageAttendMore.setOnClickListener(this);

        mEdtMessage.setHint(R.string.play_leave_message_hint);
    }

    private void initRootView() {
        // Footer for loading more comments. initListView and setMoreActReplyList attach or detach
        // it depending on whether more replies may exist.
        mRootView = LayoutInflater.from(this).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mRootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mRootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        // Starts disabled. doClientError enables it only when the device is offline and comments
        // are already shown, so a tap there can be handled by LoadMoreClickListener.
        mBtnLoadmore.setEnabled(false);
    }

    /**
     * 请求活动详情
     */
    private void getActDetail() {
        if (mPlayId == -1) {
            Toast.makeText(this, "request failed, params is error!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each request is built the same way: a message builder for the command, then its
        // sub-builder is cleared and filled before sendMessage.
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_PLAY_DETAIL_REQ);
        CsProtocol.GetPlayDetailReq.Builder getPlayDetailBuilder = reqBuilder.getGetPlayDetailReqBuilder();
        getPlayDetailBuilder.clear();
        getPlayDetailBuilder.setPlayId(mPlayId);
        sendMessage(reqBuilder);
    }

    /**
     * 设置数据
     * 
     * @param resp
     */
    private void setActDetailData(CsProtocol.CsMessage resp) {
        // A response without the detail payload is only logged. The header is then never added and
        // the list keeps no adapter.
        if (!resp.hasGetPlayDetailResp()) {
            printLoadFailLog(resp);
            return;
        }
        mPlayDetail = ClassTransFormUtil.registerPlayDetail(resp.getGetPlayDetailResp().getPlay());
        // The join button shows "leave" when the user already attends and "join" otherwise,
        // matching what a tap will send.
        mCurState = mPlayDetail.isAttend();
        if (mCurState) {
            mImgAttend.setImageResource(R.drawable.icon_act_cancle_post);
            mTxtAttend.setText(R.string.exit_act);
        } else {
            mImgAttend.setImageResource(R.drawable.icon_act_post);
            mTxtAttend.setText(R.string.attend_act);
        }
        // 设置活动封面图片

        String imgUrl = mPlayDetail.getPicUrl();
        // The placeholder is set first. When the event has no picture URL, PlayImageUtil supplies
        // an image chosen by event type, and the loader draws over the placeholder once it
        // finishes.
        actBigImage.setImageResource(R.drawable.icon_play_img_default);
        if (TextUtils.isEmpty(imgUrl)) {
            PlayImageUtil playImageUtil = new PlayImageUtil();
            imgUrl = playImageUtil.getPlayImage(mPlayDetail.getPlayType());
        }
        // 设置活动名字
        actBigTitle.setText(mPlayDetail.getPlayName());
        // setImageView skips empty URLs, so the placeholder stays if no URL could be found.
        setImageView(actBigImage, imgUrl);

        // 设置最大人数
        mTxtJoinNum.setText(mPlayDetail.getMaxNum() + "人");

        // 设置剩余名额
        mTxtReaminNum.setText(getActRemainNum(mPlayDetail));

        // 设置活动时间
        mTxtTime.setText(getActTime(mPlayDetail));

        // 设置活动地点
        mTxtAddress.setText(mPlayDetail.getAddress());

        // 设置已参加的人的头像
        setAttendList(mPlayDetail);

        // 设置发起人头像
        String headPicUrl = mPlayDetail.getSponsorHeadPicUrl();
        // setUserImage prefers the locally stored head picture when the organizer is the current
        // user.
        setUserImage(mImgSponsor, headPicUrl, mPlayDetail.getSponsorId());

        // 设置发起人名字
        mTxtSponsor.setText(mPlayDetail.getSponsorName());
        // 设置活动描述
        mTxtIntro.setText(mPlayDetail.getPlayDesc());
        // 设置活动发起时间
        mTxtPostTime.setText(CommonUtil.getTimeDesc(this, mPlayDetail.getCreateTime()));
        // 设置留言数量
        mTxtMsgNum.setText(mPlayDetail.getTotalReplyNum() + "条留言");
        // The header is added before initListView calls setAdapter, which is the order older
        // ListView versions require for header views.
        mListView.addHeaderView(mHeadView);
        initListView(resp);
    }

    /**
     * 设置参加活动列表图片
     * 
     * @param playDetail
     */
    private void setAttendList(LocalPlayDetail playDetail) {
        int marginRight = getResources().getDimensionPixelSize(R.dimen.imageview_margin_right);
        int padding = getResources().getDimensionPixelSize(R.dimen.liked_layout_left_right_padding);
        int imgWidth = getResources().getDimensionPixelSize(R.dimen.liked_user_pic_size);

        // Null or empty attendee data hides the whole attendee row, including the "more" button.
        List<LocalGeneral> list = playDetail.getAttendUser();
        if (list == null || list.size() <= 0) {
            mViewAttendMore.setVisibility(View.GONE);
            return;
        }
        // 只有一个 id 为 0 的用户时表示没有参加的人
        if (list.size() == 1) {
            if (list.get(0).getId() == 0) {
                mViewAttendMore.setVisibility(View.GONE);
                return;
            }
        }
        // Clearing the row first means a rebuild after joining or leaving replaces the avatars
        // instead of appending duplicates.
        mAttendLay.removeAllViews();
        mViewAttendMore.setVisibility(View.VISIBLE);
        // The avatars may use the screen width minus the padding on both sides.
        final int realWidth = CommonUtil.getScreenWH(this)[0] - padding * 2;
        for (int i = 0; i < list.size(); i++) {
            final LocalGeneral localGeneral = list.get(i);
            // A zero id ends the whole method, so no user after such an entry is shown.
            if (localGeneral.getId() == 0) {
                return;
            }
            // Avatar i is added only if i+1 avatars plus i gaps stay under the usable width. For
            // example, with 100 px avatars, 10 px gaps and 700 px width, the sixth (i=5) needs 650
            // px and fits, while the seventh needs 760 px and is dropped, along with every later
            // one.
            if ((i + 1) * imgWidth + i * marginRight < realWidth) {
                ImageView lastImageView = (ImageView) LayoutInflater.from(this).inflate(
                        R.layout.blog_liked_people_layout, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgWidth);
                lastImageView.setLayoutParams(params);
                setUserImage(lastImageView, localGeneral.getPicUrl(), localGeneral.getId());
                lastImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each avatar opens either the user's own blog list or the other user's
                        // info page, as decided by gotoPersonInfo.
                        gotoPersonInfo(localGeneral.getId(), localGeneral.getName());
                    }
                });
                mAttendLay.addView(lastImageView);
            }
        }
    }

    private void setUserImage(final ImageView imageView, String netUrl, long pUserId) {
        // If the avatar belongs to the logged-in user and the local database holds a head picture
        // path, that path is wrapped as a file URI and used. Otherwise the network URL is used.
        UserProfile userProfile = LocalData.getUserProfile();
        String url = "";
        long userId = userProfile.getUserId();
        if (userId == pUserId) {
            UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(userId));
            if (!TextUtils.isEmpty(userInfo.getHeadPic())) {
                url = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
            }
        }
        if (TextUtils.isEmpty(url)) {
            url = netUrl;
        }

        setImageView(imageView, url);
    }

    private void setImageView(final ImageView imageView, String url) {
        // An empty URL starts no load, so the ImageView keeps whatever image it already shows.
        if (!TextUtils.isEmpty(url)) {
            BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The bitmap is set only when it exists and has not been recycled, since
                    // drawing a recycled bitmap fails.
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        imageView.setImageBitmap(loadedImage);
                    }
                }
            });
        }
    }

    /**
     * 剩余名额
     * 
     * @param playDetail
     * @return
     */
    private String getActRemainNum(LocalPlayDetail playDetail) {
        int totalNum = playDetail.getMaxNum();
        int joinedNum = playDetail.getTotalAttendNum();
        // The value is not clamped; the text shows the maximum minus the current attendee count
        // exactly as computed.
        return "（剩余名额" + (totalNum - joinedNum) + "）";
    }

    /**
     * 获取活动时间
     * 
     * @param playDetail
     * @return
     */
    private String getActTime(LocalPlayDetail playDetail) {
        String time = "";
        long beginTime = playDetail.getBeginTime();
        long endTime = playDetail.getEndTime();
        // Only one time is shown. A begin time alone, or an end time alone, is formatted, while
        // both set or both zero give "".
        if (beginTime != 0 && endTime == 0) {
            time = getActHoldTime(beginTime);
        } else if (beginTime == 0 && endTime != 0) {
            time = getActHoldTime(endTime);
        }
        return time;
    }

    /**
     * 获取活动时间（日期 星期XX 时间）
     * 
     * @param time
     * @return
     */
    public String getActHoldTime(long time) {
        Calendar calendar = Calendar.getInstance();
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.setTimeInMillis(time);

        // The event's year is compared with the current year to choose between play_detail_format2
        // and play_detail_format for the date part. Both branches then append the weekday and the
        // time of day.
        if (beginCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            return CommonUtil.getFormatTime(this, time, R.string.play_detail_format2) + " " + getWeekOfDate(time)
                    + " " + CommonUtil.getFormatTime(this, time, R.string.blog_time_2_days_format);
        }
        return CommonUtil.getFormatTime(this, time, R.string.play_detail_format) + " " + getWeekOfDate(time) + " "
                + CommonUtil.getFormatTime(this, time, R.string.blog_time_2_days_format);
    }

    /**
     * 获取星期几
     * 
     * @param time
     * @return
     */
    public String getWeekOfDate(long time) {
        String[] weekDays = getResources().getStringArray(R.array.week_day);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives a 0–6 index
        // into week_day with Sunday first; for example, Wednesday (4) reads index 3. The array
        // needs seven entries.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return weekDays[w];
    }

    /**
     * 初始化listview适配器
     */
    private void initListView(CsProtocol.CsMessage resp) {
        // The first page of comments comes inside the detail response itself, not from a separate
        // list request.
        List<LocalReply> list = ClassTransFormUtil.registerReply(resp.getGetPlayDetailResp().getPlay().getReplyList());
        mCommentAdapter = new CommentAdapter(this, list, this);
        // 判断是否有数据，更新
        List<LocalReply> replyList = mCommentAdapter.getListData();
        if (replyList != null && replyList.size() != 0) {
            LocalReply last = replyList.get(replyList.size() - 1);
            boolean replyRoot;
            // The footer is removed before it may be added again, so a repeated call never leaves
            // two footers.
            mListView.removeFooterView(mRootView);
            // A last entry with reply id 0 marks the end of the comments. It is dropped and no
            // footer is shown. Any other last entry means older comments may exist, so the footer
            // is attached and paging is enabled.
            if (last.getReplyId() == 0) {
                replyRoot = false;
                replyList.remove(last);
            } else {
                replyRoot = true;
                mListView.addFooterView(mRootView);
            }
            mScrollListener = new BlogScrollListener(mCommentAdapter, true, replyRoot);
            mScrollListener.setScrollListener(this);
            mScrollListener.setHasMore(replyRoot);
            // The image loader's PauseOnScrollListener pauses image loading while the list scrolls
            // or flings. It passes scroll events on to mScrollListener, which calls scrollNext
            // when paging should continue.
            mListView.setOnScrollListener(new PauseOnScrollListener(BlosImageLoader.getImageLoader(), true, true,
                    mScrollListener));

            mListView.setAdapter(mCommentAdapter);
        } else {
            // With no comments, an empty adapter is installed. No scroll listener and no footer
            // are set, so this path never starts paging.
            mCommentAdapter = new CommentAdapter(this, new ArrayList<LocalReply>(), this);
            mListView.setAdapter(mCommentAdapter);
        }
    }

    private void setMoreActReplyList(CsProtocol.CsMessage resp) {
        if (!resp.hasGetPlayReplyListResp()) {
            printLoadFailLog(resp);
            return;
        }
        List<LocalReply> list = ClassTransFormUtil.registerReply(resp.getGetPlayReplyListResp().getReplyList());
        // Each further page is handled with the same rule as the first: a trailing entry with id 0
        // means no more pages.
        if (list != null && list.size() > 0) {
            mBtnLoadmore.setText("加载更多");
            mBarLoadmore.setVisibility(View.GONE);
            // The button returns to its idle, disabled state once a page arrives.
            mBtnLoadmore.setEnabled(false);

            LocalReply lastReply = list.get(list.size() - 1);
            if (lastReply.getReplyId() == 0) {
                mListView.removeFooterView(mRootView);
                list.remove(lastReply);
                // With no more pages, the scroll listener is told to stop asking for more, and the
                // footer has already been removed.
                mScrollListener.setHasMore(false);
            } else {
                mScrollListener.setHasMore(true);
            }
            // The page is appended after the existing comments, and the list is refreshed.
            mCommentAdapter.addNews(list);
            mCommentAdapter.notifyDataSetChanged();
        } else {
            // An empty or missing page shows a failure message on the footer but keeps paging
            // state unchanged.
            printLoadFailLog(resp);
            mBtnLoadmore.setText("加载失败,请稍后再试");
            mBarLoadmore.setVisibility(View.GONE);
        }

    }

    /**
     * Description: 留言成功回调
     * 
     * @param resp
     */
    private void doPlayReplySuccess(CsProtocol.CsMessage resp) {
        LogUtil.e("blosdev", "---doReplySuccess()---");
        // Without a reply payload the response is only logged. The input box, the counters and the
        // list stay as they were.
        if (!resp.hasReplyPlayResp()) {
            printLoadFailLog(resp);
            return;
        }
        // 成功的回复列表中添加数据
        UserProfile userProfile = LocalData.getUserProfile();
        // The new comment is built locally from the returned reply id and the user's profile, so
        // the list updates without fetching the comments again.
        LocalReply reply = new LocalReply();
        reply.setReplyId(resp.getReplyPlayResp().getReplyId());
        reply.setMainId(mPlayDetail.getPlayId());
        // The reply text is the content kept when the comment was sent. The box is cleared below
        // only if it still holds that text.
        reply.setReplyContent(mSentContent);
        reply.setUserId(userProfile.getUserId());
        reply.setUserName(userProfile.getUserName());
        reply.setUserHeadPicUrl(userProfile.getUserLogo());
        // The addressee is the author of the comment being answered, or the organizer when the
        // comment is on the event itself, matching what sendActReply sent.
        if (isReply) {
            reply.setToUserId(mToReply.getUserId());
            reply.setToUserName(mToReply.getUserName());
            reply.setToUserHeadPicUrl(mToReply.getUserHeadPicUrl());
        } else {
            reply.setToUserId(mPlayDetail.getSponsorId());
            reply.setToUserName(mPlayDetail.getSponsorName());
            reply.setToUserHeadPicUrl(mPlayDetail.getSponsorHeadPicUrl());
        }
        reply.setReplyTime(System.currentTimeMillis());

        // The comment count and the stored reply list are updated locally; a null reply list is
        // replaced by a new one.
        int num = mPlayDetail.getTotalReplyNum() + 1;
        mPlayDetail.setTotalReplyNum(num);
        List<LocalReply> replyList = mPlayDetail.getReply();
        if (replyList == null) {
            replyList = new ArrayList<LocalReply>();
        }
        replyList.add(reply);
        mPlayDetail.setReply(replyList);
        mTxtMsgNum.setText(num + "条留言");

        mEdtMessage.clearFocus();
        // The box is cleared only if it still holds the sent text, so anything typed while the
        // request was in flight is kept.
        if (mSentContent.equals(mEdtMessage.getText().toString().trim())) {
            mEdtMessage.setText("");
        }
        // Hiding the keyboard, restoring the default hint and clearing isReply make the next send
        // target the event again.
        showOrHideKeyBoard(false);
        mEdtMessage.setHint("我要留言...");
        isReply = false;

        mCommentAdapter.addNew(reply);
        mCommentAdapter.notifyDataSetChanged();
        // Jumping to the last list position and then smooth-scrolling brings the new comment into
        // view.
        mListView.setSelection(mListView.getCount() - 1);
        mListView.smoothScrollToPosition(mListView.getCount() - 1);
        // The comment input bar is swapped back for the join and comment buttons.
        mCommentLay.setVisibility(View.GONE);
        mJoinedLay.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the input method manager's result. onClick relies on the hide result, so the first
     * back tap with the keyboard open only closes the keyboard.
     */
    private boolean showOrHideKeyBoard(boolean show) {
        boolean flag;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            flag = imm.showSoftInput(mEdtMessage, InputMethodManager.SHOW_FORCED);
        } else {
            flag = imm.hideSoftInputFromWindow(mEdtMessage.getWindowToken(), 0);
        }
        return flag;
    }

    @Override
    public void handleCsMessage(int retCode, int what, CsProtocol.CsMessage resp) {
        // The base class handles the response first; this switch then routes it by command, and
        // unknown commands are ignored.
        super.handleCsMessage(retCode, what, resp);
        CsProtocol.Command cmd = resp.getCmd();
        switch (cmd) {
            case CLIENT_ERROR:
                doClientError(resp);
                break;
            case GET_PLAY_DETAIL_RESP:
                setActDetailData(resp);
                break;
            case ATTEND_PLAY_RESP:
                processAttendOrCancle(resp);
                break;
            case REPLY_PLAY_RESP:
                doPlayReplySuccess(resp);
                break;
            case GET_PLAY_REPLY_LIST_RESP:
                setMoreActReplyList(resp);
                break;

            default:
                break;
        }
    }

    private void doClientError(CsProtocol.CsMessage resp) {
        // When offline, a screen that already shows comments explains the problem on the
        // now-enabled footer button. A screen with none uses a toast. When online, the error is
        // only logged.
        if (!CommonUtil.isNetworkConnected(this)) {
            if (mCommentAdapter != null && mCommentAdapter.getCount() > 0) {
                mBtnLoadmore.setEnabled(true);
                mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
                mBarLoadmore.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "网络未连接,点击此处设置网络连接", Toast.LENGTH_SHORT).show();
            }
        } else {
            printLoadFailLog(resp);
        }
    }

    private void processLocation(BDLocation location) {
        // A fresh location is used only if it carries an address string. Otherwise the stored
        // UserLocation supplies all four fields.
        if (location != null && !TextUtils.isEmpty(location.getAddrStr())) {
            // The cast truncates toward zero; for example, 116.40739 degrees becomes 1164073.
            mLatitude = (int) (location.getLatitude() * 10000);
            mLongitude = (int) (location.getLongitude() * 10000);
            mCityName = location.getCity();
            mPoiName = location.getAddrStr();
        } else {
            UserLocation userLocation = LocalData.getUserLocation();
            mCityName = userLocation.getCityName();
            mLatitude = (int) (userLocation.getLatitude() * 10000);
            mLongitude = (int) (userLocation.getLongtitude() * 10000);
            mPoiName = userLocation.getAddress();
        }
    }

    private void attendAct(boolean attend) {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.ATTEND_PLAY_REQ);
        CsProtocol.AttendPlayReq.Builder attendPlayBuilder = reqBuilder.getAttendPlayReqBuilder();
        attendPlayBuilder.clear();
        attendPlayBuilder.setPlayId(mPlayId);
        // The requested state is the opposite of mCurState. The answer arrives as
        // ATTEND_PLAY_RESP.
        attendPlayBuilder.setAttend(attend);
        attendPlayBuilder.setCityName(mCityName);
        attendPlayBuilder.setLongitude(mLongitude);
        attendPlayBuilder.setLatitude(mLatitude);
        attendPlayBuilder.setPoiName(mPoiName);
        sendMessage(reqBuilder);
    }

    private void processAttendOrCancle(CsProtocol.CsMessage resp) {
        if (!resp.hasAttendPlayResp()) {
            printLoadFailLog(resp);
            return;
        }

        boolean flag = resp.getAttendPlayResp().getCurrentAttend();
        // The server's current attendance decides the result. Counters and the avatar list change
        // only when it differs from mCurState, so a response that matches the current state
        // changes nothing.
        if (mCurState != flag) {
            if (!flag) {
                mImgAttend.setImageResource(R.drawable.icon_act_post);
                mTxtAttend.setText(R.string.attend_act);
                int num = mPlayDetail.getTotalAttendNum() - 1;
                mPlayDetail.setTotalAttendNum(num);
                UserProfile profile = LocalData.getUserProfile();
                long myId = profile.getUserId();
                List<LocalGeneral> list = mPlayDetail.getAttendUser();
                // The loop stops right after removing the user's own entry, because continuing a
                // for-each loop after removing an element would throw a
                // ConcurrentModificationException.
                for (LocalGeneral localGeneral : list) {
                    if (localGeneral.getId() == myId) {
                        list.remove(localGeneral);
                        break;
                    }
                }
                mPlayDetail.setAttendUser(list);
                mTxtReaminNum.setText(getActRemainNum(mPlayDetail));

            } else {
                mImgAttend.setImageResource(R.drawable.icon_act_cancle_post);
                mTxtAttend.setText(R.string.exit_act);
                int num = mPlayDetail.getTotalAttendNum() + 1;
                mPlayDetail.setTotalAttendNum(num);
                UserProfile profile = LocalData.getUserProfile();
                LocalGeneral general = new LocalGeneral();
                general.setId(profile.getUserId());
                general.setName(profile.getUserName());
                general.setPicUrl(profile.getUserLogo());

                List<LocalGeneral> list = mPlayDetail.getAttendUser();
                if (list == null) {
                    list = new ArrayList<LocalGeneral>();
                }
                // On joining, the user is inserted at the front so their avatar appears first when
                // the row is rebuilt.
                list.add(0, general);
                mPlayDetail.setAttendUser(list);
                mTxtReaminNum.setText(getActRemainNum(mPlayDetail));
            }
            setAttendList(mPlayDetail);

        }
        mCurState = flag;
    }

    private void sendActReply() {
        // Text is trimmed, so a message of only spaces is rejected with a toast and no request is
        // sent.
        String content = mEdtMessage.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "内容不能为空！", Toast.LENGTH_SHORT).show();
        } else {
            CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.REPLY_PLAY_REQ);
            CsProtocol.ReplyPlayReq.Builder replyPlayBuilder = reqBuilder.getReplyPlayReqBuilder();
            replyPlayBuilder.clear();
            replyPlayBuilder.setPlayId(mPlayId);
            // Kept before sending because the success handler needs the exact text that was
            // submitted.
            mSentContent = content;
            replyPlayBuilder.setReplyContent(content);
            if (isReply) {
                replyPlayBuilder.setToReplyId(mToReply.getReplyId());
                replyPlayBuilder.setToUserId(mToReply.getUserId());
            } else {
                replyPlayBuilder.setToReplyId(0);// 回复活动本身时为0,不需要回复id
                replyPlayBuilder.setToUserId(mPlayDetail.getSponsorId());
            }
            replyPlayBuilder.setCityName(mCityName);
            replyPlayBuilder.setLongitude(mLongitude);
            replyPlayBuilder.setLatitude(mLatitude);
            replyPlayBuilder.setPoiName(mPoiName);
            sendMessage(reqBuilder);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.layout_comment:
                // Both commenting and joining require a head picture. Without one, a dialog offers
                // to open the settings screen.
                if (CommonUtil.checkUserHeadPic()) {
                    mCommentLay.setVisibility(View.VISIBLE);
                    mJoinedLay.setVisibility(View.GONE);
                    mEdtMessage.requestFocus();
                    showOrHideKeyBoard(true);
                } else {
                    showSetImgDialog();
                }
                break;
            case R.id.layout_join:
                if (CommonUtil.checkUserHeadPic()) {
                    attendAct(!mCurState);
                } else {
                    showSetImgDialog();
                }
                break;
            case R.id.more_joind_people:
                // The attendee list screen receives the same playId extra.
                Intent intent = new Intent(this, AttendListActivity.class);
                intent.putExtra("playId", mPlayId);
                startActivity(intent);
                break;
            case R.id.act_organizer_icon:
                gotoPersonInfo(mPlayDetail.getSponsorId(), mPlayDetail.getSponsorName());
                break;
            case R.id.act_orgnizer_name:
                gotoPersonInfo(mPlayDetail.getSponsorId(), mPlayDetail.getSponsorName());
                break;
            case R.id.lay_back:
                // Back only closes the keyboard when one was open; otherwise it finishes the
                // screen.
                if (!showOrHideKeyBoard(false)) {
                    finish();
                }
                break;
            case R.id.btn_send:
                sendActReply();
                break;
            default:
                break;
        }
    }

    /**
     * 设置头像
     */
    private void setUserHead() {
        Intent setIntent = new Intent(this, SettingInfoActivity.class);
        setIntent.putExtra("set_from", 3017);
        startActivity(setIntent);
    }

    /**
     * 弹出未设置头像提示框
     */
    private void showSetImgDialog() {
        // The content is set once without sizing and again with window parameters at 80% of the
        // screen width; for example, a 1080 px screen gives an 864 px wide dialog.
        final Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
        View lay = initDialogView(dialog);
        dialog.setContentView(lay);

        int[] wh = CommonUtil.getScreenWH(this);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (wh[0] * 0.8);
        dialog.setContentView(lay, params);

        dialog.show();
    }

    /**
     * 初始化对话框视图
     * 
     * @param dialog
     * @return
     */
    private View initDialogView(final Dialog dialog) {
        View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
        TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
        txtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming opens the settings screen and then dismisses the dialog.
                setUserHead();
                dialog.cancel();
            }
        });
        return lay;
    }

    /**
     * 跳往个人查看他人信息页面或自己信息页面
     * 
     * @param userId
     * @param userName
     */
    private void gotoPersonInfo(long userId, String userName) {
        UserProfile userProfile = LocalData.getUserProfile();
        long id = userProfile.getUserId();
        // The current user goes to their own blog list; any other user goes to an info page opened
        // with that user's id and name.
        if (id == userId) {
            IntentUtil.gotoMyBlogListActivity(this);
        } else {
            IntentUtil.gotoOtherInfoActivity(this, userId, userName);
        }
    }

    private void loadMoreData() {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_PLAY_REPLY_LIST_REQ);
        CsProtocol.GetPlayReplyListReq.Builder getPlayReplyListBuilder = reqBuilder.getGetPlayReplyListReqBuilder();
        getPlayReplyListBuilder.clear();
        getPlayReplyListBuilder.setPlayId(mPlayId);
        // The next page is requested as replies before the time of the last loaded comment. This
        // requires the adapter to hold at least one item.
        int lastIndex = mCommentAdapter.getCount() - 1;
        LocalReply lastReply = (LocalReply) mCommentAdapter.getItem(lastIndex);
        getPlayReplyListBuilder.setBeforeTime(lastReply.getReplyTime());
        sendMessage(reqBuilder);
    }

    @Override
    public void scrollNext() {
        // Called when paging should continue: it shows the loading state on the footer and then
        // sends the request.
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);
        loadMoreData();
    }

    @Override
    public void onReview(LocalReply localReply) {
        // Selecting a comment makes it the reply target. The hint shows that comment's author, and
        // the input box takes focus.
        isReply = true;
        mToReply = localReply;
        LogUtil.e("blosdev", "---回复--" + mToReply.getUserName() + "--的评论");
        String hint = "回复：" + mToReply.getUserName();
        mEdtMessage.setHint(hint);
        mEdtMessage.requestFocus();
    }

    @Override
    public void onContentLongClick(LocalReply localReply) {
    }
}
