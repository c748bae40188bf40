/*
 * Builds a discovery list of activity cards framed by two "view all" rows. The constructor
 * reshapes the given list so that its first and last entries are copies of the first activity,
 * acting as placeholders. getView draws those two positions as links reading "view all N
 * activities", where N is the total passed to the constructor. Every other position shows an
 * activity's image, category, name, start time, address and seats. addNews inserts more activities
 * before the trailing placeholder so the link stays last.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.PlayImageUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.List;

public class DiscoveryAdapter extends BaseAdapter {
	private Context mContext;
	private List<LocalPlayDetail> mListData;
	/**
	 * Height in pixels for each card image, computed once from the screen width.
	 */
	private int width = 0;
	private int mTotalCount;

	public DiscoveryAdapter(Context context, List<LocalPlayDetail> list,
			int totalCount) {
		this.mContext = context;
		initList(list);
		width = getImageWh();
		this.mTotalCount = totalCount;
	}

	/**
	 * 初始化列表数据
	 * 
	 * @param list
	 */
	private void initList(List<LocalPlayDetail> list) {
		// A single activity is kept; longer odd lists drop their last one.
		if (list.size() >= 1) {
			// The list passed in is changed in place and kept as mListData. Example: [a,b,c,d,e]
			// loses e, then gains a at both ends, giving [a,a,b,c,d,a], so positions 1 to 4 show
			// a,b,c,d; [a] becomes [a,a,a]. An empty list leaves mListData null, and getCount then
			// returns 0.
			if (list.size() % 2 == 1 && list.size() > 1) {
				list.remove(list.size() - 1);
				mListData = list;
			} else {
				mListData = list;
			}
			// These two copies only fill the placeholder positions; getView never reads their
			// data.
			mListData.add(0, list.get(0));
			mListData.add(list.get(0));
		}
	}

	/**
	 * 获取图片的大小
	 * 
	 * @return
	 */
	private int getImageWh() {
		// Half the screen width less 33 dp, rounded down; e.g. a 1080 px screen where 33 dp is 99
		// px gives (1080-99)/2 = 490.
		int w = CommonUtil.getScreenWH(mContext)[0];
		int imgWidth = w - CommonUtil.dip2px(mContext, 33f);
		return imgWidth / 2;
	}

	/**
	 * 加载更多
	 * 
	 * @param list
	 */
	public void addNews(List<LocalPlayDetail> list) {
		// Inserting at size()-1 keeps the trailing placeholder last. No notifyDataSetChanged is
		// called here, so the list redraws only when the caller triggers it.
		mListData.addAll(mListData.size() - 1, list);
	}

	@Override
	public int getCount() {
		return mListData != null ? mListData.size() : 0;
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
	 * 设置图片
	 * 
	 * @param imageView
	 * @param url
	 */
	private void setImageView(final ImageView imageView, String url) {
		// An empty URL starts no load and leaves whatever image is already set.
		if (!TextUtils.isEmpty(url)) {
			BlosImageLoader.getImageLoader().displayImage(url, imageView,
					new BlosImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null
									&& !loadedImage.isRecycled()) {
								imageView.setImageBitmap(loadedImage);
							}
						}
					});
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.discovery_list_item, null);
			holder.actLay = (LinearLayout) convertView
					.findViewById(R.id.act_lay);
			holder.actAll = (TextView) convertView.findViewById(R.id.act_all);
			holder.actImg = (ImageView) convertView.findViewById(R.id.act_img);
			holder.actType = (TextView) convertView
					.findViewById(R.id.act_category);
			holder.actName = (TextView) convertView.findViewById(R.id.act_name);
			holder.actTime = (TextView) convertView.findViewById(R.id.act_time);
			holder.actAddress = (TextView) convertView
					.findViewById(R.id.act_address);
			holder.actTotalNum = (TextView) convertView
					.findViewById(R.id.act_attend_total);
			holder.actRemainNum = (TextView) convertView
					.findViewById(R.id.act_remain_num);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Both branches set the visibility of actAll and actLay, because a recycled row may come
		// from the other kind of position.
		if (position == 0 || position == mListData.size() - 1) {
			// 第一个和最后一个位置显示“查看全部”
			holder.actAll.setVisibility(View.VISIBLE);
			holder.actLay.setVisibility(View.GONE);
			holder.actAll.setText("查看全部" + mTotalCount + "个活动");
			holder.actAll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentUtil.gotoAllActs(mContext);
				}
			});
			if (position == 0) {
				holder.actAll
						.setBackgroundResource(R.drawable.watch_all_play_top_bg);
			} else if (position == mListData.size() - 1) {
				holder.actAll
						.setBackgroundResource(R.drawable.watch_all_play_bottom_bg);
			}
		} else {
			holder.actAll.setVisibility(View.GONE);
			holder.actLay.setVisibility(View.VISIBLE);
			// 设置图片高度
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.actImg
					.getLayoutParams();
			// Each card image gets the same computed height whatever the picture's own size.
			params.height = width;
			holder.actImg.setLayoutParams(params);
			final LocalPlayDetail playDetail = mListData.get(position);
			String imgUrl = playDetail.getPicUrl();
			// The default image goes first so a reused row does not show the previous activity's
			// picture while loading; an empty picture URL falls back to an image chosen by play
			// type.
			holder.actImg.setImageResource(R.drawable.icon_play_img_default);
			if (TextUtils.isEmpty(imgUrl)) {
				PlayImageUtil playImageUtil = new PlayImageUtil();
				imgUrl = playImageUtil.getPlayImage(playDetail.getPlayType());
			}
			setImageView(holder.actImg, imgUrl);
			// 活动分类
			holder.actType.setText("[" + getActType(playDetail) + "]");
			// 活动名称
			if (!TextUtils.isEmpty(playDetail.getPlayName())) {
				holder.actName.setText(playDetail.getPlayName());
			} else {
				holder.actName.setText("");
			}
			// 活动时间
			long time = playDetail.getBeginTime();
			String time2 = CommonUtil.getFormatTime(mContext, time,
					R.string.find_play_start_format);
			holder.actTime.setText(time2);
			// 活动地点
			if (!TextUtils.isEmpty(playDetail.getAddress())) {
				holder.actAddress.setText(playDetail.getAddress());
			} else {
				holder.actAddress.setText("");
			}
			// 活动总人数
			holder.actTotalNum.setText(playDetail.getMaxNum() + "人");
			// 活动剩余人数
			int remainNum = playDetail.getMaxNum()
					- playDetail.getTotalAttendNum();
			// Seats left are the maximum minus those attending, e.g. 20 and 15 give "（剩余名额5）".
			holder.actRemainNum.setText("（剩余名额" + remainNum + "）");
			// A new listener is set on every bind, capturing this row's activity so a reused row
			// opens the right one.
			holder.actLay.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					IntentUtil.gotoActDetail(mContext,
							playDetail.getPlayId());
				}
			});
		}
		return convertView;
	}

	class Holder {
		TextView actAll;
		LinearLayout actLay;
		ImageView actImg;
		TextView actType;
		TextView actName;
		TextView actTime;
		TextView actAddress;
		TextView actTotalNum;
		TextView actRemainNum;
	}

	/**
	 * Maps each known play type to its label and any other type to the "other" label; a null type
	 * makes the enum switch throw NullPointerException.
	 */
	private String getActType(LocalPlayDetail playDetail) {
		CsProtocol.PlayType playType = playDetail.getPlayType();
		String type = "";
		switch (playType) {
		case PLAY_TYPE_SPORT:
			type = mContext.getString(R.string.play_type_sport);
			break;
		case PLAY_TYPE_FOOD:
			type = mContext.getString(R.string.play_type_eat);
			break;
		case PLAY_TYPE_MOVIE:
			type = mContext.getString(R.string.play_type_movie);
			break;
		case PLAY_TYPE_STUDY:
			type = mContext.getString(R.string.play_type_study);
			break;
		case PLAY_TYPE_SING:
			type = mContext.getString(R.string.play_type_sing);
			break;
		case PLAY_TYPE_COFFEE:
			type = mContext.getString(R.string.play_type_coffee);
			break;
		case PLAY_TYPE_SALON:
			type = mContext.getString(R.string.play_type_salon);
			break;
		case PLAY_TYPE_TALK:
			type = mContext.getString(R.string.play_type_talk);
			break;
		case PLAY_TYPE_OTHER:
			type = mContext.getString(R.string.play_type_other);
			break;
		default:
			type = mContext.getString(R.string.play_type_other);
			break;
		}
		return type;
	}
}
