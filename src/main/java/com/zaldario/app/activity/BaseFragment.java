/*
 * Base fragment that builds one shared screen layout (a content area, a list with a load-more
 * footer, and a loading text) and reuses that view each time the fragment's view is created again.
 * Outgoing protocol messages go through the host activity, tagged with the activity's current
 * position. The response, title bar, right-click, back, refresh and initData hooks only log or do
 * nothing here, so subclasses override the ones they need. On a failed load, the loading text or
 * footer button becomes a retry action or a link to the system settings. mActivity is set in
 * onCreate and is used as the footer's context, so onCreate must run before onCreateView.
 */
package com.zaldario.app.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.listener.LoadMoreClickListener;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

public class BaseFragment extends Fragment {
	private final String TAG = "BaseFragment";
	/**
	 * Set in onCreate by casting getActivity(), so the host must be a BaseFragmentActivity or the
	 * cast throws ClassCastException.
	 */
	protected BaseFragmentActivity mActivity;
	private View mView;
	protected ListView mListView;
	protected LinearLayout mLayContent;
	protected TextView mTxtLoading;
	
	private View mFootView;
	private ProgressBar mBarLoadmore;
	private Button mBtnLoadmore;
	protected boolean isLoadSuccess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseFragmentActivity) getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated only on the first call. Later calls return the same view after detaching it
		// from its old parent, because Android refuses to add a view that still has a parent.
		if (mView == null) {
			mView = inflater.inflate(R.layout.blos_fragment_base, container, false);
			mLayContent = (LinearLayout) mView.findViewById(R.id.fragment_content);
			mListView = (ListView) mView.findViewById(R.id.listview);
			mTxtLoading = (TextView) mView.findViewById(R.id.blos_txt_loading);
			// Built once with the view and kept under the list, so its button state survives reuse.
			initFootView();
		} else {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null)
				parent.removeView(mView);
		}
		return mView;
	}
	
	/**
	 * 增加加载更多按钮
	 */
	private void initFootView() {
		// Needs mListView and mActivity to be set already. The button starts disabled with the
		// progress bar hidden, and nothing in this class enables it. Both views go to
		// LoadMoreClickListener. The footer is added while the view is being created; on older
		// platform versions a ListView footer must be added before setAdapter.
		mFootView = LayoutInflater.from(mActivity).inflate(R.layout.listview_loadmore_foot, null);
        mBarLoadmore = (ProgressBar) mFootView.findViewById(R.id.loadmore_bar);
        mBtnLoadmore = (Button) mFootView.findViewById(R.id.btn_loadmore);
        mBtnLoadmore.setText("加载更多");
        mBarLoadmore.setVisibility(View.GONE);
        LoadMoreClickListener moreClickListener = new LoadMoreClickListener(mActivity, mBarLoadmore, mBtnLoadmore);
        mBtnLoadmore.setOnClickListener(moreClickListener);
        mBtnLoadmore.setEnabled(false);
        mListView.addFooterView(mFootView);
	}

	/**
	 * The host activity.
	 */
	public BaseFragmentActivity getBaseFragmentActivity() {
		// Reads getActivity() again on every call instead of returning the cached mActivity, so it
		// returns null once the fragment is detached.
		return (BaseFragmentActivity) getActivity();
	}

	public void sendMessage(int arg, CsProtocol.CsMessage.Builder realMsgBuilder) {
		// The position is read from the activity at send time, not cached. The one-argument
		// overload sends arg as 0.
		int postion = mActivity.getCurrentPostion();
		mActivity.sendMessage(postion, arg, realMsgBuilder);
	}
	
	public void sendMessage(CsProtocol.CsMessage.Builder realMsgBuilder) {
		sendMessage(0, realMsgBuilder);
	}

	/**
	 * Replaces whatever is in the content area with a single view. It works only after
	 * onCreateView has assigned mLayContent.
	 */
	public void setFragmnetContentView (View view) {
		mLayContent.removeAllViews();
		mLayContent.addView(view);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.d(TAG, "Destroyed fragment " + getClass().getSimpleName());
	}

	/**
	 * 响应协议
	 * @param resp
	 */
	public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
		LogUtil.d(TAG, getClass().getSimpleName() + " handle response " + resp.getCmd());
	}

	/**
	 * 点击TitleBar
	 */
	public void onClickTitleBar() {
		LogUtil.d(TAG, "TitleBar click");
	}
	
	/**
	 * 点击右键
	 * @param v
	 */
	public void onRightClick(View v) {
		LogUtil.d(TAG, "Right click");
	}
	
	/**
	 * 点击返回
	 */
	public void onBackClick() {
		LogUtil.d(TAG, "Back click");
	}
	
	/**
	 * 刷新当前页面
	 * @param intent
	 */
	public void onRefresh(Intent intent) {
		LogUtil.d(TAG, "refresh page");
	}
	
	/**
	 * 初始化数据,各个子类复写
	 */
	public void initData(){}
	
	/**
	 * 数据请求失败时显示界面
	 * @param isConnected 是否已开启网络
	 * @param resp
	 */
	public void loadDataFailed(boolean isConnected, CsProtocol.CsMessage resp) {
		// The loading text is enabled and shown in both branches. When connected, resp is
		// dereferenced, so it must be non-null. Without a common response, the text stays at the
		// default failure message. With one, the activity maps its result code to a message.
		// Tapping then calls initData again. When offline, resp is not read.
		mTxtLoading.setEnabled(true);
		mTxtLoading.setVisibility(View.VISIBLE);
		if (isConnected) {
			String strError = "加载失败";
				if (resp.hasCommonResp()) {
					strError = mActivity.getErrorString(resp.getCommonResp().getResult());
				}
	        mTxtLoading.setText(strError + "\n\n点击屏幕尝试重新获取数据");
	        mTxtLoading.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                initData();
	            }
	        });
		} else {
			// 未打开网络连接
	        mTxtLoading.setText("\n\n网络未连接\n\n点击屏幕尝试设置网络连接");
	        mTxtLoading.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	                // SDK_INT above 10 (API 11 and later) opens the general settings screen. API
	                // 10 and below opens the wireless settings screen.
	                if(Build.VERSION.SDK_INT > 10){
	                    startActivity(new Intent(Settings.ACTION_SETTINGS));
	                }else{
	                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	                }
	            }
	        });
		}
	}
	
	/**
	 * 加载更多数据失败处理
	 * @param isConnected
	 * @param resp
	 */
	public void loadMoreFailed(boolean isConnected, CsProtocol.CsMessage resp) {
		// When connected, only the text and progress bar change, so the LoadMoreClickListener from
		// initFootView stays on the button. When offline, that listener is replaced by one that
		// opens the system settings.
		if (isConnected) {
			mBtnLoadmore.setText("加载更多失败,请稍后再试");
			mBarLoadmore.setVisibility(View.GONE);
		} else {
			mBtnLoadmore.setText("网络未连接,点击此处设置网络连接");
			mBarLoadmore.setVisibility(View.GONE);
			mBtnLoadmore.setOnClickListener(new View.OnClickListener() {
				
                @Override
                public void onClick(View arg0) {
                    if(Build.VERSION.SDK_INT > 10){
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }else{
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                }
            });
		}
	}
}
