/*
 * Click handler that opens either a topic list or a blog detail screen, chosen by the type of
 * object stored as the clicked view's tag.
 */
package com.zaldario.app.listener;

import android.content.Context;
import android.view.View;

import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.util.IntentUtil;

public class BlosAdvertClickListener implements View.OnClickListener {

    private Context mContext;
    
    public BlosAdvertClickListener(Context mContext){
        this.mContext=mContext;
    }
    @Override
    public void onClick(View v) {
        // Tags of any other type, including null, fall through and the click does nothing.
        Object tag=v.getTag();
        if(tag instanceof LocalTopicDetail){
            LocalTopicDetail detail=(LocalTopicDetail) tag;
            IntentUtil.gotoTopicListActivity(mContext, detail);
        }else if(tag instanceof LocalBlogDetail){
            LocalBlogDetail blogDetail=(LocalBlogDetail) tag;
            IntentUtil.gotoBlogDetail(mContext, blogDetail, -1, false);
        }
    }

}
