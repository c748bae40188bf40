/*
 * Backs a list of topics: each row shows the topic name, its description, a blog counter that is
 * hidden when the count is zero, and an icon taken from the first picture URL. Tapping a row opens
 * that topic's list. The adapter works directly on the list passed to its constructor, and neither
 * add method calls notifyDataSetChanged, so callers must refresh the view themselves after adding.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.util.IntentUtil;

import java.util.List;

/**
 * 发现界面话题列表的adapter
 * 
 */
public class FindAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Shared with the caller, not copied; getListData returns this same instance. A null list is
     * reported by getCount as zero rows, but the add methods and getItem dereference it and throw.
     */
    private List<LocalTopicDetail> mListData;

    public FindAdapter(Context context, List<LocalTopicDetail> list){
        mContext = context;
        mListData = list;
    }

    public List<LocalTopicDetail> getListData() {
        return mListData;
    }

    public void addNews(List<LocalTopicDetail> list){
        mListData.addAll(list);
    }

    public void insertItem(LocalTopicDetail localTopicDetailList){
        // Puts the topic at index 0, shifting every existing row down by one position.
        mListData.add(0, localTopicDetailList);
    }

    @Override
    public int getCount() {
        return mListData != null ? mListData.size() :  0;
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever rows are inserted at
        // the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are inflated and looked up only for a new row. A recycled row reuses the Holder
        // kept in its tag.
        if(convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.find_list_item, parent, false);
            holder.topicIcon = (ImageView) convertView.findViewById(R.id.topic_icon);
            holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
            holder.topicDesc = (TextView) convertView.findViewById(R.id.topic_desc);
            holder.blogTotalNum = (TextView) convertView.findViewById(R.id.topic_blog_counter);
            convertView.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        final LocalTopicDetail topicDetail = mListData.get(position);
        //name
        holder.topicName.setText(topicDetail.getTopicName());
        //desc
        holder.topicDesc.setText(topicDetail.getTopicDesc());
        //number
        if (topicDetail.getTotalBlogCount() > 0) {
            // Both branches set visibility because rows are recycled. A count of 5 shows "5条",
            // while zero or a negative count hides the view.
            holder.blogTotalNum.setVisibility(View.VISIBLE);
            holder.blogTotalNum.setText(topicDetail.getTotalBlogCount() + "条");
        }else{
            holder.blogTotalNum.setVisibility(View.GONE);
        }
        //image
        holder.topicIcon.setImageResource(R.drawable.icon_head_no_img);
        // The placeholder set just before always comes first, so a recycled row never keeps the
        // previous topic's icon. Only a non-empty first URL starts a load, and later URLs are
        // ignored.
        List<String> list = topicDetail.getPicUrl();
        if(list != null && list.size() > 0){
            if(!TextUtils.isEmpty(list.get(0))){
                BlosImageLoader.getImageLoader().displayImage(list.get(0), holder.topicIcon);
            }
        }
        //click event
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the topicDetail captured for this binding. The listener is replaced
                // each time the row is rebound.
                IntentUtil.gotoTopicListActivity(mContext, topicDetail);
            }
        });

        return convertView;
    }

    class Holder{
        ImageView topicIcon;
        TextView topicName;
        TextView topicDesc;
        TextView blogTotalNum;
    }
}
