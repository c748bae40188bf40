/*
 * Adapter for the row of activity-type headers: each string gets a square icon and a label in
 * all_activities_header_item, and the entry at selectPos gets the play_type_sel background. The
 * icon edge is computed once in the constructor from the screen size and applied to every row in
 * getView. add replaces the contents and refreshes, while setSelectPos only stores the index, so a
 * caller that changes the selection must refresh the list to see it.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.util.CommonUtil;

import java.util.List;

public class ActsHeaderAdapter extends BaseAdapter {
    private Context  mContext;
    private List<String> mListData;
    /**
     * Index of the highlighted entry; an index outside the list highlights nothing.
     */
    private int selectPos = 0;
    private int imgWidth = 0;

    public ActsHeaderAdapter(Context context, List<String> list, int selectpos) {
        mContext = context;
        mListData = list;
        selectPos = selectpos;
        initDimen();
    }


    private void initDimen(){
         // The first value from getScreenWH minus dip2px of 120, split into five; for example,
         // 1080 and 360 give 144 pixels per icon.
         imgWidth = (CommonUtil.getScreenWH(mContext)[0] - CommonUtil.dip2px(mContext, 120))/5;

    }

    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }

    /**
     * Clears and refills the same list object the caller passed in, then redraws.
     */
    public void add(List<String> list){
        mListData.clear();
        mListData.addAll(list);
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Same label mapping as the type picker, plus play_type_all; a label that matches nothing
     * gives 0.
     */
    private int getImgResId(String type){
        int resId = 0;
        if(type.equals(mContext.getResources().getString(R.string.play_type_eat))){
            resId = R.drawable.icon_act_food;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_sport))){
            resId = R.drawable.icon_act_sport;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_movie))){
            resId = R.drawable.icon_act_movie;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_study))){
            resId = R.drawable.icon_act_study;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_sing))){
            resId = R.drawable.icon_act_sing;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_coffee))){
            resId = R.drawable.icon_act_coffee;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_salon))){
            resId = R.drawable.icon_act_salon;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_talk))){
            resId = R.drawable.icon_act_talk;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_other))){
            resId = R.drawable.icon_act_other;
        }else if(type.equals(mContext.getResources().getString(R.string.play_type_all))){
            resId = R.drawable.icon_act_all;
        }
        return  resId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if(convertView==null){
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.all_activities_header_item, null);
            holder.actIcon = (ImageView)convertView.findViewById(R.id.act_icon);
            holder.actType = (TextView)convertView.findViewById(R.id.act_cate_name);
            holder.actLay = (View)convertView.findViewById(R.id.act_type_lay);
            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }

        // The cast requires the icon's parent in the layout to be a LinearLayout, and equal width
        // and height keep the icon square.
        LinearLayout.LayoutParams lay = (LinearLayout.LayoutParams) holder.actIcon.getLayoutParams();
        lay.width = imgWidth;
        lay.height = imgWidth;
        holder.actIcon.setLayoutParams(lay);
        String type = mListData.get(position);
        holder.actType.setText(type);
        holder.actIcon.setImageResource(getImgResId(type));
        // The background is set or cleared on every bind because recycled rows keep their old
        // highlight; resource 0 removes it.
        if(selectPos==position){
            convertView.setBackgroundResource(R.drawable.play_type_sel);
        }else{
            convertView.setBackgroundResource(0);
        }

        return convertView;
    }

    class Holder{
        ImageView actIcon;
        TextView actType;
        View    actLay;
    }
}
