/*
 * Turns a load-more button into a network-settings shortcut. The first click shows a not-connected
 * message and hides the spinner, then swaps the button's listener so that later clicks open system
 * settings.
 */
package com.zaldario.app.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * 点击加载更多监听器
 */

public class LoadMoreClickListener implements View.OnClickListener {

    private Button mBtnLoadMore;
    private ProgressBar mProgressBar;
    private Context context;
    public static final int MORE = 0;
    public static final int SETTINGS = 1;

    public LoadMoreClickListener(Context context, ProgressBar mProgressBar, Button mBtnLoadMore) {
        this.context = context;
        this.mProgressBar = mProgressBar;
        this.mBtnLoadMore = mBtnLoadMore;
    }

    @Override
    public void onClick(View v) {
        mBtnLoadMore.setText("网络未连接,点击此处设置网络连接");
        mProgressBar.setVisibility(View.GONE);
        // The new listener is set on mBtnLoadMore, not on v, so the switch only shows up on that
        // button.
        mBtnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // API levels above 10 open the general settings screen, and older ones open the
                // wireless settings.
                if (Build.VERSION.SDK_INT > 10) {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else {
                    context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });
    }
}
