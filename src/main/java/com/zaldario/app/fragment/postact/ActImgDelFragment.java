/*
 * Shows the picture whose path is stored under postActImg in the shared bundle, and lets the
 * right-hand action remove it. The image is reloaded each time the fragment becomes visible again,
 * because the bundle path may have changed since the view was built. Removing the picture writes
 * an empty path and returns to the STEP_ACT_All_INFO step with the bundle.
 */
package com.zaldario.app.fragment.postact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.async.BlosImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class ActImgDelFragment extends BaseFragment {

	private ImageView mImageView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_del_img, container, false);
		initView(newView);
		return newView;
	}
	
	private void initView(View view) {
		Bundle bundle = mActivity.getmBundle();
		
		mImageView = (ImageView) view.findViewById(R.id.act_img_del);
		// The placeholder is set first, so an empty path shows the default icon rather than an
		// older picture.
		mImageView.setImageResource(R.drawable.icon_mine_nor);
		
		String imageUrl = ImageDownloader.Scheme.FILE.wrap(bundle.getString("postActImg"));
		if(!TextUtils.isEmpty(bundle.getString("postActImg"))) {
			BlosImageLoader.getImageLoader().displayImage(imageUrl, mImageView);
		}
	}
	
	@Override
	public void onRightClick(View v) {
		nextStep();
	}
	
	private void nextStep() {
		Bundle bundle = mActivity.getmBundle();
		// The empty string means no picture will be posted, the same value ActContentFragment
		// writes when there is none.
		bundle.putString("postActImg", "");
		mActivity.createFragment(PostActStep.STEP_ACT_All_INFO.getValue(), bundle);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			Bundle bundle = mActivity.getmBundle();
			mImageView.setImageResource(R.drawable.icon_mine_nor);
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(bundle.getString("postActImg"));
			if(!TextUtils.isEmpty(bundle.getString("postActImg"))) {
				BlosImageLoader.getImageLoader().displayImage(imageUrl, mImageView);
			}
		}
	}
}
