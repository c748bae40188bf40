/*
 * Shows a city- and category-filtered list of activities fetched from the server in pages, with a
 * grid of category labels as the list header and a load-more footer. Requests are built in
 * getAllActivities and answered through handleCsMessage. handleCsMessage sends each reply either
 * to setActivitiesList, which replaces the list, or to setMoreActivitiesList, which appends to it.
 * The choice depends on whether mLastPlayDetail is null. Every path that starts a fresh query
 * clears mLastPlayDetail first, so the reply replaces the list rather than being appended to the
 * old one.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.custom.adapter.ActsAdapter;
import com.zaldario.app.custom.adapter.ActsHeaderAdapter;
import com.zaldario.app.i.OnScrollNext;
import com.zaldario.app.listener.BlogScrollListener;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.ClassTransFormUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.PlayType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity acts as its own listener for three things: taps on the category grid, clicks on
 * title-bar views, and the OnScrollNext callback that asks for the next page.
 */
public class AllActsActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, OnScrollNext, View.OnClickListener {

    private ListView mListView;
    private GridView mGridView;
    private View mHeadView; // ListView头部的Header
    private View mRootView; // ListView尾部，滑到底部时的View
    private Button mBtnLoadmore; // 加载更多点击按钮
    private ProgressBar mBarLoadmore; // 加载更多进度条
    private ActsAdapter mActAdapter; // 活动列表的Adapter
    private BlogScrollListener mScrollListener; // ListView滚动监听
    /**
     * Coordinates are stored as degrees times 10000 and truncated to int by processLocation, so
     * 39.90421 becomes 399042.
     */
    private int mLatitude = 0; // 纬度 
    private int mLongitude = 0; // 经度
    private String mCityName = ""; // 城市
    /**
     * Holds the oldest row of the last page when more pages remain, and is null otherwise. Its
     * createTime is the cursor for the next page, and its nullness tells handleCsMessage whether a
     * reply is a refresh or a continuation.
     */
    private LocalPlayDetail mLastPlayDetail = null; // 最后一个项目的数据
    /**
     * Category sent with every request. getPlayType changes it when a header cell is tapped, and
     * load-more requests keep the current value.
     */
    private CsProtocol.PlayType mCurType = PlayType.PLAY_TYPE_ALL; // 当前活动类型
    
