/*
 * Lets the user create a topic from a picture, a name, a description and the current location,
 * then posts it to the server in two steps. A picture chosen through SettingHeadPicActivity is
 * shown with setAlbumPic and kept in mImageFile. On posting, checkTopicValid gates the request,
 * ImageUploadTask uploads the picture and reports back through onProgressUpdate and onPostExecute,
 * and postTextTopic then sends the create-topic request with the returned picture id.
 * handleCsMessage reads the create-topic reply, and on success startToPostSuccess broadcasts the
 * new topic and opens the invite screen. mPicId, mImageFile and mProgressDialog are shared state
 * linking these steps.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalTopicDetail;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the binder for ImageUploadTask, so upload progress and results arrive on this activity's
 * callbacks.
 */
public class PostTopicActivity extends BaseActivity implements View.OnClickListener,IAsyncTaskBinder<Integer, CsProtocol.CsMessage> {
	
	private TextView mTopicNameCount;
	private TextView mTopicDescCount;
	
	/**
	 * The picture that will be uploaded; after a failed album pick it can point at a deleted file,
	 * which checkTopicValid detects by its zero length.
	 */
	private File mImageFile;
	/**
	 * The picture chosen before the current pick; checkTopicValid falls back to it when the newest
	 * file is missing or empty.
	 */
	private File mLastFile;
	private ImageView mImgPost;
	private View mLayTopicType;
	private TextView mTxtTopicType;
	private Button mBtnPost;
	private EditText mEdtTopicTitle;
	private EditText mEdtTopicIntro;
	/**
	 * Holds the head_type extra from the last picture result; onPostExecute renames the uploaded
	 * file into the image cache only when it is 3.
	 */
	private int mRequestCode;  //head_type 为 3 的图片上传成功后，才将图片重命名为服务器返回的图片名
	
