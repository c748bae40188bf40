/*
 * Adapter for the activity list, backed by LocalPlayDetail entries; an entry with playId 0 is
 * drawn as a no-data placeholder and any other as an item row. getItemViewType and
 * getViewTypeCount let the list recycle rows only within the same kind, so getView can cast a
 * reused row's tag to Holder for item rows. Binding an item fills the title, address and a time
 * string built by getActTime, getActHoldTime and getWeekOfDate, loads the picture through
 * BlosImageLoader, and opens the detail screen on click. addNews and clearAll change the list
 * without notifying, so callers refresh the view themselves.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.PlayImageUtil;

import java.util.Calendar;
import java.util.List;

public class ActsAdapter extends BaseAdapter {
    private Context  mContext;
    private List<LocalPlayDetail> mListData;

    public ActsAdapter(Context context, List<LocalPlayDetail> list) {
        mContext = context;
        mListData = list;
    }
    /**
     * Appends to the list passed to the constructor; callers must call notifyDataSetChanged
     * afterwards for the list to redraw.
     */
    public void addNews(List<LocalPlayDetail> list){
        mListData.addAll(list);
    }
    public void clearAll(){
        mListData.clear();
    }
    @Override
    public int getCount() {
        return mListData!=null? mListData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        LocalPlayDetail localPlayDetail = mListData.get(position);
        int type ;
        // Type values 0 and 1 must stay below getViewTypeCount, which returns 2.
        if(localPlayDetail.getPlayId() == 0){
            type = 0;
        }else{
            type = 1;
        }
        return type;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // holder stays null for placeholder rows; the binding below only reads it when playId
            // is non-zero, the same test that selected type 1.
            Holder holder = null;
            int curType = getItemViewType(position);
        if(convertView==null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            switch(curType){
                case 0:
                    convertView = inflater.inflate(R.layout.act_list_no_data, null);
                    break;
                case 1:
                    holder = new Holder();
                    convertView  = inflater.inflate(R.layout.all_activities_list_item, null);
                    holder.actImage  = (ImageView) convertView.findViewById(R.id.act_thumbnail);
                    holder.actTitle = (TextView)convertView.findViewById(R.id.act_title);
                    holder.actTime = (TextView)convertView.findViewById(R.id.act_time);
                    holder.actAddress = (TextView)convertView.findViewById(R.id.act_address);
                    convertView.setTag(holder);
                    break;
            }
        }else{
            switch (curType){
                case 0:
                    break;
                case 1:
                    holder = (Holder)convertView.getTag();
                    break;
            }
        }
        final LocalPlayDetail playDetail = mListData.get(position);
        if(playDetail.getPlayId() != 0){
            ImageView imageView = holder.actImage;
            // The default image is set first so a reused row does not keep its previous picture
            // while the load runs.
            imageView.setImageResource(R.drawable.icon_play_img_default);
            setPlayImg(playDetail, imageView);
            holder.actTitle.setText(playDetail.getPlayName());
            String time =getActTime(playDetail);
            holder.actTime.setText(time);
            holder.actAddress.setText(playDetail.getAddress());
            // The listener is replaced on each bind so a recycled row opens the detail of its
            // current entry.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtil.gotoActDetail(mContext, playDetail.getPlayId());
                }
            });
        }
        return convertView;
    }
    private void setPlayImg(LocalPlayDetail playDetail, final ImageView imageView){
        String imgUrl= playDetail.getPicUrl();
        // A null or empty URL falls back to the image address that PlayImageUtil gives for the
        // play type.
        if(TextUtils.isEmpty(imgUrl)){
            PlayImageUtil imageUtil = new PlayImageUtil();
            imgUrl= imageUtil.getPlayImage(playDetail.getPlayType());
        }
        BlosImageLoader.getImageLoader().displayImage(imgUrl, imageView, new BlosImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A null or recycled bitmap is ignored, which leaves the default image in place.
                if(loadedImage!=null && !loadedImage.isRecycled()){
                    imageView.setImageBitmap(loadedImage);
                }
            }
        });
    }
    private String  getActTime(LocalPlayDetail live){
        String playTime = "";
        long beginTime = live.getBeginTime();
        long endTime = live.getEndTime();
        // Text appears only when exactly one of begin and end is set; if both or neither are
        // non-zero the result is empty. For example, begin 0 with an end time set shows the end
        // time.
        if(beginTime!=0 && endTime==0){
            playTime= getActHoldTime(beginTime);
        }else if(beginTime==0 && endTime!=0){
            playTime=  getActHoldTime(endTime);
        }
        return playTime;
    }
    public String getActHoldTime(long time){
        Calendar presentTime = Calendar.getInstance();
        Calendar curCal = Calendar.getInstance();
        curCal.setTimeInMillis(time);
        int cur_year = curCal.get(Calendar.YEAR);
        int present_year = presentTime.get(Calendar.YEAR);
        String txsj = "";
        // The same calendar year uses play_detail_format2 and other years use play_detail_format;
        // both are followed by the weekday and the blog_time_2_days_format part, separated by
        // spaces.
        if(cur_year == present_year){
            txsj = new StringBuilder().append(CommonUtil.getFormatTime(mContext, time, R.string.play_detail_format2))
                    .append(" ").append(getWeekOfDate(time)).append(" ").append(CommonUtil.getFormatTime(mContext, time, R.string.blog_time_2_days_format)).toString();
        }else{
            txsj = new StringBuilder().append(CommonUtil.getFormatTime(mContext, time, R.string.play_detail_format))
                    .append(" ").append(getWeekOfDate(time)).append(" ").append(CommonUtil.getFormatTime(mContext, time, R.string.blog_time_2_days_format)).toString();
        }
        return txsj;
    }
    public String getWeekOfDate(long time) {
        String[] weekDays = mContext.getResources().getStringArray(R.array.week_day);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so w is 0 to 6; week_day needs seven entries
        // starting with Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        return weekDays[w];
    }

    class Holder{
        ImageView actImage;
        TextView actTitle;
        TextView actTime;
        TextView actAddress;
    }
}
