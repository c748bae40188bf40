/*
 * Shows a camera view, captures a picture, crops a square preview that matches the on-screen
 * preview area, and saves the whole decoded picture as a JPEG in the private cache; a gallery pick
 * can supply the image instead. After either source, the action panel gives way to a filter bar
 * whose buttons switch the preview between the unfiltered crop and a gray-filtered copy.
 * mSrcImageFile is the shared result: capture and gallery pick each replace it, and close, finish
 * and back each return it in the "picture" extra with RESULT_OK. On capture, the decode callback
 * runs before the preview and thumbnail update, because both read what it sets.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.View;
import android.widget.ImageView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.custom.view.CameraView;
import com.zaldario.app.util.BitmapFilter;
import com.zaldario.app.util.CameraUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = CameraActivity.class.getCanonicalName();
	/**
	 * View id of the last filter button clicked; starts as R.id.filter_none and decides what
	 * applyImageFilter does.
	 */
	int mCurrentFilter;
	CameraView mCameraView;
	/**
	 * Filtered copy owned here and recycled before each new filter; mSrcPreviewBitmap is the
	 * unfiltered crop that every filter reads from.
	 */
	Bitmap mPreviewBitmap;
	Bitmap mSrcPreviewBitmap;
	File mSrcImageFile;
	ImageView mPreviewView;
	Layout mFunctionLayout;
	private ImageView mImgAlbum;
	/**
	 * Degrees reported with the last picture; used both to map the crop rectangle and to rotate
	 * the saved file.
	 */
	int mOrientation;
	private View mViewClose;
	private ImageView mImgFinish;

	// 解码拍照数据，裁剪出预览图，并保存原图
	private ICallback mTakenPictureCallbackV2 = new ICallback() {
		@Override
		public void OnCallback(Object... params) {
			// The camera view passes, in order, the JPEG bytes, the orientation as an Integer and
			// the picture size; any other order fails these casts.
			byte[] imgData = (byte[]) params[0];
			mOrientation = (Integer) params[1];
			Camera.Size pictureSize = (Camera.Size) params[2];
			// 显示图片
			long startTime = System.currentTimeMillis();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inInputShareable = true;
			options.inPurgeable = true;
			// Two bytes per pixel instead of four halves decode memory, and a JPEG carries no
			// alpha to lose.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 1;
			// Picks the largest power-of-two sample size from 2 to 16 not above the ratio of the
			// shorter picture side to the preview width. Example: a 3000x4000 picture and a
			// 1080-pixel preview give multi 2.78, so inSampleSize 2 decodes about 1500x2000.
			float multi = (float) Math.min(pictureSize.width,
					pictureSize.height) / mPreviewView.getWidth();
			if (multi >= 16) {
				options.inSampleSize = 16;
			} else if (multi >= 8) {
				options.inSampleSize = 8;
			} else if (multi >= 4) {
				options.inSampleSize = 4;
			} else if (multi >= 2) {
				options.inSampleSize = 2;
			}
			Bitmap srcCameraPic = BitmapFactory.decodeByteArray(imgData, 0,
					imgData.length, options);
			LogUtil.d(TAG, "takePicture dataSize:" + imgData.length
					+ " picSize:" + srcCameraPic.getHeight() + "*"
					+ srcCameraPic.getWidth());
			long endTime = System.currentTimeMillis();
			LogUtil.d(TAG, "decodePicture used " + (endTime - startTime)
					+ "ms. pixels:"
					+ srcCameraPic.getWidth() * srcCameraPic.getHeight());

			// The crop is a square of the decoded short side, pushed down by the header height
			// converted to picture pixels. Example: 1500x2000 decoded, 1080 preview width and a
			// 150-pixel header give multi 1.389 and offset 208; 208 + 1500 fits within 2000, so
			// the edge stays 1500, otherwise it would shrink to the long side minus the offset.
			int squareEdge = Math.min(srcCameraPic.getWidth(),
					srcCameraPic.getHeight());
			multi = (float) squareEdge / mPreviewView.getWidth();
			int offset = Math.round(findViewById(R.id.header_layout)
					.getHeight() * multi);
			if (offset + squareEdge > Math.max(srcCameraPic.getWidth(),
					srcCameraPic.getHeight())) {
				squareEdge = Math.max(srcCameraPic.getWidth(),
						srcCameraPic.getHeight())
						- offset;
			}
			// Inverted so the crop is scaled to preview width: 1500 x (1 / 1.389) is about 1080.
			multi = (float) 1 / multi;
			// Given in the upright frame with the long side vertical; cutAndMatrixImage maps it
			// into the raw bitmap's coordinates.
			Rect cutRect = new Rect(0, offset, squareEdge, offset + squareEdge);
			mSrcPreviewBitmap = cutAndMatrixImage(srcCameraPic, mOrientation,
					cutRect, multi);
			// The file holds the sampled decode, not the original bytes, so it has the reduced
			// resolution; the decode is recycled only after both the crop and the save have used
			// it.
			saveSrcImage(srcCameraPic);
			srcCameraPic.recycle();
		}
	};

	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Recycles the previous filtered copy before replacing it; the unfiltered crop is kept
			// because every filter reads from it.
			if (mPreviewBitmap != null) {
				mPreviewBitmap.recycle();
				mPreviewBitmap = null;
			}
			// Must be set before applyImageFilter, which chooses the filter from this field.
			mCurrentFilter = view.getId();
			if (mCurrentFilter == R.id.filter_none) {
				// No filter shows the source crop itself, so no copy is made that would later need
				// recycling.
				mPreviewView.setImageBitmap(mSrcPreviewBitmap);

			} else {
				mPreviewBitmap = applyImageFilter(mSrcPreviewBitmap);
				mPreviewView.setImageBitmap(mPreviewBitmap);
			}
		}
	};

	/**
	 * 将拍照得到的图片存到本地
	 * 
	 * @param bitmap
	 */
	private void saveSrcImage(Bitmap bitmap) {
		if (null == bitmap) {
			return;
		}
		// Rotates by the orientation the camera reported.
		Bitmap mbitmap = CameraUtil.getInstance().getRotateBitmap(bitmap, mOrientation);
		BufferedOutputStream bos = null;

		try {
			long time = System.currentTimeMillis();
			if (mSrcImageFile != null) {
				mSrcImageFile = null;
			}
			// createTempFile adds its own unique part to the timestamped prefix, so quick
			// successive captures get distinct files.
			mSrcImageFile = File.createTempFile("camera-image-" + time, ".jpg",
					FileUtil.getPrivateCacheDir());
			LogUtil.e(TAG, "saveBitmap---路径---"
					+ mSrcImageFile.getAbsolutePath());
			bos = new BufferedOutputStream(
					new FileOutputStream(mSrcImageFile));
			// Full-quality JPEG of the bitmap after the camera's reported rotation has been
			// applied.
			mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			LogUtil.e(TAG, "saveBitmap成功");
		} catch (Exception e) {
			LogUtil.e(TAG, "Caught exception when saving camera picture.");
			try {
				if (bos != null)
					bos.close();
				if (mSrcImageFile != null) {
					mSrcImageFile.delete();
					mSrcImageFile = null;
				}
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * 获取拍照之后图片的路径
	 */
	private void setImgAfterTakePic() {
		// Only a successful save leaves a file here; the thumbnail then loads it through a
		// file-scheme URI.
		if (mSrcImageFile != null) {
			// 加载图片
			String imageUrl = ImageDownloader.Scheme.FILE
					.wrap(mSrcImageFile.getAbsolutePath());
			BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgAlbum);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mCurrentFilter = R.id.filter_none;
		mImgFinish = (ImageView) findViewById(R.id.finish_modify);
		mImgAlbum = (ImageView) findViewById(R.id.old_photo);
		mCameraView = (CameraView) findViewById(R.id.camera_view);
		mPreviewView = (ImageView) findViewById(R.id.preview_image);
		mViewClose = findViewById(R.id.close_camera);
		mImgFinish.setOnClickListener(this);
		mImgAlbum.setOnClickListener(this);
		mViewClose.setOnClickListener(this);
		// Fills the gallery thumbnail with the last media-store image before any capture.
		setDefaultImg();
		findViewById(R.id.filter_none).setOnClickListener(filterClickListener);
		findViewById(R.id.filter_gray).setOnClickListener(filterClickListener);
		// 拍照，取景框隐藏，图片展示出来
		findViewById(R.id.take_photo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Decode, crop and save must finish before the preview is set, since they
						// produce mSrcPreviewBitmap and mSrcImageFile; then the action panel hides
						// and the filter bar and finish button appear.
						mCameraView.takePicture(new ICallback() {
							@Override
							public void OnCallback(Object... params) {
								mTakenPictureCallbackV2.OnCallback(params);
								mPreviewView.setImageBitmap(mSrcPreviewBitmap);
								setImgAfterTakePic();
								// 设置相册图片，并显示图片预览view
								findViewById(R.id.function_layout)
										.setVisibility(View.GONE);
								findViewById(R.id.filter_layout)
										.setVisibility(View.VISIBLE);
								mImgFinish.setVisibility(View.VISIBLE);
							}
						});
					}
				});
	}

	/**
	 * 裁剪图片
	 * 
	 * @param src
	 *            待切割的图片
	 * @param cameraOrientation
	 *            相机传感器角度
	 * @param cutRect
	 *            裁剪图片的rect
	 * @param scale
	 * @return 裁剪之后的图片
	 *         需要根据相机的渲染角度对位图进行处理，原样渲染的话相机的渲染角度和图片截取坐标系不正确
	 */
	private static final Bitmap cutAndMatrixImage(Bitmap src,
			int cameraOrientation, Rect cutRect, float scale) {
		// Folds the orientation into the switch's cases. Example: -90 gives -90 - 0 + 360 = 270,
		// and 450 gives 90.
		int rotateFix = cameraOrientation;
		if (cameraOrientation < 0) {
			rotateFix = cameraOrientation
					- cameraOrientation / 360 * 360 + 360;
		} else {
			rotateFix = cameraOrientation % 360;
		}

		LogUtil.d(TAG, "cutRect left:" + cutRect.left + " top:" + cutRect.top
				+ " right:" + cutRect.right + " bottom:" + cutRect.bottom
				+ " pic:" + src.getWidth() + "*" + src.getHeight());

		// Maps the upright crop into the unrotated source's coordinates so the rotation applied
		// after cutting lands on the intended area. Example for 90 with a 2000x1500 source and
		// upright rect (0, 208, 1500, 1708): the result is (208, 0, 1708, 1500).
		switch (rotateFix) {
		case 90: {
			cutRect = new Rect(cutRect.top, src.getHeight() - cutRect.width()
					- cutRect.left, cutRect.top + cutRect.height(),
					src.getHeight() - cutRect.left);
			break;
		}
		case 270: {
			cutRect = new Rect(src.getWidth() - cutRect.top - cutRect.height(),
					cutRect.left, src.getWidth() - cutRect.top, cutRect.left
							+ cutRect.width());
			break;
		}
		case 180: {
			cutRect = new Rect(
					src.getHeight() - cutRect.left - cutRect.width(),
					src.getWidth() - cutRect.top - cutRect.height(),
					src.getHeight() - cutRect.left, src.getWidth()
							- cutRect.top);
			break;
		}
		case 0:
			break;
		// Any other angle is only logged; the rectangle stays unmapped and the matrix still
		// rotates by that angle.
		default:
			LogUtil.e(TAG, "Found wrong cameraOrientation:" + rotateFix);
			break;
		}

		LogUtil.d(TAG, "cutRect left:" + cutRect.left + " top:" + cutRect.top
				+ " right:" + cutRect.right + " bottom:" + cutRect.bottom);

		// Rotation comes before scaling; createBitmap cuts the mapped area, applies the matrix and
		// filters the pixels for smoother scaling.
		Matrix matrix = new Matrix();
		matrix.postRotate(rotateFix);
		matrix.postScale(scale, scale);
		Bitmap result = Bitmap.createBitmap(src, cutRect.left, cutRect.top,
				cutRect.width(), cutRect.height(), matrix, true);
		return result;
	}

	/**
	 * Only gray has its own filter; every other id falls through to NoneFilter.
	 */
	private Bitmap applyImageFilter(Bitmap src) {
		switch (mCurrentFilter) {
		case R.id.filter_gray:
			return BitmapFilter.GrayFilter(src);
		default:
			return BitmapFilter.NoneFilter(src);
		}
	}

	// 处理从相册获取图片后的结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("requestCode:" + requestCode + " resultCode:"
				+ resultCode);
		// Only successful results for request code 4, the gallery pick started in onClick, are
		// handled; every result still reaches super.
		if (RESULT_OK == resultCode) {
			// 从相册获取图片之后所执行的操作
			if (requestCode == 4) {

				Uri mUri = data.getData();
				String imgpath = getImgPathByUri(mUri);
				// A null path, when the provider gives no DATA value and copying fails, leaves the
				// screen unchanged.
				if (imgpath != null) {
					setOldPic(imgpath);
					mImgFinish.setVisibility(View.VISIBLE);
					findViewById(R.id.function_layout).setVisibility(View.GONE);
					findViewById(R.id.filter_layout).setVisibility(View.VISIBLE);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setOldPic(String path) {
		LogUtil.e("AlbumPicker", "---从相册选取图片的uri = " + path);
		if (mSrcImageFile != null) {
			mSrcImageFile = null;
		}
		// The gallery file replaces any captured file as the result; only the thumbnail changes,
		// while the preview and filter source keep the last capture.
		mSrcImageFile = new File(path);
		String imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
		BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgAlbum);
	}

	/**
	 * 根据图片的URI获取图片的绝对路径
	 */
	private String getImgPathByUri(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Uses the DATA column when the provider exposes it; otherwise the content is copied
		// to the private cache. Reads the first row only.
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		String path = null;
		if (cursor != null) {
			try {
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0 && cursor.moveToFirst()) {
					path = cursor.getString(column_index);
				}
			} finally {
				cursor.close();
			}
		}
		// Also reached for an empty cursor or a null DATA value.
		if (path == null) {
			path = copyUriToCache(uri);
		}
		return path;
	}

	private String copyUriToCache(Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			// A provider may return no stream; that counts as no path.
			if (in == null) {
				return null;
			}
			File file = File.createTempFile("album-image-" + System.currentTimeMillis(),
					".jpg", FileUtil.getPrivateCacheDir());
			out = new BufferedOutputStream(new FileOutputStream(file));
			// Copies in 8 KB chunks until read reports end of stream.
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// Buffered bytes reach the file when out is closed in finally, which runs before the
			// caller receives this path.
			return file.getAbsolutePath();
		} catch (IOException e) {
			LogUtil.e(TAG, "Caught exception when copying album picture.");
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Close, finish and back all return mSrcImageFile as a Serializable extra with RESULT_OK,
		// even when it is null.
		case R.id.close_camera:
			Intent intent = new Intent();
			intent.putExtra("picture", mSrcImageFile);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.old_photo:
			// 获取相册里面的照片，并展示到屏幕上
			Intent intent1 = new Intent();
			intent1.setType("image/*");
			intent1.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 4 is the one onActivityResult checks.
			startActivityForResult(intent1, 4);
			break;
		case R.id.finish_modify:
			Intent returnIntent = new Intent();
			returnIntent.putExtra("picture", mSrcImageFile);
			setResult(RESULT_OK, returnIntent);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("picture", mSrcImageFile);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 进入相机后相册默认最新的图片
	 */
	private void setDefaultImg() {
		// Projection order matters: DATA is read below by its index, 2.
		String[] str = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA, };
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, str, null, null,
				null);
		try {
			// With no sort order the last row is whichever the provider lists last; an empty store
			// leaves the thumbnail as it is.
			if (cursor.moveToLast()) {
				String path = cursor.getString(2);
				String imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
				BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgAlbum);
			}
		} finally {
			cursor.close();
		}
	}
}