    // 列表Header的适配器
    private ActsHeaderAdapter mHeaderAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_activities_layout);
        
        // 处理位置信息
        processLocation(BaiduLocationUtil.getLastKnownLocation());
        initView();
          
        // 请求获取活动列表
        getAllActivities(mCurType, false);
         
    }

    /*
     * 
     * 页面布局
     */
    private void initView() {
        mViewRight = findViewById(R.id.lay_right);
        mTxtRight = (TextView) findViewById(R.id.txt_right);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mViewBack = findViewById(R.id.lay_back);
        
        mViewChageCity = findViewById(R.id.city_lay);
        mTxtCity = (TextView) findViewById(R.id.txt_city);
        
        mTxtTitle.setText(R.string.activity);
        mViewChageCity.setVisibility(View.VISIBLE);
        mTxtRight.setText(R.string.post_activity);
        mViewRight.setVisibility(View.VISIBLE);
        
        mViewRight.setOnClickListener(this);
        mViewBack.setOnClickListener(this);
        mViewChageCity.setOnClickListener(this);
        mTxtCity.setText(mCityName);
        mListView = (ListView) findViewById(R.id.all_acts_list);
        
        // 活动Header
        mHeadView = LayoutInflater.from(this).inflate(
                R.layout.all_activities_header, null);
        mGridView = (GridView) mHeadView.findViewById(R.id.act_gridview);
        // The category labels come from a string array, in that array's order.
        mHeaderAdapter = new ActsHeaderAdapter(this, getAllActType(),0);
        mGridView.setAdapter(mHeaderAdapter);
        mGridView.setOnItemClickListener(this);
        
        // "加载更多"按钮
        initRootView();
        
        // 添加Header
        mListView.addHeaderView(mHeadView);
        
    }
    /*
     * 
     * 
     * 初始化加载更多块
     */
    private void initRootView() {
        // The footer is inflated once and then removed and re-added as pages arrive. Its button
        // starts disabled and is enabled only for the offline retry message in doClientError.
        mRootView = LayoutInflater.from(this).inflate(
                R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mRootView
                .findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mRootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(
                this, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        mBtnLoadmore.setEnabled(false);
    }
    /*
     * 
     * 
     * 根据不同情况发送请求
     */
    private void getAllActivities(CsProtocol.PlayType playType,
                    boolean isLoadMore) {
        CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.GET_PLAY_LIST_REQ);
        CsProtocol.GetPlayListReq.Builder getPlayListBuilder = reqBuilder.getGetPlayListReqBuilder();
        // The builder is cleared so that fields from an earlier request on the same message
        // builder do not carry over.
        getPlayListBuilder.clear();
        
        // 判断参数，是加载更多还是刷新
        if (isLoadMore) {
            // Paging is by time: the server is asked for entries created before the oldest row
            // already shown. This branch needs a non-null mLastPlayDetail, and scrollNext checks
            // for that.
            getPlayListBuilder.setBeforeTime(mLastPlayDetail.getCreateTime());
        } else {
            // A beforeTime of 0 asks for the first page.
            getPlayListBuilder.setBeforeTime(0);
        }
        getPlayListBuilder.setCityName(mCityName);
        getPlayListBuilder.setLatitude(mLatitude);
        getPlayListBuilder.setLongitude(mLongitude);
        getPlayListBuilder.setPlayType(playType);

        sendMessage(reqBuilder);
    }
    /*
     * 
     * 
     * 显示选取的条目内的活动列表
     */
    private void setActivitiesList(CsProtocol.CsMessage resp) {
        // A reply without a play-list body is only logged, and the list stays as it was.
        if (!resp.hasGetPlayListResp()) {
            printLoadFailLog(resp);
        } else {
            List<LocalPlayDetail> list = ClassTransFormUtil
                    .registerPlayList(resp.getGetPlayListResp().getPlayList());
            // The server marks the end of the list with a trailing entry whose playId is 0.
            if (list != null && list.size() > 0) {
                if (list.size() == 1) {
                    LocalPlayDetail lastPlayDetail = list.get(0);

                    // A page holding only that marker is shown as-is, as one placeholder row, with
                    // no footer and no scroll listener attached.
                    if (lastPlayDetail.getPlayId() == 0l) {

                        mListView.removeFooterView(mRootView);
                        if (mActAdapter == null) {
                            mActAdapter = new ActsAdapter(this, list);
                            mListView.setAdapter(mActAdapter);
                        } else {
                            mActAdapter.clearAll();
                            mActAdapter.addNews(list);
                            mActAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
                // The footer is always removed before it is conditionally re-added, so it is never
                // attached twice.
                mListView.removeFooterView(mRootView);
                boolean hasRoot = false;
                LocalPlayDetail lastPlayDetail = list.get(list.size() - 1);

                // 判断是否有下一页,依据是服务端返回的列表最后一个数据是否为playId为0的空数据
                if (lastPlayDetail.getPlayId() != 0l) {
                    hasRoot = true;
                    mListView.addFooterView(mRootView);
                    mLastPlayDetail = lastPlayDetail;
                } else {
                    hasRoot = false;
                    list.remove(lastPlayDetail);
                    mLastPlayDetail = null;
                }

                // The adapter and scroll listener are built together on the first real page. The
                // scroll listener is wrapped in PauseOnScrollListener so that image loading pauses
                // while scrolling and flinging. Later refreshes reuse both and only swap the data.
                if (mActAdapter == null || mScrollListener == null) {
                    mActAdapter = new ActsAdapter(this, list);
                    mScrollListener = new BlogScrollListener(mActAdapter, true,
                            hasRoot);
                    mScrollListener.setScrollListener(this);
                    mListView.setOnScrollListener(new PauseOnScrollListener(
                            BlosImageLoader.getImageLoader(), true, true,
                            mScrollListener));
                    mListView.setAdapter(mActAdapter);
                } else {
                    mActAdapter.clearAll();
                    mActAdapter.addNews(list);
                    mActAdapter.notifyDataSetChanged();
                }
                // The scroll listener is told on every refresh whether another page exists, so it
                // does not keep the value from an earlier category.
                mScrollListener.setHasMore(hasRoot);
            } else {

                // An empty or null list is replaced by one default-constructed LocalPlayDetail, so
                // the adapter shows a single placeholder row instead of nothing.
                mListView.removeFooterView(mRootView);
                List<LocalPlayDetail> list1 = new ArrayList<LocalPlayDetail>();
                LocalPlayDetail localPlayDetail = new LocalPlayDetail();
                list1.add(localPlayDetail);
                if (mActAdapter == null) {
                    mActAdapter = new ActsAdapter(this, list1);
                    mListView.setAdapter(mActAdapter);
                } else {
                    mActAdapter.clearAll();
                    mActAdapter.addNews(list1);
                    mActAdapter.notifyDataSetChanged();
                }

            }
        }
    }
    /*
     * 
     * 加载更多的处理
     */
    private void setMoreActivitiesList(CsProtocol.CsMessage resp) {
        if (!resp.hasGetPlayListResp()) {
            printLoadFailLog(resp);
        } else {
            List<LocalPlayDetail> list = ClassTransFormUtil
                    .registerPlayList(resp.getGetPlayListResp().getPlayList());
            if (list != null && list.size() > 0) {
                // The footer is reset to its idle label once a page arrives, undoing the loading
                // state that scrollNext set.
                mBtnLoadmore.setText("加载更多");
                mBarLoadmore.setVisibility(View.GONE);
                mBtnLoadmore.setEnabled(false);
                LocalPlayDetail lastPlayDetail = list.get(list.size() - 1);
                
                // 判断是否有下一页,依据是服务端返回的列表最后一个数据是否为playId为0的空数据
                if (lastPlayDetail.getPlayId() == 0l) {
                    mListView.removeFooterView(mRootView);
                    list.remove(lastPlayDetail);
                    mLastPlayDetail = null;
                    mScrollListener.setHasMore(false);
                } else {
                    mLastPlayDetail = lastPlayDetail;
                    mScrollListener.setHasMore(true);
                }

                // New rows are appended after the existing ones rather than replacing them.
                mActAdapter.addNews(list);
                mActAdapter.notifyDataSetChanged();
            } else {
                // An empty continuation page is treated as a failure. The footer shows an error
                // text, and mLastPlayDetail keeps its old value.
                printLoadFailLog(resp);
                mBtnLoadmore.setText("加载失败,请稍后再试");
                mBarLoadmore.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void handleCsMessage(int what, int arg2, CsProtocol.CsMessage resp) {
        super.handleCsMessage(what, arg2, resp);
        CsProtocol.Command cmd = resp.getCmd();
        switch (cmd) {
        case CLIENT_ERROR:
            doClientError(resp);
            break;
        case GET_PLAY_LIST_RESP:
            // The routing depends only on the current state, not on anything in the reply, so
            // clearing mLastPlayDetail before a fresh request is what makes its reply replace the
            // list.
            if (mLastPlayDetail == null) {
                setActivitiesList(resp);
            } else {
                setMoreActivitiesList(resp);
            }
            break;
        default:
            break;
        }
    }

    private void doClientError(CsProtocol.CsMessage resp) {
        // Only a lost network gets a visible message; any other client error is just logged.
        if (!CommonUtil.isNetworkConnected(this)) {
            // 网络断开的情况
            if (mLastPlayDetail != null) {
            
                mBtnLoadmore.setEnabled(true);
                mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
                mBarLoadmore.setVisibility(View.GONE);
            } else {
                // 进行提示
                Toast toast = Toast.makeText(this, "网络未连接,点击此处设置网络连接",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        } else {
            // 其它的错误
 
            printLoadFailLog(resp);
        }

    }
    /*
     * 
     * 活动种类
     */
    private List<String> getAllActType() {
        // Copies the resource array into a list in the same order, so grid position i maps to
        // typeValue[i].
        String[] typeValue = getResources().getStringArray(R.array.act_list_value);
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < typeValue.length; i++) {
            list.add(typeValue[i]);
        }

        return list;
    }

    /*
     * 
     * 根据条目位置匹配活动种类
     */
    private void getPlayType(int position) {
        String type = (String) mHeaderAdapter.getItem(position);

        // The type is chosen by comparing the tapped label's text with named string resources. Any
        // label that matches none of them falls through to PLAY_TYPE_OTHER.
        if (type.equals(getResources().getString(R.string.play_type_all))) {
            mCurType = PlayType.PLAY_TYPE_ALL;
        } else if (type
                .equals(getResources().getString(R.string.play_type_sport))) {
            mCurType = PlayType.PLAY_TYPE_SPORT;
        } else if (type
                .equals(getResources().getString(R.string.play_type_eat))) {
            mCurType = PlayType.PLAY_TYPE_FOOD;
        } else if (type.equals(getResources()
                .getString(R.string.play_type_movie))) {
            mCurType = PlayType.PLAY_TYPE_MOVIE;
        } else if (type.equals(getResources().getString(
                R.string.play_type_study))) {
            mCurType = PlayType.PLAY_TYPE_STUDY;
        } else if (type.equals(getResources().getString(
                R.string.play_type_sing))) {
            mCurType = PlayType.PLAY_TYPE_SING;
        } else if (type.equals(getResources().getString(
                R.string.play_type_coffee))) {
            mCurType = PlayType.PLAY_TYPE_COFFEE;
        } else if (type.equals(getResources().getString(
                R.string.play_type_salon))) {
            mCurType = PlayType.PLAY_TYPE_SALON;
        } else if (type
                .equals(getResources().getString(R.string.play_type_talk))) {
            mCurType = PlayType.PLAY_TYPE_TALK;
        } else {
            mCurType = PlayType.PLAY_TYPE_OTHER;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // The tapped cell is marked as selected and the grid redrawn before the new query is sent.
        mHeaderAdapter.setSelectPos(position);
        mHeaderAdapter.notifyDataSetChanged();

        // 根据不同的位置，置不同的类型
        getPlayType(position);

        // Cleared so the reply for the new category replaces the list instead of being appended to
        // the old category's rows.
        mLastPlayDetail = null;

        // 根据选取发送请求
          getAllActivities(mCurType, false);
    }

    @Override
    public void scrollNext() {
        // Without a cursor there is no next page, so the callback does nothing.
        if (mLastPlayDetail == null) {
            return;
        }
        mBtnLoadmore.setText("正在加载中. . .");
        mBarLoadmore.setVisibility(View.VISIBLE);
        // The button is disabled while the request is in flight; setMoreActivitiesList leaves it
        // disabled when the page arrives.
        mBtnLoadmore.setEnabled(false);
        getAllActivities(mCurType, true);
        
    }
/*
 * 
 * 处理定位信息，无定位结果时使用本地保存的位置
 */
    private void processLocation(BDLocation location) {
        // A missing fix, or one without an address string, falls back to the location saved in
        // LocalData.
        if (location == null || TextUtils.isEmpty(location.getAddrStr())) {

            UserLocation userLocation = LocalData.getUserLocation();
            mCityName = userLocation.getCityName();
            // The saved coordinates are scaled by 10000.0 and truncated, the same encoding as the
            // live fix below.
            mLatitude = (int) (userLocation.getLatitude() * 10000.0);
            mLongitude = (int) (userLocation.getLongtitude() * 10000.0);

        } else {

            // Live fix: degrees times 10000, truncated to int, with the city taken from the same
            // fix.
            mLatitude = (int) (location.getLatitude() * 10000);
            mLongitude = (int) (location.getLongitude() * 10000);
            mCityName = location.getCity();

        }
    }
/*
 * 
 * 对事件进行处理
 */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.lay_right:
            Intent intent = new Intent(this, PostActActivity.class);
            // The request codes 3009 and 3013 are matched in onActivityResult to decide how to
            // refresh.
            startActivityForResult(intent, 3009);
            break;
        case R.id.lay_back:
            finish();
            break;
        case R.id.city_lay:
            Intent cityIntent = new Intent(this, SelectCityActivity.class);
            startActivityForResult(cityIntent, 3013);
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the list and the city unchanged.
        if (resultCode == RESULT_OK) {
            // Both refresh paths below request the first page, so the cursor is cleared first to
            // route their replies to setActivitiesList.
            mLastPlayDetail = null;
            if (requestCode == 3009) {
                getAllActivities(mCurType, false);
            } else if (requestCode == 3013) {
                // The city returned under the "cityName" extra replaces the current one. The label
                // is updated, and the category and coordinates already in effect are reused for
                // the new request.
                mCityName = data.getStringExtra("cityName");
                mTxtCity.setText(mCityName);
                getAllActivities(mCurType, false);
            }

        }

    }

  
}
