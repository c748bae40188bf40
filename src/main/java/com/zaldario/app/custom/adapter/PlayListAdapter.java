/*
 * Lists play entries from CsProtocol.PlayDetail, each row showing a picture, name and description,
 * and a tap opening the play's detail page by play id through IntentUtil. getCount leaves out a
 * trailing element whose play id is 0. That element stays in the held list and getItem can still
 * reach it, but it is never bound to a row. Rows are reused through a Holder kept as the view tag,
 * and addNews appends to the caller's list.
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
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.List;

/** 我的已开启的玩法列表 
 * */
public class PlayListAdapter extends BaseAdapter {

	private List<CsProtocol.PlayDetail> mListData;
	private Context mContext;
	
	public PlayListAdapter(Context context , List <CsProtocol.PlayDetail>  listData ){
		mContext = context;
		mListData = listData;
	}
	
	public List<CsProtocol.PlayDetail> getListData(){
		return mListData;
	}

	
	public void addNews(List <CsProtocol.PlayDetail> listData){
		mListData.addAll(listData);
	}

	@Override
	public int getCount() {
		// Null or empty lists return zero before the last element is read, which would otherwise
		// fail on index -1.
		if (mListData == null || mListData.size() <= 0)
			 return 0;
		
		// Only the last element is examined: four elements ending with play id 0 give a count of
		// 3, so rows 0 to 2 are shown.
		CsProtocol.PlayDetail fristPlayDetail = mListData.get(mListData.size() -1);
		int size = 0;
		
		if(fristPlayDetail.getPlayId() == 0)
			 size =  mListData.size() - 1;
		else 
			 size =  mListData.size();		 
		
		return size;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		if(null == convertView){
			holder = new Holder();
			
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.my_play_list_item, null);
			holder.playIcon = (ImageView) convertView.findViewById(R.id.my_fan_head_img);
			holder.playName = (TextView) convertView.findViewById(R.id.my_fan_name);
			holder.playDesc = (TextView) convertView.findViewById(R.id.my_fan_desc);
			holder.playGo = (ImageView)convertView.findViewById(R.id.add_my_fan); 
			holder.line =  convertView.findViewById(R.id.interval_line);
			convertView.setTag(holder);
		} else{
			holder = (Holder) convertView.getTag();
		}
		
		// The first row hides its divider; the else branch restores it on recycled views.
		if(0 == position)
			holder.line.setVisibility(View.GONE); 
		else
			holder.line.setVisibility(View.VISIBLE); 
		
		final CsProtocol.PlayDetail playDetail = mListData.get(position);
		final String imgUrl = playDetail.getPicUrl();
		final ImageView imageView = holder.playIcon;
		// The default play picture is set before loading so a reused row never shows the previous
		// play's image.
		imageView.setImageResource(R.drawable.icon_play_img_default);
		if (! TextUtils.isEmpty(imgUrl) ) {
			BlosImageLoader.getImageLoader().displayImage(imgUrl, imageView,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// A recycled bitmap cannot be drawn, so only a live one is set.
							if (loadedImage != null && loadedImage.isRecycled() == false) {
							
								imageView.setImageBitmap(loadedImage);
							}
						}
					});
		}
		
		// Clearing first keeps empty names and descriptions from showing a recycled row's text.
		holder.playName.setText("");
		if(! TextUtils.isEmpty(playDetail.getPlayName()) )
			holder.playName.setText(playDetail.getPlayName());
			
		holder.playDesc.setText("");
		if(! TextUtils.isEmpty(playDetail.getPlayDesc()))
			holder.playDesc.setText(playDetail.getPlayDesc());
		
		// The click listener is replaced on every bind so it opens the play now at this position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentUtil.gotoActDetail(mContext, playDetail.getPlayId());
			}
		});

		return convertView;
	}
	
	class Holder{
		ImageView playIcon;
		TextView playName;
		TextView playDesc;
		ImageView playGo;
		View line;
	}
	 
}
