/*
 * Lets the user change a topic's description and picture, then sends a SET_TOPIC_REQ and returns
 * the updated LocalTopicDetail to the caller. Tapping the icon opens SettingHeadPicActivity with a
 * fresh temp file path, and onActivityResult turns its camera or album result into mImageFile and
 * sets mUpdateIcon. On OK, a changed picture is first uploaded by ImageUploadTask, which reports
 * back through onProgressUpdate and onPostExecute. onPostExecute stores the picture id and URL and
 * then sends the topic request. handleCsMessage closes the progress dialog and, on success,
 * broadcasts the new detail and finishes. The location read at creation is attached to every
 * request.
 */
package com.zaldario.app.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.protocol.CsProtocol.SetTopicReq;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 编辑话题Activity
 *
 */
public class EditTopicActivity extends BaseActivity implements
View.OnClickListener, IAsyncTaskBinder<Integer, CsMessage> {

	// 话题头像及名字
	private ImageView mImgTopicIcon;
	private TextView mTxtTopicName;
	private EditText mEdtTopicDesc;
	private Button mBtnOk;

	// loading对话框
	private ProgressDialog mProgressDialog;
	// 更新话题图片的异步任务
	private ImageUploadTask mUploadTask;
	// 传递过来的TopicDetail
	private LocalTopicDetail mTopicDetail;
	// 图片ID
	private long mPicId;
	/**
	 * The currently chosen picture: a temp file made by takePicture for each icon tap, or the
	 * gallery file when the album was used.
	 */
	private File mImageFile;
	// 上一次创建的临时文件
	private File mLastFile;
	// 地点相关信息
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";
	private String mPoiName = "";

	// 选择图片的方式（3：拍照，4：相册）
	private int mRequestCode;

	/**
	 * Set to true only by setAlbumPic; it makes checkTopicChanged report a change and makes
	 * setTopicDetail upload the picture.
	 */
	private boolean mUpdateIcon = false;
	/**
	 * URL returned by the upload; setReturnData puts it into the topic's picture list.
	 */
	private String mPicUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_topic_detail);
		// The extra must be present, because initView reads it at once.
		mTopicDetail = (LocalTopicDetail) getIntent().getSerializableExtra("topicDetail");
		initView();
		// 获取当前位置
		if (BaiduLocationUtil.isRunning()) {
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			processLocation(location);
		} else {
			BaiduLocationUtil.startLocationService(mLocationCallback);
		}
	}

	private void initView() {

		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText("编辑团子");

		mViewBack.setOnClickListener(this);
		mImgTopicIcon = (ImageView) findViewById(R.id.topic_image);
		mTxtTopicName = (TextView) findViewById(R.id.topic_title);
		mEdtTopicDesc = (EditText) findViewById(R.id.edit_topic_intro);
		mBtnOk = (Button) findViewById(R.id.btn_sure);

		mTxtTopicName.setText(mTopicDetail.getTopicName());
		mEdtTopicDesc.setText(mTopicDetail.getTopicDesc());
		setTopicIcon();

		mBtnOk.setOnClickListener(this);
		mImgTopicIcon.setOnClickListener(this);
		mViewBack.setOnClickListener(this);
	}

	/**
	 * 对位置信息进行处理
	 * @param location
	 */
	private void processLocation(BDLocation location) {
		// Without an address string, the stored user location is used instead of the fresh fix.
		if (location == null || TextUtils.isEmpty(location.getAddrStr())) {
			UserLocation userLocation = LocalData.getUserLocation();
			mCityName = userLocation.getCityName();
			mLatitude = (int) (userLocation.getLatitude() * 10000);
			mLongitude = (int) (userLocation.getLongtitude() * 10000);
			mPoiName = userLocation.getAddress();
		} else {
			// Null city and address become empty strings, so the request's string setters never
			// get null.
			mCityName = location.getCity() == null ? "" : location.getCity();
			mLatitude = (int) (location.getLatitude() * 10000);
			mLongitude = (int) (location.getLongitude() * 10000);
			mPoiName = location.getAddrStr() == null ? "" : location.getAddrStr();
		}
	}

	/**
	 * 设置话题icon图片
	 */
	private void setTopicIcon() {

		// Only the first URL is shown; with a null or empty list the layout's default image stays.
		List<String> list = mTopicDetail.getPicUrl();
		if (null != list && list.size() > 0) {
			String url = list.get(0) ;
			// The default drawable is set first, so it shows while the image loads or when the URL
			// is empty.
			mImgTopicIcon.setImageResource(R.drawable.icon_big_image_default);
			if (!TextUtils.isEmpty(url)) {
				BlosImageLoader.getImageLoader().displayImage(url, mImgTopicIcon);
			}
		}
	}

	private void takePicture() {
		try {
			Intent intent = new Intent(this, SettingHeadPicActivity.class);
			// 用当前时间给拍取的照片命名
			long time = System.currentTimeMillis();
			// 获取上一次创建的临时文件
			mLastFile = mImageFile;
			// An empty file is created in the private cache dir, and its path is handed over as
			// imgPath; on IOException nothing is started.
			mImageFile = File.createTempFile("camera-image-" + time, ".jpg", FileUtil.getPrivateCacheDir());
			intent.putExtra("imgPath", mImageFile.getAbsolutePath());
			startActivityForResult(intent, 3008);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (3008 == requestCode) {
			// Null data means the picker came back with no choice, so the temp file made for this
			// round is deleted.
			if (null == data) {
				if (null != mImageFile) {
					// 删除本次生成的文件
					mImageFile.delete();
				}
			} else {

				// Per the field comment, 3 is the camera and 4 is the album.
				mRequestCode = data.getIntExtra("head_type", 0);
				if (mRequestCode == 3) {
					deleteLastTempFile();
					setAlbumPic(mImageFile);
				} else if(mRequestCode == 4){
					Uri mUri = data.getData();
					LogUtil.e("devlog", "---相册选的图片---mUri = " + mUri);
					if (mUri != null) {
						// For an album pick the temp file is not needed and is deleted; if no path
						// can be resolved, the pick is ignored.
						String mImgpath = getImgPathByUri(mUri);
						mImageFile.delete();
						if (!TextUtils.isEmpty(mImgpath)) {
							deleteLastTempFile();
							mImageFile = new File(mImgpath);
							setAlbumPic(mImageFile);
						}
					}
				}
			}
		}
	}

	/**
	 * 删除上一次拍照生成的临时文件
	 */
	private void deleteLastTempFile() {
		// Only camera temp files, recognised by their prefix, are deleted: never an album original
		// and never the file now selected.
		if (null != mLastFile && mLastFile != mImageFile && mLastFile.getName().startsWith("camera-image-")) {
			mLastFile.delete();
		}
		mLastFile = null;
	}

	private void setTopicDetail() {
		// The button stays disabled until a reply, a failure or a cancel, which blocks double
		// submission.
		mBtnOk.setEnabled(false);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("发表中");
		mProgressDialog.setMessage("请稍候...");
		// The max of 120 matches the setProgress(120) in handleCsMessage, which fills the bar.
		mProgressDialog.setMax(120);
		mProgressDialog.setCancelable(true);

		// Cancelling clears mProgressDialog, which makes handleCsMessage ignore a late reply, and
		// it stops any upload in flight.
		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mProgressDialog = null;
				mBtnOk.setEnabled(true);
				if (null != mUploadTask) {
					mUploadTask.cancel(true);
					mUploadTask = null;
				}
			}
		});

		mProgressDialog.show();

		if (mUpdateIcon) {
            if (0 == mPicId) {
                // File.length is 0 both for a file that doesn't exist and for a camera temp file
                // that was never written, so neither is uploaded.
                if (null != mImageFile && mImageFile.length() > 0) {
                    UserProfile user = LocalData.getUserProfile();
                    // 更换过头像，首先需要将头像上传
                    mUploadTask = new ImageUploadTask(user.getUserId(), user.getSkey(), mImageFile.getAbsolutePath(),
                            PicPurpose.PIC_FOR_TOPIC, this);
                    // The flow continues in onPostExecute, which sends the topic request after a
                    // successful upload.
                    mUploadTask.execute();
                }else {
                    if (null!= mImageFile) {
                        boolean flag = mImageFile.delete();
                        LogUtil.e("devlog", "---一直没有选择文件---" + flag);
                    }
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    mBtnOk.setEnabled(true);
                }
            } else {
                // mPicId is already set from an earlier upload, so the upload is not repeated and
                // the topic request is sent again with it.
                setTopicDesc();
            }
        } else {
            setTopicDesc();
        }

	}

    /**
     * Builds the request with the picture id only after an upload and the description only if it
     * changed; the location is always included.
     */
    private void setTopicDesc() {
        UserProfile user = LocalData.getUserProfile();
        CsMessage.Builder reqBuilder = CsProtocol.CsMessage.newBuilder();
        reqBuilder.setCmd(CsProtocol.Command.SET_TOPIC_REQ);
        reqBuilder.setUserId(user.getUserId());
        reqBuilder.setSessionKey(user.getSkey());

        SetTopicReq.Builder setTopicBuilder = reqBuilder.getSetTopicReqBuilder();
        setTopicBuilder.setTopicId(mTopicDetail.getTopicId());
        if (0 != mPicId) {
            List<Long> list = new ArrayList<Long>();
            list.add(mPicId);
            setTopicBuilder.addAllPicId(list);
        }
        // Both sides are trimmed before comparing, so "abc " against a stored "abc" is not sent;
        // getTopicDesc must not be null.
        if (!mTopicDetail.getTopicDesc().equals(mEdtTopicDesc.getText().toString().trim())) {
            setTopicBuilder.setTopicDesc(mEdtTopicDesc.getText().toString().trim());
        }
        setTopicBuilder.setLatitude(mLatitude).setLongitude(mLongitude).setCityName(mCityName).setPoiName(mPoiName);
        sendMessage(reqBuilder);
    }

	/**
	 * 检查圈子相关信息是否改变
	 */
	private boolean checkTopicChanged(){
		// Whitespace-only edits do not count, and with no change the OK button just finishes.
		return  mUpdateIcon || !mTopicDetail.getTopicDesc().equals(mEdtTopicDesc.getText().toString().trim());
	}

	@Override
	public void handleCsMessage(int msgArg1, int msgArg2, CsMessage resp) {
		// A null dialog means the user cancelled, and the reply is then dropped.
		if (null != mProgressDialog) {
			mProgressDialog.setProgress(120);
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mBtnOk.setEnabled(true);

			if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
				Toast.makeText(this, this.getErrorString(resp.getCommonResp().getResult()),
						Toast.LENGTH_LONG).show();
			}
            else {
                setReturnData();
			}
		}
	}

    /**
     * 返回修改后的话题信息并关闭页面
     */
    private void  setReturnData (){
        // The list from getPicUrl is changed in place, so it must be non-null and modifiable.
        if (mPicId != 0) {
            List<String> list = mTopicDetail.getPicUrl();
            list.clear();
            list.add(mPicUrl);
        }
        if (!mTopicDetail.getTopicDesc().equals(mEdtTopicDesc.getText().toString().trim())) {
            mTopicDetail.setTopicDesc(mEdtTopicDesc.getText().toString().trim());
        }
        Intent intent = new Intent("com.zaldario.app.action.UPDATE_TOPIC");
        intent.putExtra("topicDetail", mTopicDetail);
        // The same intent goes out as a broadcast and as the activity result.
        EditTopicActivity.this.sendBroadcast(intent);
        setResult(RESULT_OK, intent);
        finish();

        // finish does not return early, so these resets run after it.
        mImageFile = null;
        mPicId = 0;
        mPicUrl = "";
        mUpdateIcon = false;
        mImgTopicIcon.setImageBitmap(null);
        mEdtTopicDesc.setText("");
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topic_image:
			takePicture();
			break;
		case R.id.btn_sure:
            if (checkTopicChanged()) {
                setTopicDetail();
            }
            else
            {
                finish();
            }
			break;
		case R.id.lay_back:
			finish();
			break;
		default:
			break;
		}

	}

	/*
	 * 根据图片的uri获取图片的绝对路径
	 */
	private String getImgPathByUri(Uri uri){
		// Reads the MediaStore DATA column for the URI and returns "" when there is no row or the
		// query throws; callers treat "" as failure.
		Cursor cursor = null;
		String path = "";
		try{
			String column = MediaStore.Images.Media.DATA;
			String[] projection = { column };
			cursor = this.getContentResolver().query(uri, projection, null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndexOrThrow(column);
				path = cursor.getString(column_index);
			}
		}catch(Exception e){
			// 查询失败时返回空路径
		}finally{
			if(null != cursor){
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * 显示选中的图片
	 */
	private void setAlbumPic(File file) {
		if(null != file) {
            // A new pick clears any earlier upload id and URL, so the next submit uploads again.
            mUpdateIcon = true;
            mPicId = 0;
            mPicUrl = "";
			// 获取图片角度
			ImageUtil.getPictureDegree(file.getAbsolutePath());
			// 使用通用图片加载器加载图片
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(mImageFile.getAbsolutePath());
			BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgTopicIcon);
			mBtnOk.setEnabled(true);
		}
	}

	@Override
	public void onProgressUpdate(Integer... params) {
		if (mProgressDialog != null) {
			// params[0] comes from the upload task and is shown against the dialog max of 120.
			mProgressDialog.setProgress(params[0]);
		}
	}

	@Override
	public void onPostExecute(CsMessage resp) {
        // On failure the button is re-enabled and mPicId stays 0, so pressing OK again repeats the
        // upload.
        mUploadTask = null;
		mBtnOk.setEnabled(true);

        if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            Toast.makeText(this, this.getErrorString(resp.getCommonResp().getResult()),
                    Toast.LENGTH_LONG).show();
		}
         else {
        mPicId = resp.getUploadPicResp().getPicId();
            mPicUrl = resp.getUploadPicResp().getPicUrl();
        String picUrl = resp.getUploadPicResp().getPicUrl();
        // A camera photo is moved to the cache file for its new URL; if the rename fails,
        // mImageFile keeps the temp path.
        if (null!= mImageFile && mRequestCode == 3) {
            File newFile = ImageFileCache.getCacheFile(picUrl);
            if (mImageFile.renameTo(newFile)) {
                mImageFile = newFile;
            }
        }
        // The upload's dialog stays open while the topic request is sent.
        setTopicDesc();
         }
	}

	@Override
	public void onCancelled() {
	}

	private ICallback mLocationCallback = new ICallback() {

		@Override
		public void OnCallback(Object... params) {
			// The first parameter is a BDLocation; a null one is handled by processLocation's
			// fallback.
			BDLocation location = (BDLocation) params[0];
			processLocation(location);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service is stopped whether this activity started it or found it already running.
		BaiduLocationUtil.stopLocationService();
	}
}
