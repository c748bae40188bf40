/*
 * Composes and posts a blog entry of text, an optional camera picture and a place. The post button
 * in the host's title bar is enabled only when text or a picture exists. Pressing it opens a
 * cancellable progress dialog. If a picture is chosen but not yet uploaded, an ImageUploadTask
 * runs first, and its completion callback stores the picture id and then sends POST_BLOG_REQ.
 * Location comes from the last fix of a running location service, or from a callback once the
 * service starts, and a place picker can override the place name. The server reply to the post
 * arrives in handleCsMessage, which resets the form.
 */
package com.zaldario.app.fragment.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.CameraActivity;
import com.zaldario.app.activity.ChoosePoiActivity;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.ZaldarioConstants;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainLogFragment extends BaseFragment implements View.OnClickListener, IAsyncTaskBinder<Integer, CsProtocol.CsMessage> {
	private ImageView mImgPost;
	private ImageView mImgLocationFlag;
	private LinearLayout mPostLocationLay;
	private TextView mTxtLocation;
	private EditText mEditBlogContent;
	private ProgressDialog mProgressDialog;

	/**
	 * Mirrors the enabled state of the host's right title-bar button so onHiddenChanged can
	 * reapply it.
	 */
	private boolean mEnabled = false;
	/**
	 * Degrees times 10000, truncated, set by processLocation; 0 until a fix with an address
	 * arrives.
	 */
	private int mLatitude = 0;
	private int mLongitude = 0;
	/**
	 * mPoiName empty means no usable fix yet, which choosePostLocation uses to choose between
	 * locating and opening the picker.
	 */
	private String mCityName = "";
	private String mPoiName = "";
	/**
	 * Non-null only while an upload runs; cleared by onPostExecute or by cancelling the dialog.
	 */
	private ImageUploadTask mUploadTask;
	/**
	 * Chosen picture, null when none; it counts as content even with empty text.
	 */
	private File mImageFile;
	/**
	 * Id of the uploaded picture. 0 means no upload yet. Once set, a post skips the upload and
	 * attaches this id, until the post reply clears it with the form or another picture is chosen.
	 */
	private long mPicId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a warning: the form still opens without a user logo, but onRightClick refuses to
		// post until one exists.
		if(!checkUserInfoValide()) {
			Toast.makeText(mActivity, R.string.ERR_NO_UPLOAD_USER_LOGO, Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean checkUserInfoValide() {
		UserProfile userProfile = LocalData.getUserProfile();
		if(TextUtils.isEmpty(userProfile.getUserLogo())) {
			return false;
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_log, container, false);
		initView(newView);
		// A running service supplies its last fix now; otherwise starting it delivers the fix
		// later through mLocationCallback.
		if(BaiduLocationUtil.isRunning()) {
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			processLocation(location);
		} else {
			BaiduLocationUtil.startLocationService(mLocationCallback);
		}
		return newView;
	}

	private void initView(View view) {
		mImgPost = (ImageView)view.findViewById(R.id.post_image);
		mImgLocationFlag = (ImageView)view.findViewById(R.id.post_location_image);
		mTxtLocation = (TextView)view.findViewById(R.id.post_location_text);
		mEditBlogContent = (EditText)view.findViewById(R.id.blog_content);
		mPostLocationLay = (LinearLayout)view.findViewById(R.id.post_location_lay);
		// Starts disabled because a fresh form has neither text nor picture.
		mActivity.getRightTxtView().setEnabled(false);
		mEditBlogContent.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A chosen picture keeps posting enabled even when the text is cleared; without
				// one, posting follows whether the text is empty, and whitespace-only text counts
				// as content.
				if(mImageFile != null) {
					mEnabled = true;
					mActivity.getRightTxtView().setEnabled(true);
				} else if(TextUtils.isEmpty(mEditBlogContent.getText().toString())) {
					mEnabled = false;
					mActivity.getRightTxtView().setEnabled(false);
				} else {
					mEnabled = true;
					mActivity.getRightTxtView().setEnabled(true);
				}
			}
		});
		mImgPost.setOnClickListener(this);
		mPostLocationLay.setOnClickListener(this);
	}
	
	private ICallback mLocationCallback = new ICallback() {
		public void OnCallback(Object...params) {
			// The first argument is the fix; a null fix is passed on and ignored by
			// processLocation.
			BDLocation location = (BDLocation)params[0];
			processLocation(location);
		}
	};
	
	private void processLocation(BDLocation location) {
		// A fix without an address string is ignored, so an earlier usable place is kept. Example:
		// latitude 31.23456 is stored as 312345.
		if(location != null && !TextUtils.isEmpty(location.getAddrStr())) {
			mImgLocationFlag.setImageResource(R.drawable.location_choosed);
			mLatitude = (int)(location.getLatitude() * 10000);
			mLongitude = (int)(location.getLongitude() * 10000);
			mCityName = location.getCity();
			mPoiName = location.getAddrStr();
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.post_image:
			Intent intent = new Intent();
			intent.setClass(mActivity, CameraActivity.class);
			// Request code 3 pairs with the picture branch of onActivityResult.
			startActivityForResult(intent, 3);
			break;
		case R.id.post_location_lay:
			choosePostLocation();
			break;
		}
	}
	
	@Override
	public void onRightClick(View v) {
		super.onRightClick(v);
		if(!checkUserInfoValide()) {
			Toast.makeText(mActivity, R.string.ERR_NO_UPLOAD_USER_LOGO, Toast.LENGTH_SHORT).show();
		} else {
			startPostBlog();
		}
	}
	
	private void startPostBlog() {
		// Same content rule as the text watcher: a picture or non-empty text is required.
		if(mImageFile == null && TextUtils.isEmpty(mEditBlogContent.getText().toString())) {
			Toast.makeText(mActivity, R.string.ERR_SHARE_BLOG_CONTENT_EMPTY, Toast.LENGTH_SHORT).show();
		} else {
			// Stays disabled until the reply, a failed upload, a finished upload or a cancel
			// re-enables it.
			mEnabled = false;
			mActivity.getRightTxtView().setEnabled(false);
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setTitle("Uploading...");
			mProgressDialog.setMessage("Please wait...");
			// onProgressUpdate passes its values straight into this bar, and the post reply sets
			// it to the maximum of 120.
			mProgressDialog.setMax(120);
			mProgressDialog.setCancelable(true);
			// Cancelling stops a running upload and re-enables posting; with mProgressDialog null,
			// a later post reply is ignored by handleCsMessage.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					LogUtil.e("MainLogFragment", "---progressDialog onCancel()--");
					mProgressDialog = null;
					mEnabled = true;
					mActivity.getRightTxtView().setEnabled(true);
					if(mUploadTask != null) {
						mUploadTask.cancel(true);
						mUploadTask = null;
					}
				}
			});
			mProgressDialog.show();
			// A picture that already has an id, for example one uploaded before the dialog was
			// cancelled, is posted by id instead of uploaded again.
			if(0 == mPicId && mImageFile != null) {
				UserProfile user = LocalData.getUserProfile();
				mUploadTask = new ImageUploadTask(user.getUserId(), user.getSkey(), mImageFile.getAbsolutePath(), CsProtocol.PicPurpose.PIC_FOR_BLOG, this);
				mUploadTask.execute();
			} else {
				postTextBlog();
			}
		}
	}

	private void postTextBlog() {
		LogUtil.e("MainLogFragment", "---postBlog()---");
		UserProfile user = LocalData.getUserProfile();
		CsProtocol.CsMessage.Builder reqBuilder = CsProtocol.CsMessage.newBuilder();
		reqBuilder.setCmd(CsProtocol.Command.POST_BLOG_REQ);
		reqBuilder.setUserId(user.getUserId());
		reqBuilder.setSessionKey(user.getSkey());
		CsProtocol.PostBlogReq.Builder postBlogBuilder = reqBuilder.getPostBlogReqBuilder();
		// The text is sent as typed: untrimmed, and empty when only a picture is posted.
		postBlogBuilder.setBlogContent(mEditBlogContent.getText().toString());
		if(0 != mPicId) {
			// At most one picture id is attached.
			postBlogBuilder.addBlogPicId(mPicId);
		}
		// Location fields are always set; they are zeros and empty strings when no usable fix
		// arrived.
		postBlogBuilder.setLatitude(mLatitude).setLongitude(mLongitude).setCityName(mCityName).setPoiName(mPoiName);
		sendMessage(reqBuilder);
	}
	
	private void choosePostLocation() {
		// With no place name yet, a tap only retries locating; the picker opens on a later tap
		// once a name is known.
		if(TextUtils.isEmpty(mPoiName)) {
			Toast.makeText(mActivity, getString(R.string.text_locating), Toast.LENGTH_SHORT).show();
			if(BaiduLocationUtil.isRunning()) {
				BDLocation location = BaiduLocationUtil.getLastKnownLocation();
				processLocation(location);
			} else {
				BaiduLocationUtil.startLocationService(mLocationCallback);
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(mActivity, ChoosePoiActivity.class);
			startActivityForResult(intent, 2);
			mActivity.overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location service whether this fragment started it or found it already running.
		BaiduLocationUtil.stopLocationService();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:" + requestCode + " resultCode:" + resultCode);
		// -1 is Activity.RESULT_OK. A cancelled picker, or a camera left before any picture exists
		// (RESULT_OK with "picture" null), leaves the state unchanged. Request codes 2 and 3 match
		// the ChoosePoiActivity and CameraActivity launches.
		if(-1 == resultCode) {
			if(2 == requestCode) {
				String poiName = data.getStringExtra("poi_name");
				if(poiName != null) {
					mPoiName = poiName;
					mTxtLocation.setText(poiName);
				}
			} else if(3 == requestCode && data.getSerializableExtra("picture") != null) {
				mImageFile = (File)data.getSerializableExtra("picture");
				mPicId = 0;
				// Two-pass decode: the first pass reads only the dimensions, and the second
				// decodes at a reduced size for the preview.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opts);
				// If the preview has no width or height yet, the division yields infinity and the
				// largest sample size is chosen.
				float scaleWidth = ((float)opts.outWidth) / mImgPost.getWidth();
				float scaleHeight = ((float)opts.outHeight) / mImgPost.getHeight();
				// The larger ratio makes both sides fit. Example: a 4000x3000 picture in a 500x500
				// view gives ratios 8 and 6, so scale 8.
				float scale = Math.max(scaleWidth, scaleHeight);
				opts.inJustDecodeBounds = false;
				// Powers of two only, rounded down and capped at 32; below 2 the picture decodes
				// at full size. Example: scale 3.9 gives 2, and scale 8 gives 8 (4000x3000 decodes
				// to 500x375).
				if(scale >= 32) {
					opts.inSampleSize = 32;
				} else if(scale >= 16) {
					opts.inSampleSize = 16;
				} else if(scale >= 8) {
					opts.inSampleSize = 8;
				} else if(scale >= 4) {
					opts.inSampleSize = 4;
				} else if(scale >= 2) {
					opts.inSampleSize = 2;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(), opts);
				mImgPost.setImageBitmap(bitmap);
				// A picture alone is enough to enable posting.
				mEnabled = true;
				mActivity.getRightTxtView().setEnabled(true);
			}
		}
	}

	@Override
	public void handleCsMessage(int arg1, int arg2, CsProtocol.CsMessage resp) {
		// The reply is handled only while a dialog is open. The form, picture id included, is
		// cleared whether or not the post succeeded. On success the posted blog first goes back to
		// the starter (PostBlogsListActivity) as the host's result, and the host closes.
		if(mProgressDialog != null) {
			mProgressDialog.setProgress(120);
			if(CsProtocol.ErrorCode.SUCCEED == resp.getCommonResp().getResult()) {
				mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(ZaldarioConstants.INTENT_BLOG_DETAIL,
						postedBlog(resp.getPostBlogResp().getBlogId())));
				mActivity.finish();
			}
			mImageFile = null;
			mPicId = 0;
			mImgPost.setImageBitmap(null);
			mEditBlogContent.setText("");
			mEnabled = false;
			mActivity.getRightTxtView().setEnabled(false);
			mProgressDialog.dismiss();
			mProgressDialog = null;
			// The failure toast comes after the dialog closes; success shows none.
			if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
				Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The blog as posted from this form (text, picture as a local file URL, place), under the id
	 * the reply gave it.
	 */
	private LocalBlogDetail postedBlog(long blogId) {
		UserProfile user = LocalData.getUserProfile();
		LocalBlogDetail blog = new LocalBlogDetail();
		blog.setBlogId(blogId);
		blog.setUserId(user.getUserId());
		blog.setUserName(user.getUserName());
		blog.setUserHeadPicUrl(user.getUserLogo());
		blog.setBlogContent(mEditBlogContent.getText().toString());
		// The path is wrapped in the image loader's file scheme so the picture loads from local
		// storage, possibly from the cache file it was renamed to in onPostExecute.
		if(mImageFile != null) {
			List<String> pics = new ArrayList<String>();
			pics.add(ImageDownloader.Scheme.FILE.wrap(mImageFile.getAbsolutePath()));
			blog.setBlogPicUrl(pics);
		}
		// The post time is the device clock when the reply arrives, not a server time.
		blog.setBlogTime(System.currentTimeMillis());
		blog.setLatitude(mLatitude);
		blog.setLongitude(mLongitude);
		blog.setCityName(mCityName);
		blog.setPoiName(mPoiName);
		return blog;
	}

	@Override
	public void onProgressUpdate(Integer... percent) {
		// Progress is ignored once the dialog has been cancelled.
		if(mProgressDialog != null) {
			mProgressDialog.setProgress(percent[0]);
		}
	}
	
	@Override
	public void onPostExecute(CsProtocol.CsMessage resp) {
		mUploadTask = null;
		// The button is re-enabled as soon as the upload ends, including while the post that
		// follows is still pending.
		mActivity.getRightTxtView().setEnabled(true);
		if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
		} else {
			// The id is stored before posting, so a post retried after a cancel skips the upload.
			mPicId = resp.getUploadPicResp().getPicId();
			String picUrl = resp.getUploadPicResp().getPicUrl();
			if(mImageFile != null) {
				// Moves the picture to the cache file for the returned URL; if the rename fails,
				// the original file is kept and still used.
				File newFile = ImageFileCache.getCacheFile(picUrl);
				if(mImageFile.renameTo(newFile)) {
					mImageFile = newFile;
				}
			}
			// The reply to this post comes back through handleCsMessage.
			postTextBlog();
		}
	}

	@Override
	public void onCancelled() {
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			// The button belongs to the host activity, so its state is reapplied from mEnabled
			// each time this fragment is shown.
			mActivity.getRightTxtView().setEnabled(mEnabled);
		}
	}
}
