/*
 * Backs a timeline list of blog posts. Rows are grouped by calendar day, and each row shows its
 * date, topic, text and first picture. A flag list runs parallel to the post list and marks which
 * rows start a new day; initShowDateList rebuilds it whenever posts are added. In own-blog mode,
 * index 0 of the post list is a placeholder entry whose row offers a take-picture button. Every
 * change therefore removes the placeholder, recomputes the flags over the real posts, and puts it
 * back with insertToday. getView chooses setMySelfData or setOtherData for the date and gaps, and
 * both end in setGeneralData.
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
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.util.FaceHandlerUtil;
import com.zaldario.app.util.IntentUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PostBlogAdapter extends BaseAdapter {
	/**
	 * Text size in pixels for the rendered post content: the dimension resource plus 12, passed to
	 * FaceHandlerUtil.
	 */
	private int mBlogFontSize;
	/**
	 * Receives row clicks; blogDetail is null when the take-picture button of the placeholder at
	 * row 0 is clicked.
	 */
	public interface OnBlogItemClickListener {
		void onBlogItemClick(int position, LocalBlogDetail blogDetail);
	}

	private Context mContext;
	private List<LocalBlogDetail> mListData;
	private OnBlogItemClickListener mListener;
	/**
	 * When true, row 0 is the placeholder, so every real post sits one position later than in the
	 * loaded data.
	 */
	private boolean isMyBlog = false;
	/**
	 * One flag per row of mListData, index-aligned with it; true where the row starts a new
	 * calendar day and should show its date.
	 */
	private List<Boolean> mShowDatelist;

	public PostBlogAdapter(Context cxt, List<LocalBlogDetail> listData,OnBlogItemClickListener l, boolean isme) {
		this.mContext = cxt;
		this.mListData = listData;
		this.mListener = l;
		this.isMyBlog = isme;
		this.mBlogFontSize = mContext.getResources().getDimensionPixelSize(R.dimen.my_blog_content_font_size)+12;
		// The list is kept by reference, so insertToday below also puts the placeholder into the
		// caller's list. The flags are computed before the placeholder exists, so it never joins a
		// real post's day group.
		mShowDatelist = initShowDateList(listData);
		if(isMyBlog){
			insertToday();
		}
	}

	/**
	 * Puts the new post in front and rebuilds the day flags. When isMyBlog is set, the placeholder
	 * at index 0 is replaced by the new post and a fresh placeholder is put back in front, so the
	 * new post ends up at row 1.
	 */
	public void insertData(LocalBlogDetail localBlogDetail) {
		if (isMyBlog) {
			mListData.remove(0);
		}
		mListData.add(0,localBlogDetail);
		// With the placeholder already removed, the first post's flag is true, and insertToday
		// then prepends the placeholder's own true flag.
		mShowDatelist = initShowDateList(mListData);
		if (isMyBlog) {
			insertToday();
		}
	}

	/**
	 * Prepends a placeholder stamped with the current time and a matching true flag, which keeps
	 * both lists the same length. It expects mShowDatelist to be non-null, and initShowDateList
	 * gives that only for a non-empty list.
	 */
	public void insertToday(){
		LocalBlogDetail today = new LocalBlogDetail();
		today.setBlogTime(System.currentTimeMillis());
		mListData.add(0, today);
		mShowDatelist.add(0,true);
	}
	
	/**
	 * Returns null for a null or empty list. Each entry is compared with the first entry of the
	 * current day group: for days A, A, B, B, A the flags are true, false, true, false, true. A
	 * day is a year plus a day-of-year in the default time zone.
	 */
	private List<Boolean> initShowDateList(List<LocalBlogDetail> listData) {
		if (listData != null && listData.size() != 0) {
			Calendar cl = Calendar.getInstance();
			Calendar ncl = Calendar.getInstance();
			cl.setTimeInMillis(listData.get(0).getBlogTime());
			List<Boolean> mShowDatelist = new ArrayList<Boolean>();
			mShowDatelist.add(true);
			for (int i = 1; i < listData.size(); i++) {
				LocalBlogDetail blogEntry = listData.get(i);
				ncl.setTimeInMillis(blogEntry.getBlogTime());
				if (ncl.get(Calendar.YEAR) == cl.get(Calendar.YEAR)
						&& ncl.get(Calendar.DAY_OF_YEAR) == cl.get(Calendar.DAY_OF_YEAR)) {
					mShowDatelist.add(false);
				} else {
					mShowDatelist.add(true);
					// cl takes over ncl's object, so ncl needs a fresh instance next; reusing it
					// would let the following setTimeInMillis move the group's start as well.
					cl = ncl;
					ncl = Calendar.getInstance();
				}
			}
			return mShowDatelist;
		}
		return null;
	}

	public void addNews(List<LocalBlogDetail> Blogs) {
		// New posts are appended at the end, so index 0 is still the placeholder when it is
		// removed next.
		mListData.addAll(Blogs);
		if (isMyBlog) {
			mListData.remove(0);
		}
		mShowDatelist = initShowDateList(mListData);
		if (isMyBlog) {
			insertToday();
		}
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			// Inflated without a parent, so the item layout's root layout params are not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.post_blog_list_item, null);
			holder.topicName = (TextView) convertView.findViewById(R.id.topic_name);
			holder.blogDay = (TextView) convertView.findViewById(R.id.time_day);
			holder.blogMonth = (TextView) convertView.findViewById(R.id.time_month);
			holder.blogContent = (TextView) convertView.findViewById(R.id.blog_txt);
			holder.blogPic = (ImageView) convertView.findViewById(R.id.blog_pic);
			holder.blogTakePic = (ImageView) convertView.findViewById(R.id.blog_take_pic);
			holder.blogLay = convertView.findViewById(R.id.blog_content_lay);
			holder.topView = convertView.findViewById(R.id.blog_top_gap);
			holder.line = convertView.findViewById(R.id.topic_line);
			holder.bottomView = convertView.findViewById(R.id.blog_bottom_gap);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Both branches set the text and visibility of every view, since a recycled row still
		// carries the previous row's state.
		if (isMyBlog) {
			setMySelfData(holder, position);
		} else {
			setOtherData(holder, position);
		}
		return convertView;
	}

	private void setMySelfData(Holder holder, int position) {
		// Row 0 is the placeholder: it shows the today label and the take-picture button instead
		// of post content.
		if (position == 0) {
			holder.blogDay.setText("今天");
			holder.blogMonth.setText("");
			holder.topView.setVisibility(View.VISIBLE);
			holder.bottomView.setVisibility(View.GONE);
			holder.blogTakePic.setVisibility(View.VISIBLE);
			holder.blogLay.setVisibility(View.GONE);
			holder.blogTakePic.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// Position 0 with a null detail tells the listener this is the
						// take-picture action.
						mListener.onBlogItemClick(0, null);
					}
				}
			});
		} else {
			// Only the last row shows the bottom gap.
			if (position == mListData.size()-1) {
				holder.topView.setVisibility(View.GONE);
				holder.bottomView.setVisibility(View.VISIBLE);
			} else {
				holder.topView.setVisibility(View.GONE);
				holder.bottomView.setVisibility(View.GONE);
			}
			final LocalBlogDetail blogDetail = mListData.get(position);
			holder.blogTakePic.setVisibility(View.GONE);
			holder.blogLay.setVisibility(View.VISIBLE);
			if (mShowDatelist.get(position)) {
				Calendar cl = Calendar.getInstance();
				Calendar nCl = Calendar.getInstance();
				nCl.setTimeInMillis(blogDetail.getBlogTime());
				// Today's first post gets a blank date because the placeholder row above it
				// already shows the today label.
				if (cl.get(Calendar.YEAR) == nCl.get(Calendar.YEAR)&& cl.get(Calendar.MONTH) == nCl.get(Calendar.MONTH)
						&& cl.get(Calendar.DAY_OF_MONTH) == nCl.get(Calendar.DAY_OF_MONTH)) {
					holder.blogDay.setText("");
					holder.blogMonth.setText("");
				} else {
					// Calendar months are zero-based, hence the +1; a post on 5 March shows "5"
					// and "/3月".
					holder.blogDay.setText(nCl.get(Calendar.DAY_OF_MONTH)+ "");
					holder.blogMonth.setText("/" + (nCl.get(Calendar.MONTH) + 1) + "月");
				}
			} else {
				holder.blogDay.setText("");
				holder.blogMonth.setText("");
			}
			setGeneralData(holder, position, blogDetail);
		}
	}

	/**
	 * Without a placeholder, row 0 is a real post. With a single post, position 0 is also the last
	 * row; the first branch wins, so only the top gap shows.
	 */
	private void setOtherData(Holder holder, int position) {
		if (position == 0) {
			holder.topView.setVisibility(View.VISIBLE);
			holder.bottomView.setVisibility(View.GONE);
		} else if (position == mListData.size()-1) {
			holder.topView.setVisibility(View.GONE);
			holder.bottomView.setVisibility(View.VISIBLE);
		} else {
			holder.topView.setVisibility(View.GONE);
			holder.bottomView.setVisibility(View.GONE);
		}
		final LocalBlogDetail blogDetail = mListData.get(position);
		holder.blogTakePic.setVisibility(View.GONE);;
		holder.blogLay.setVisibility(View.VISIBLE);
		if (mShowDatelist.get(position)) {
			Calendar cl = Calendar.getInstance();
			Calendar nCl = Calendar.getInstance();
			nCl.setTimeInMillis(blogDetail.getBlogTime());
			if (cl.get(Calendar.YEAR) == nCl.get(Calendar.YEAR)
					&& cl.get(Calendar.MONTH) == nCl.get(Calendar.MONTH)
					&& cl.get(Calendar.DAY_OF_MONTH) == nCl.get(Calendar.DAY_OF_MONTH)) {
				// With no placeholder row, today's first post carries the today label itself.
				holder.blogDay.setText("今天");
				holder.blogMonth.setText("");
			} else {
				holder.blogDay.setText(nCl.get(Calendar.DAY_OF_MONTH) + "");
				holder.blogMonth.setText("/" + (nCl.get(Calendar.MONTH) + 1) + "月");
			}
		} else {
			holder.blogDay.setText("");
			holder.blogMonth.setText("");
		}
		setGeneralData(holder, position, blogDetail);
	}

	/**
	 * Fills the parts shared by both modes; only the first picture URL is ever shown.
	 */
	private void setGeneralData(Holder holder, int position, final LocalBlogDetail blogDetail) {
		List<String> picUrls = blogDetail.getBlogPicUrl();
		ImageView imageView = holder.blogPic;
		if (picUrls != null && picUrls.size() > 0) {
			// The default image is set first so that a recycled row does not show the previous
			// post's picture while the new one loads; if the URL is empty, the default stays.
			imageView.setImageResource(R.drawable.icon_play_img_default);
			imageView.setVisibility(View.VISIBLE);
			String picUrl = picUrls.get(0);
			if (!TextUtils.isEmpty(picUrl)) {
				BlosImageLoader.getImageLoader().displayImage(picUrl, imageView,new BlosImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
						if (loadedImage != null && !loadedImage.isRecycled()) {
							imageView.setImageBitmap(loadedImage);
						}
					}
				});
			}
		} else {
			imageView.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(blogDetail.getTopicName())) {
			holder.topicName.setVisibility(View.VISIBLE);
			holder.line.setVisibility(View.VISIBLE);
			holder.topicName.setText(blogDetail.getTopicName());
			// Opens the topic's list through a LocalTopicDetail that carries only the post's topic
			// id and name.
			holder.topicName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LocalTopicDetail topicDetail = new LocalTopicDetail();
					topicDetail.setTopicId(blogDetail.getTopicId());
					topicDetail.setTopicName(blogDetail.getTopicName());
					IntentUtil.gotoTopicListActivity(mContext, topicDetail);
				}
			});
		} else {
			holder.topicName.setVisibility(View.GONE);
			holder.line.setVisibility(View.GONE);
		}
		// The content is passed through FaceHandlerUtil with mBlogFontSize before it is shown.
		holder.blogContent.setText(FaceHandlerUtil.getInstace().getExpressionString(mContext,blogDetail.getBlogContent(), mBlogFontSize));
		// pos is the adapter row, so in own-blog mode the first real post reports 1.
		final int pos = position;
		holder.blogLay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onBlogItemClick(pos, blogDetail);
				}
			}
		});
	}

	/**
	 * Views looked up once per inflated row and kept in that row's tag.
	 */
	class Holder {
		View topView;
		View bottomView;
		View line;
		TextView topicName;
		TextView blogDay;
		TextView blogMonth;
		TextView blogContent;
		ImageView blogPic;
		ImageView blogTakePic;
		View blogLay;
	}
}
