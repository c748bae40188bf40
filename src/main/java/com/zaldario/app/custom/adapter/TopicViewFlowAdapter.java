/*
 * Supplies topic images to an endlessly scrolling carousel. getCount reports Integer.MAX_VALUE
 * unless the list holds exactly one topic, and getView maps each position back to a topic by
 * modulo. Each image carries its topic as the view tag and shares one BlosAdvertClickListener.
 * Images are requested through ImageUtil.getKsYunImageUrl at the width and height given to the
 * constructor.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.listener.BlosAdvertClickListener;
import com.zaldario.app.util.ImageUtil;

import java.util.List;

public class TopicViewFlowAdapter extends BaseAdapter {

	private Context mContext;

	private List<LocalTopicDetail> mList;

	private BlosAdvertClickListener mClickListener;

	/**
	 * 图片宽度
	 */
	private int mWidth;

	/**
	 * 图片高度
	 */
	private int mHeight;

	public TopicViewFlowAdapter(Context context, int width, int height,
			List<LocalTopicDetail> list) {
		this.mContext = context;
		this.mList = list;

		// One listener serves every image. The clicked topic reaches it through the tag that
		// getView sets on the ImageView.
		this.mClickListener = new BlosAdvertClickListener(mContext);

		this.mWidth = width;
		this.mHeight = height;
	}

	public List<LocalTopicDetail> getList() {
		return mList;
	}

	/**
	 * Only swaps the reference. The carousel keeps showing old data until notifyDataSetChanged is
	 * called.
	 */
	public void setmList(List<LocalTopicDetail> mList) {
		this.mList = mList;
	}

	@Override
	public int getCount() {

		// Only a one-topic list gives a finite count. Any other size reports Integer.MAX_VALUE so
		// the carousel can scroll without end.
		return mList.size() != 1 ? Integer.MAX_VALUE : 1;
	}

	@Override
	public Object getItem(int pos) {
		// Returns the raw position, not a topic. Callers find the topic through getList and the
		// modulo used in getView.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.viewflow_image_item, container, false);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imv_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Maps the virtual position to a real topic. For example, with 3 topics, position 7 shows
		// topic 7 % 3 = 1.
		LocalTopicDetail item = mList.get(position % mList.size());
		holder.imageView.setImageResource(R.drawable.icon_big_image_default);
		holder.imageView.setTag(item);
		holder.imageView.setOnClickListener(mClickListener);

		List<String> picList = item.getPicUrl();
		if (picList != null && picList.size() > 0
				&& (!TextUtils.isEmpty(picList.get(0)))) {

			// The first picture URL is turned into a request sized to mWidth by mHeight, and
			// nothing is loaded when the topic has no usable first URL.
			String imgUrl = ImageUtil.getKsYunImageUrl(picList.get(0), mWidth,
					mHeight, true);

			BlosImageLoader.getImageLoader().displayImage(imgUrl,
					holder.imageView);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
	}

}
