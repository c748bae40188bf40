/*
 * Circular avatar that holds a user id and, when clicked with a positive id, starts
 * OtherInfoActivity with that id in the "userId" extra. The id can come from the view's styleable
 * attribute at construction or from setUserId. It can also arrive together with an image url in a
 * UserImageViewData passed to setViewData.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.zaldario.app.R;
import com.zaldario.app.activity.OtherInfoActivity;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.custom.adapter.IAdapterBinder;
import com.zaldario.app.util.LogUtil;

/**
 * Circular avatar that opens OtherInfoActivity for its user id when clicked.
 */
public class UserImageView extends CircleImageView implements IAdapterBinder, IAsyncTaskBinder<Integer, Bitmap> {
	private static final String TAG = UserImageView.class.getCanonicalName();
	/**
	 * Zero means no user; clicks do nothing until a positive id is set.
	 */
	private long mUserId = 0;
	
	public UserImageView(Context context) {
		super(context);
		init(null, 0);
	}
	
	public UserImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public UserImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	public void setUserId(long userId) {
		this.mUserId = userId;
	}
	public long getUserId() {
		return this.mUserId;
	}
	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
        final TypedArray typeArray = getContext().obtainStyledAttributes(
                attrs, R.styleable.UserImageView, defStyle, 0);
        try {
        	// Index 0 of the UserImageView styleable is read as a string. A missing attribute
        	// leaves the id at 0, and a non-numeric one is logged and leaves it unchanged.
        	String userId = typeArray.getString(0);
			if (userId != null) {
				this.mUserId = Long.parseLong(userId);
			}
        } catch (Exception e){
        	LogUtil.e(TAG, "Wrong userId format:"+this.mUserId, e);
        }
        typeArray.recycle();
        
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LogUtil.d(TAG, getContext().getClass().getCanonicalName());
				// The id is read at click time, so later setUserId or setViewData calls change the
				// target.
				if (mUserId > 0) {
					Bundle bundle = new Bundle();
					bundle.putLong("userId", mUserId);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					intent.setClass(getContext(), OtherInfoActivity.class);
					getContext().startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void setViewData(Object data) {
		// Any other data type is ignored, leaving the url and id as they were.
		if (data instanceof UserImageViewData) {
			setUrl(((UserImageViewData) data).url);
			mUserId = ((UserImageViewData)data).userId;
		}
	}


	/**
	 * Adapter payload pairing an avatar url with a user id, defaulting to an empty url and id 0.
	 */
	public static class UserImageViewData{
		String url = "";
		long userId = 0;

		public UserImageViewData(long userId, String url){
			this.userId = userId;
			this.url = url;
		}
	}
}
