/*
 * Shows the image URLs passed in the intent as full-screen swipeable pages, opening at the given
 * position. Each page loads through the shared image loader with a spinner, can be zoomed through
 * PhotoViewAttacher, and closes the screen on a tap. After an image loads, its download button
 * copies the loader's disk-cache file into an album directory and asks the media scanner to index
 * it. A row of dots follows the current page and is hidden when there is only one image.
 */
package com.zaldario.app.activity;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.photoview.PhotoViewAttacher;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * 点击图片之后滑动预览图片界面
 */
public class FullscreenImageActivity extends BaseActivity {

	private ViewPager pager;
	private DisplayImageOptions options;
	private List<String> imageUrls;
	private int pagerPosition = 0;
	private ViewGroup viewGroup;
	private ImageView[] imgPoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_browser_layout);
		// Defaults to the first page when no position is given.
		pagerPosition = getIntent().getIntExtra("position", 0);
		imageUrls = getIntent().getStringArrayListExtra("picsUrl");

		//图片不存在直接退出
		if (imageUrls == null || imageUrls.isEmpty()) {
			Toast.makeText(FullscreenImageActivity.this, "图片不存在", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and images fade in over
		// 100 ms.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(100)).build();
		initView();
	}

	private void initView() {
		pager = (ViewPager) findViewById(R.id.pager);
		viewGroup = (ViewGroup) findViewById(R.id.point_group);
		// The array must be sized before setPointOnViewPager fills it and setPointSelected reads
		// it.
		imgPoints = new ImageView[imageUrls.size()];
		setPointOnViewPager(imageUrls.size());
		pager.setAdapter(new ImagePagerAdapter(imageUrls));
		pager.setCurrentItem(pagerPosition);
		setPointSelected(pagerPosition);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setPointSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// INVISIBLE hides the dots for a single image but keeps their layout space.
		if (imageUrls.size() == 1) {
			viewGroup.setVisibility(View.INVISIBLE);
		} else {
			viewGroup.setVisibility(View.VISIBLE);
		}
	}

	private void setPointOnViewPager(int length) {
		if (viewGroup != null) {
			// Clearing first stops repeated calls from piling up dots.
			viewGroup.removeAllViews();
		}
		for (int i = 0; i < length; i++) {
			ImageView imageView = new ImageView(this);
			// Each dot is 15 by 15 px with 5 px of left padding.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(15, 15);
			imageView.setLayoutParams(params);
			imageView.setPadding(5, 0, 0, 0);
			imageView.setImageResource(R.drawable.guide_point_bg);
			imgPoints[i] = imageView;
			viewGroup.addView(imgPoints[i]);
		}
	}

	/**
	 * Only the dot at the given index is enabled, e.g. 3 images and point 1 give disabled,
	 * enabled, disabled; an index out of range leaves all disabled.
	 */
	private void setPointSelected(int point) {
		for (int i = 0; i < imgPoints.length; i++) {
			if (i == point) {
				imgPoints[i].setEnabled(true);
			} else {
				imgPoints[i].setEnabled(false);
			}
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		private List<String> images = null;

		ImagePagerAdapter(List<String> images) {
			this.images = images;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return images.size();
		}

		/**
		 * Inflates one page, attaches zoom and tap-to-close, and starts the load; the page view is
		 * both added to the pager and returned as the key that isViewFromObject compares.
		 */
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = LayoutInflater.from(FullscreenImageActivity.this)
					.inflate(R.layout.big_image_item, null);
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_big_image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.item_bigimg_loading);
			final ImageView imgDown = (ImageView) imageLayout.findViewById(R.id.itme_down_image);
			final String imageUrl = images.get(position);
			final PhotoViewAttacher mAttacher = new PhotoViewAttacher(imageView);
			mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					finish();
				}
			});
			imgDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					downLoadImage(imgDown, imageUrl);
				}
			});
			BlosImageLoader.getImageLoader().displayImage(imageUrl, imageView, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// IO, network and unknown failures share one message, and decoding
							// errors get their own.
							String message = null;
							switch (failReason.getType()) {
								case IO_ERROR:
									message = "加载图片失败！";
									break;
								case DECODING_ERROR:
									message = "图片解析错误！";
									break;
								case NETWORK_DENIED:
									message = "加载图片失败！";
									break;
								case UNKNOWN:
									message = "加载图片失败！";
									break;
								default:
									break;
							}
							Toast.makeText(FullscreenImageActivity.this, message, Toast.LENGTH_SHORT).show();
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
							// The download button appears only after a load succeeds, so only
							// loaded images can be saved.
							imgDown.setVisibility(View.VISIBLE);
							// The attacher is refreshed after the bitmap arrives, so zooming works
							// on the loaded image.
							mAttacher.update();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means no pager state is saved.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * Returns null on success or the exception's localized message on failure; streams are also
	 * closed in finally, where a second close is harmless.
	 */
	public String copyFile(File oldFile, File dstFile) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			int byteread = 0;
			inStream = new FileInputStream(oldFile); //读入原文件
			fs = new FileOutputStream(dstFile);
			byte[] buffer = new byte[4096];
			// read returns -1 at end of file, and each pass writes only the bytes actually read.
			while ((byteread = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
			return null;
		} catch (Exception e) {
			LogUtil.e("TAG", "Download image failed. " + e.getMessage(), e.getCause());
			return e.getLocalizedMessage();
		} finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (fs != null) {
					fs.close();
				}
			} catch (Exception ignored) {
			}
		}
	}

	private void downLoadImage(final ImageView mImageView, String uri) {
		// Uses the loader's disk-cache file for the URL; it exists only if the image was cached.
		File file = BlosImageLoader.getImageLoader().getDiskCache().get(uri).getAbsoluteFile();
		if (file.exists() && file.isFile()) {
			File dir = StorageUtils.getOwnCacheDirectory(ZaldarioApplication.getGlobalContext(), "/ZaldaRio/alubm");
			// The cache file name plus ".jpg" names the copy, so saving the same image again
			// overwrites the earlier copy.
			File dstFile = new File(dir, file.getName() + ".jpg");
			String error = copyFile(file, dstFile);
			if (error == null) {
				// Scanning makes the new file visible to gallery apps.
				MediaScannerConnection.scanFile(this, new String[]{dstFile.getAbsolutePath()}, null, null);
				Toast.makeText(FullscreenImageActivity.this, "图片保存到：" + dstFile.getAbsolutePath(),
						Toast.LENGTH_LONG).show();
				// The button is hidden after a successful save.
				mImageView.setVisibility(View.GONE);
			} else {
				Toast.makeText(FullscreenImageActivity.this, "图片保存失败：" + error,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(FullscreenImageActivity.this, "无法保存该图片",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit, including a photo tap and the empty-list exit, uses this slide-down
		// animation.
		overridePendingTransition(R.anim.stay_position, R.anim.up_to_down_out);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