	private ImageUploadTask mUploadTask;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Coordinates are stored times 10000 and truncated, so 39.90876 becomes 399087.
	 */
	private int mLatitude = 0;
	private int mLongitude = 0;
	private String mCityName = "";
	private String mPoiName = "";
	/**
	 * Zero means no uploaded picture yet; nonzero lets a retry skip the upload and send only the
	 * text request.
	 */
	private long mPicId;
	private String mPicUrl = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_topic_layout);
		initView();
		// Reuses the last fix when the location service is already running; otherwise
		// processLocation runs later through mLocationCallback.
		if (BaiduLocationUtil.isRunning()) {
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			processLocation(location);
		} else {
			BaiduLocationUtil.startLocationService(mLocationCallback);
		}
		// Prompts for a head picture on entry; the same check runs again before posting.
		if(!CommonUtil.checkUserHeadPic()){
			showSetImgDialog();
		}
		
		
	}
	
	private void initView(){
		
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mTopicNameCount = (TextView) findViewById(R.id.topic_name_count);
		mTopicDescCount = (TextView) findViewById(R.id.topic_desc_count);
		
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mTxtTitle.setText("创建团子");
		mViewBack.setOnClickListener(this);
		
		mLayTopicType = findViewById(R.id.lay_topic_type);
		mTxtTopicType = (TextView) findViewById(R.id.txt_topic_type);
		mImgPost = (ImageView) findViewById(R.id.topic_image);
		mEdtTopicTitle = (EditText) findViewById(R.id.edt_topic_title);
		mEdtTopicIntro = (EditText) findViewById(R.id.edt_topic_intro);
		mBtnPost = (Button) findViewById(R.id.btn_post_topic);
		mBtnPost.setOnClickListener(this);
		mImgPost.setOnClickListener(this);
		mLayTopicType.setOnClickListener(this);
		
		mEdtTopicTitle.addTextChangedListener(new DefaultTextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// The hint turns to the warning color below 4 or above 10 characters; for example,
				// 3 characters shows the too-short message.
				if(mEdtTopicTitle.getText().length() < 4){
					mTopicNameCount.setTextColor(0xFFFF5967);
					mTopicNameCount.setText("团子名称不能少于4个字");
				}else if(mEdtTopicTitle.getText().length() > 10 ){
					mTopicNameCount.setTextColor(0xFFFF5967);
					mTopicNameCount.setText("团子名称不能超过10个字");
				}else {
					mTopicNameCount.setTextColor(0xFF00BF8E);
					mTopicNameCount.setText("团子名称（"+mEdtTopicTitle.getText().length()+"个字）");
				}
			}
		});
		mEdtTopicIntro.addTextChangedListener(new DefaultTextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				// Same scheme as the title, with a range of 12 to 150 characters.
				if(mEdtTopicIntro.getText().length() < 12){
					mTopicDescCount.setTextColor(0xFFFF5967);
					mTopicDescCount.setText("团子简介不能少于12个字");
				}else if(mEdtTopicIntro.getText().length() > 150 ){
					mTopicDescCount.setTextColor(0xFFFF5967);
					mTopicDescCount.setText("团子简介不能超过150个字");
				}else {
					mTopicDescCount.setTextColor(0xFF00BF8E);
					mTopicDescCount.setText("团子简介（"+mEdtTopicIntro.getText().length()+"个字）");
				}
			}
		});
		
		
	}
	
	private void takePicture(){
		try{
			Intent intent=new Intent(this,SettingHeadPicActivity.class);
			long time=System.currentTimeMillis();
			// Keeps the previous file before replacing it, so an empty new pick can fall back to
			// it.
			mLastFile=mImageFile;
			// Creates an empty temp file in the private cache dir; the picker activity receives
			// its path and may write the picture into it.
			mImageFile = File.createTempFile("camera-image-" + time,".jpg",FileUtil.getPrivateCacheDir());
			intent.putExtra("imgPath", mImageFile.getAbsolutePath());
			// Request code 3008 is matched in onActivityResult.
			startActivityForResult(intent, 3008);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	
	private ICallback mLocationCallback = new ICallback() {
		@Override
		public void OnCallback(Object... params) {
			BDLocation location = (BDLocation) params[0];
			processLocation(location);
		}
	};
	
	private void processLocation(BDLocation location) {
		// A missing fix, or one without an address, falls back to the stored user location, so the
		// four fields are always filled from one source.
		if (location == null || TextUtils.isEmpty(location.getAddrStr())) {
			UserLocation ul = LocalData.getUserLocation();
			this.mCityName = ul.getCityName();
			this.mLatitude = (int) (ul.getLatitude() * 10000.0);
			this.mLongitude = (int) (ul.getLongtitude() * 10000.0);
			this.mPoiName = ul.getAddress();
		} else {
			this.mLatitude = (int) (location.getLatitude() * 10000.0);
			this.mLongitude = (int) (location.getLongitude() * 10000.0);		//放大
			this.mCityName = location.getCity() == null ? "" : location.getCity();
			this.mPoiName = location.getAddrStr() == null ? "" : location.getAddrStr();
		}
	}
	
	/**
	 * 进入到用户头像设置页
	 */
	private void setUserHead() {
		Intent setIntent = new Intent(this, SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}
	/**
	 * 没有头像时的提示
	 */
	private void showSetImgDialog() {
		final Dialog dialog = new Dialog(this,R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		int[] wh=CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		// Sets the dialog width to 80% of the screen width; for example, a 1080-pixel-wide screen
		// gives 864.
		p.width = (int) (wh[0]* 0.8); // 宽度为屏幕宽度的0.8
		dialog.setContentView(lay,p);
		dialog.show();
	}
	
	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(this).inflate(R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUserHead();
				dialog.cancel();
			}
		});
		return lay;
	}
	
	/**
	 * Runs each check in order and stops at the first failure with a toast, returning false; only
	 * minimum lengths are checked here.
	 */
	private boolean checkTopicValid(){
		boolean valide=false;
		// An empty newest pick is deleted and replaced by mLastFile, which may itself be null.
		if(mImageFile==null||mImageFile.length()==0){
			if(mImageFile!=null){
				boolean flag=mImageFile.delete();
				LogUtil.e("devlog", "---最后一次选择文件为空,删除文件--"+flag);
			}
			mImageFile=mLastFile;
		}
		
		if(mImageFile==null||mImageFile.length()<=0){
			Toast.makeText(this, "请选择一张与团子主题相关的图片！", Toast.LENGTH_SHORT).show();
			return valide;
		}
		String topicName=mEdtTopicTitle.getText().toString();
		if(TextUtils.isEmpty(topicName)){
			Toast.makeText(this, "请认真填写团子名称！", Toast.LENGTH_SHORT).show();
			return valide;
		}
		if(topicName.length()<4){
			Toast.makeText(this, "团子名称不能少于4个字！", Toast.LENGTH_SHORT).show();
			return valide;
		}
		String topicDesc=mEdtTopicIntro.getText().toString();
		if(TextUtils.isEmpty(topicDesc)){
			Toast.makeText(this, "请填写团子简介！", Toast.LENGTH_SHORT).show();
			return valide;
		}
		if(topicDesc.length()<12){
			Toast.makeText(this, "团子简介不能少于12个字！", Toast.LENGTH_SHORT).show();
			return valide;
		}
		
		valide=true;
		return valide;
	}
	
	private void startPostTopic(){
		if(checkTopicValid()){
			// Disabling the button prevents a second submit while a request is in flight.
			mBtnPost.setEnabled(false);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("创建中");
			mProgressDialog.setMessage("请稍候...");
			mProgressDialog.setMax(120);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Nulling the dialog makes handleCsMessage ignore a late reply, and the
					// running upload is cancelled.
					mProgressDialog = null;
					mBtnPost.setEnabled(true);
					if (mUploadTask != null) {
						mUploadTask.cancel(true);
						mUploadTask = null;
					}
				}
			});
			mProgressDialog.show();
			
			// After a successful upload followed by a failed create request, mPicId stays set, so
			// a retry goes straight to postTextTopic.
			if(0 == mPicId){		//尚未上传图片,先上传图片
				if(mImageFile!=null&&mImageFile.length()>0){
					UserProfile user = LocalData.getUserProfile();
					mUploadTask = new ImageUploadTask(user.getUserId(), user.getSkey(), mImageFile.getAbsolutePath(), CsProtocol.PicPurpose.PIC_FOR_TOPIC, this);
					mUploadTask.execute();
				}else{
					if(mImageFile!=null){
						boolean flag=mImageFile.delete();
						LogUtil.e("devlog", "---一直没有选择文件---"+flag);
					}
				}
			}else {
				postTextTopic();
			}
			
		}
		
	}  
	
	/**
	 * Builds CREATE_TOPIC_REQ with the session credentials, the trimmed name and description, the
	 * picture id when nonzero, and the scaled location.
	 */
	private void postTextTopic(){
		UserProfile user = LocalData.getUserProfile();
		CsProtocol.CsMessage.Builder reqBuilder = CsProtocol.CsMessage.newBuilder();
		reqBuilder.setCmd(CsProtocol.Command.CREATE_TOPIC_REQ);
		reqBuilder.setUserId(user.getUserId());
		reqBuilder.setSessionKey(user.getSkey());
		com.zaldario.protocol.CsProtocol.CreateTopicReq.Builder createTopicBuilder = reqBuilder.getCreateTopicReqBuilder();
		createTopicBuilder.setTopicName(mEdtTopicTitle.getText().toString().trim());
		if(0 != mPicId){
			List<Long> list=new ArrayList<Long>();
			list.add(mPicId);
			createTopicBuilder.addAllPicId(list);
		}
		createTopicBuilder.setTopicDesc(mEdtTopicIntro.getText().toString().trim());
		createTopicBuilder.setLatitude(mLatitude)
		.setLongitude(mLongitude)
		.setCityName(mCityName)
		.setPoiName(mPoiName);
		sendMessage(reqBuilder);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topic_image:
			takePicture();
			break;
		case R.id.btn_post_topic:
			// Posting requires a head picture; without one, the prompt is shown again instead.
			if(!CommonUtil.checkUserHeadPic()){
				showSetImgDialog();
			}else {
				startPostTopic();
			}
			break;
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_topic_type:
			setTopicType();
			break;

		default:
			break;
		}
	}
	
	private void setTopicType(){
		Intent intent = new Intent(this, SetTopicTypeActivity.class);
		startActivityForResult(intent, 3020);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the location service started in onCreate.
		BaiduLocationUtil.stopLocationService();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri mUri;
		if (resultCode == RESULT_OK) {
			if(3008==requestCode){
				// A null result means no picture was returned, so the empty temp file is deleted.
				if (data == null){
					if(mImageFile!=null)
						mImageFile.delete();
				}else{
					int resCode = data.getIntExtra("head_type", 0);
					mRequestCode = resCode; 
					// For head_type 3 the picture is already in mImageFile, the temp path passed
					// to the picker.
					if (resCode == 3) {
						setAlbumPic(mImageFile);
					} else if (resCode == 4) {
					mUri = data.getData();
					LogUtil.e("devlog", "---相册选的图片---mUri = " + mUri);
					if(mUri != null){
						String mImgpath = getImgPathByUri(mUri);
						mImageFile.delete();
						if (!TextUtils.isEmpty(mImgpath)) {
							mImageFile = new File(mImgpath);
							setAlbumPic(mImageFile);
						}
					}
				}
				}
			}else if(3020==requestCode && null != data){
				String typeName=data.getStringExtra("typeName");
				if(!TextUtils.isEmpty(typeName)){
					mTxtTopicType.setText(typeName);
				}
			}
		}
	}
	
	/**
	 * @category 由相册选择的图片的URI获取相册里的图片的路径
	 */
	private String getImgPathByUri(Uri uri) {
		// Reads the "_data" column of the first row; returns "" when there is no row or the query
		// throws, and always closes the cursor.
		String result = "";
		Cursor cursor = null;
		try {
			String[] proj = {"_data"}; 
			cursor = getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndexOrThrow("_data");
				result = cursor.getString(columnIndex);
			}
		} catch (Exception e) {
			result = "";
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}
	/**
	 * @category 相册选择照片后的操作
	 */
	private void setAlbumPic(File file) {
		if(file!=null){
			int degree=ImageUtil.getPictureDegree(file.getAbsolutePath());
			LogUtil.e("devlog", "---degree1 = "+degree);
			String imageUrl = ImageDownloader.Scheme.FILE.wrap(mImageFile.getAbsolutePath());
			BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgPost);
			// A new picture invalidates any earlier upload, so the next post uploads again.
			mPicId = 0;
			mPicUrl = "";
			mBtnPost.setEnabled(true);
		}
	}
	
	@Override
	public void handleCsMessage(int msgWhat, int msgArg, CsProtocol.CsMessage resp) {
		// Only acts while the progress dialog exists, so replies arriving after the user cancels
		// are dropped.
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(120);
			mProgressDialog.dismiss();
			mProgressDialog = null;
			mBtnPost.setEnabled(true);
			if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()){  //处理出错
				Toast.makeText(this, getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
			}else{ //发帖成功
				// This must run before the fields are cleared, because startToPostSuccess reads
				// the title and description from the edit texts.
				startToPostSuccess(resp.getCreateTopicResp().getTopicId());
				mImageFile=null;
				mPicId=0;
				mPicUrl="";
				mImgPost.setImageBitmap(null);
				mEdtTopicTitle.setText("");
				mEdtTopicIntro.setText("");
			}
		}
	}
	
	private void startToPostSuccess(long topicId){
		final LocalTopicDetail topicDetail = new LocalTopicDetail();
		topicDetail.setTopicId(topicId);
		topicDetail.setTopicName(mEdtTopicTitle.getText().toString().trim());
		topicDetail.setTopicDesc(mEdtTopicIntro.getText().toString().trim());
		List<String> urls=new ArrayList<String>();
		// mPicUrl was set by onPostExecute from the upload reply.
		urls.add(mPicUrl);
		topicDetail.setPicUrl(urls);
		
		UserProfile userProfile = LocalData.getUserProfile();
		LocalGeneral owner = new LocalGeneral();
		owner.setId(userProfile.getUserId());
		owner.setName(userProfile.getUserName());
		owner.setPicUrl(userProfile.getUserLogo());
		topicDetail.setOwnerUser(owner);
		// Marks the new topic as liked by its owner.
		topicDetail.setInLikeList(true);
		
		// Broadcasts the new topic on the CREATE_TOPIC action before opening the invite screen and
		// finishing.
		Intent broadIntent = new Intent("com.zaldario.app.action.CREATE_TOPIC");
      	broadIntent.putExtra("topicDetail", topicDetail);
     	sendBroadcast(broadIntent);
		
		Intent inviteIntent = new Intent(this, InviteFriendsActivity.class);
		inviteIntent.putExtra("topicDetail", topicDetail);
		inviteIntent.putExtra("justCreate", true);
		startActivity(inviteIntent);
		finish();
	}
	
	@Override
	public void onProgressUpdate(Integer... percent) {
		if (mProgressDialog != null) {
			// Forwards the upload's first progress value to the dialog, whose maximum is 120.
			mProgressDialog.setProgress(percent[0]);
		}
	}

	@Override
	public void onPostExecute(CsProtocol.CsMessage resp) {
		mUploadTask = null;
		mBtnPost.setEnabled(true);
		// On failure the dialog is closed, but mPicId stays 0, so the next post uploads again.
		if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()){  //处理出错
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Toast.makeText(this, getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
		}else{ //图片上传成功
			// The picture id and URL feed postTextTopic and startToPostSuccess.
			mPicId = resp.getUploadPicResp().getPicId();
			mPicUrl = resp.getUploadPicResp().getPicUrl();
			String imageName = resp.getUploadPicResp().getPicUrl();
			// Renames the local file to the cache entry for the returned URL; if the rename fails,
			// mImageFile keeps its old path.
			if(mImageFile !=null && mRequestCode == 3){
				File newFile = ImageFileCache.getCacheFile(imageName);
				if(mImageFile.renameTo(newFile)) {
		    		mImageFile = newFile;
		    	}
			}
			// The progress dialog stays open across this second request and is closed in
			// handleCsMessage.
			postTextTopic();
		}
	}

	@Override
	public void onCancelled() {
	}

}
