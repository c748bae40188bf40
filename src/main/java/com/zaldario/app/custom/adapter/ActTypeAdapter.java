/*
 * Adapter that lists activity-type labels from a list of strings, showing each label with a
 * matching icon in the select_act_type layout. getView inflates a row once, caches its two views
 * in a Holder stored as the view tag, and reads that Holder back when the row is reused.
 * getImgResId maps a label to a drawable by comparing it with the localized play_type strings.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;

import java.util.List;

public class ActTypeAdapter extends BaseAdapter {
    private Context  mContext;
    /**
     * The backing list is held by reference, not copied; getCount and getView read it directly, so
     * changes to the caller's list appear on the next refresh.
     */
    private List<String> mListData;

    public ActTypeAdapter(Context context, List<String> list) {
        mContext = context;
        mListData = list;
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
     * Compares against the current localized strings, so labels must come from the same resources;
     * a label that matches nothing returns 0. Each branch fetches its string again.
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
        }
        return  resId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row already carries its Holder as its tag, which skips inflation and
        // findViewById.
        if(convertView==null){
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_act_type, null);
            holder.actIcon = (ImageView)convertView.findViewById(R.id.act_type_icon);
            holder.actType = (TextView)convertView.findViewById(R.id.act_type_name);

            convertView.setTag(holder);
        }else{
            holder = (Holder)convertView.getTag();
        }
        String value = mListData.get(position);
        holder.actType.setText(mListData.get(position));

        // The icon is set on every bind because a reused row still shows the icon of its previous
        // position.
        holder.actIcon.setImageResource(getImgResId(value));
        return convertView;
    }

    class Holder{
        ImageView actIcon;
        TextView actType;
    }
}
