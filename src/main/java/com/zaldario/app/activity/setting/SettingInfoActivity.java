/*
 * Shows the signed-in user's profile as rows on a settings screen. Each row opens an editing
 * screen under its own request code, and the returned value is written back into that row. On
 * create the profile is loaded from the local database and shown, and the trimmed text of each row
 * is saved as a starting snapshot. A head picture that is taken or picked is stored locally,
 * uploaded with ImageUploadTask and announced by broadcast. On destroy, doProcessBeforeExit
 * compares the rows with the snapshot and sends one profile request, and handleCsMessage records
 * the server's answer in sendState.
 */
package com.zaldario.app.activity.setting;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.protocol.CsProtocol;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Acts as the click listener for every row and as the callback target of the head picture upload
 * task.
 */
public class SettingInfoActivity extends BaseActivity implements
	View.OnClickListener, IAsyncTaskBinder<Integer, CsProtocol.CsMessage>{
	private TextView mTxtNick, mTxtSign, mTxtGender, mTxtInterest;
	private TextView mTxtBirthday, mTxtVocation, mTxtUniversity,mTxtTag;
	private View mViewQrcode,mUniversityiline;
	private View mViewBirthday, mViewVocation, mViewNick, mViewAccount, mViewSign, mViewGender, 
							mViewTag, mViewHeadPic, mViewUniversity,mViewInterest;
	private TextView mTxtAccount;
	private ImageView mImgHead;
	private ImageUploadTask mUploadTask;
	/**
	 * Output file for the head picture screen, created in gotoSetImage; a gallery pick replaces it
	 * with the picked file.
	 */
	private File mImgFile;
	
	/**
	 * Birthday in the millisecond form that is sent to the server; the row shows it formatted with
	 * play_detail_format.
	 */
	private long mBirthday = 0;
	/**
	 * Gender sent to the server and used to pick the isGirl flag for the tag screen; it is set
	 * from the database and on each gender result.
	 */
	private CsProtocol.GenderType mGenderType = CsProtocol.GenderType.GENDER_MALE;
	/**
	 * Raw interest keys separated by '#', kept for sending; the row shows them joined by spaces.
	 */
	private String mInterestKey = "";
	private int fromPage = 0;
	/**
	 * Loaded from the database; sendState 0 means the last profile request has not been confirmed,
	 * so the next exit sends again.
	 */
	private int uploadState, sendState;
	
	/**
	 * University value sent on exit; setUniversity clears it to an empty string when the vocation
	 * is not student.
	 */
	private String mNewSchool="";
	/**
	 * Snapshot of each row's trimmed text, compared with the current text on exit to find changed
	 * fields.
	 */
	private String mStrNick="", mStrSign="", mStrGender="", mStrBirthday="";
	private String mStrVocation="", mStrUniversity="", mStrTag="", mStrInterest="";
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mine_setting_info);
    
    // With set_from 3010 or 3017 the picture screen opens at once; its result only arrives later,
    // after initView has run.
    fromPage = getIntent().getIntExtra("set_from", 0);
    if (fromPage == 3010
    		|| fromPage == 3017) {
    	//从其他页面进入设置头像时，直接跳转去选择头像
    	gotoSetImage();
    }
    
    initView();
    
    setInitData();
  }
  
  private void initView() {
  	mTxtTitle = (TextView) findViewById(R.id.txt_title);
  	mViewBack = findViewById(R.id.lay_back);
  	mImgHead = (ImageView) findViewById(R.id.img_set_head);
  	mViewHeadPic = findViewById(R.id.lay_set_head);
  	mTxtNick = (TextView) findViewById(R.id.txt_set_nick);
  	mViewNick= findViewById(R.id.lay_set_nick);
  	mTxtAccount = (TextView) findViewById(R.id.txt_set_account);
  	mViewAccount= findViewById(R.id.lay_set_account);
  	mViewQrcode= findViewById(R.id.lay_set_qrcode);
  	mTxtSign= (TextView) findViewById(R.id.txt_set_sign);
  	mViewSign= findViewById(R.id.lay_set_sign);
  	mTxtGender= (TextView) findViewById(R.id.txt_set_gender);
  	mViewGender= findViewById(R.id.lay_set_gender);
  	mTxtBirthday= (TextView) findViewById(R.id.txt_set_birthday);
  	mViewBirthday= findViewById(R.id.lay_set_birthday);
  	mTxtVocation= (TextView) findViewById(R.id.txt_set_vocation);
  	mViewVocation= findViewById(R.id.lay_set_vocation);
  	mTxtUniversity= (TextView) findViewById(R.id.txt_set_university);
  	mUniversityiline= findViewById(R.id.line_university);
  	mViewUniversity= findViewById(R.id.lay_set_university);
  	mTxtTag= (TextView) findViewById(R.id.txt_set_tag);
  	mViewTag= findViewById(R.id.lay_set_tag);
  	mTxtInterest= (TextView) findViewById(R.id.txt_set_interest);
  	mViewInterest= findViewById(R.id.lay_set_interest);
  	
  	mTxtTitle.setText(R.string.set_edit_person_info);
  	
  	mViewBack.setOnClickListener(this);
  	mViewNick.setOnClickListener(this);
  	mViewAccount.setOnClickListener(this);
  	mViewSign.setOnClickListener(this);
  	mViewGender.setOnClickListener(this);
  	mViewVocation.setOnClickListener(this);
  	mViewTag.setOnClickListener(this);
  	mViewQrcode.setOnClickListener(this);
  	mViewInterest.setOnClickListener(this);
  	mViewHeadPic.setOnClickListener(this);
  	mViewUniversity.setOnClickListener(this);
  	mViewBirthday.setOnClickListener(this);
  }
  
  /**
   * Fills every row from the stored profile of the current user id, then takes the snapshot last
   * so later edits show up as differences.
   */
  private void setInitData() {
  	UserProfile userProfile = LocalData.getUserProfile();
  	UserInfo mUserInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(userProfile.getUserId()));
  	
  	setUserHeadPic(userProfile, mUserInfo);
  	
  	mTxtNick.setText(mUserInfo.getNick());
  	mTxtSign.setText(mUserInfo.getSign());
  	mGenderType=CsProtocol.GenderType.valueOf(mUserInfo.getGender());
  	setUserGender(CsProtocol.GenderType.valueOf(mUserInfo.getGender()));
  	mBirthday = mUserInfo.getBirthday();
  	mTxtBirthday.setText(CommonUtil.getFormatTime(this, mUserInfo.getBirthday(), R.string.play_detail_format));
  	mTxtVocation.setText(mUserInfo.getVocation());
    // Passes true so the stored university is not cleared on first display; the next line sets the
    // university text either way.
    setUniversity(mUserInfo, true);
  	mTxtUniversity.setText(mUserInfo.getUniversity());
  	mTxtTag.setText(mUserInfo.getTag());
  	mInterestKey = mUserInfo.getInterests();
  	setInterest(mUserInfo.getInterests());
  	
  	uploadState = mUserInfo.getUploadState();
  	sendState = mUserInfo.getSendState();
  	
  	
  	//设置初始值
  	mStrNick=mTxtNick.getText().toString().trim();
  	mStrSign=mTxtSign.getText().toString().trim();
  	mStrGender=mTxtGender.getText().toString().trim();
  	mStrBirthday=mTxtBirthday.getText().toString().trim();
  	mStrVocation=mTxtVocation.getText().toString().trim();
  	mStrUniversity=mTxtUniversity.getText().toString().trim();
  	// Resets mNewSchool to the shown university, so the exit check finds no school change until
  	// 3011 or a vocation change alters it.
  	mNewSchool=mStrUniversity;
  	mStrTag=mTxtTag.getText().toString().trim();
  	mStrInterest=mTxtInterest.getText().toString().trim();
  }
  
  /**
   * A null profile is reloaded from the database, and visibility is decided by that stored
   * vocation. If it is not student, the row is hidden and mNewSchool becomes empty. Unless
   * Initialization is true, the stored university is also cleared through updateUsreInfo.
   */
  private void setUniversity(UserInfo mUserInfo,boolean Initialization){
  	
  	if(mUserInfo==null){
    	UserProfile userProfile = LocalData.getUserProfile();
    	mUserInfo = DBAccesser.getInstance(this).getUserInfo(String.valueOf(userProfile.getUserId()));
  	}
  	
  	//职业是学生的时候显示所在的学校字段，否则隐藏
  	if(mUserInfo.getVocation().equals(getResources().getString(R.string.vocation_student))){
  		mUniversityiline.setVisibility(View.VISIBLE);
  		mViewUniversity.setVisibility(View.VISIBLE);
  		mTxtUniversity.setText(mUserInfo.getUniversity());
  		mNewSchool = mTxtUniversity.getText().toString().trim();
  	}
  	else{
  		mUniversityiline.setVisibility(View.GONE);
  		mViewUniversity.setVisibility(View.GONE);
  		mNewSchool = "";
  		
  		//只在修改职业时清空本地存储的“大学”字段，初始化时不清空
  		if(!Initialization)
  	  	DBAccesser.getInstance(this).updateUsreInfo(
  	  			"university","");
  	}
  }
  
  /**
   * A locally stored head picture path wins over the server logo URL and is wrapped in the file
   * scheme for the image loader.
   */
  private void setUserHeadPic(UserProfile userProfile, UserInfo mUserInfo) {
  	String imgUrl = "";
  	if (TextUtils.isEmpty(mUserInfo.getHeadPic())){
  		imgUrl = userProfile.getUserLogo();
  	} else {
  		imgUrl = ImageDownloader.Scheme.FILE.wrap(mUserInfo.getHeadPic());
  	}
  	BlosImageLoader.getImageLoader().displayImage(imgUrl, mImgHead, new BlosImageLoadingListener(){
  		@Override
  		public void onLoadingComplete(String imageUri, View view,
  				Bitmap loadedImage) {
  			// Only a live bitmap is applied, so a null or recycled result leaves the current image
  			// in place.
  			if (loadedImage != null && !loadedImage.isRecycled()){
  				mImgHead.setImageBitmap(loadedImage);
  			} 
  		}	
  	});
  }
  
  /**
   * Index 0 of gender_type_value is male and index 1 is female; any other type leaves the text
   * unchanged.
   */
  private void setUserGender(CsProtocol.GenderType genderType){
  	String[] genders = getResources().getStringArray(R.array.gender_type_value);
  	if (genderType == CsProtocol.GenderType.GENDER_MALE) {
  		mTxtGender.setText(genders[0]);
  	} else if (genderType == CsProtocol.GenderType.GENDER_FEMALE) {
  		mTxtGender.setText(genders[1]);
  	}
  }

	@Override
  public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;
			
		case R.id.lay_set_head:
			gotoSetImage();
			break;
			
		case R.id.lay_set_nick:
			IntentUtil.gotoSettingEditActivity(this, mTxtNick.getText().toString(), 3000);
			break;
			
		case R.id.lay_set_account:
			IntentUtil.gotoSettingEditActivity(this, mTxtAccount.getText().toString(), 3002);
			break;
			
  	case R.id.lay_set_qrcode:
  		IntentUtil.gotoSettingQrcodeActivity(this, 3006);
			break;
			
  	case R.id.lay_set_sign:
  		IntentUtil.gotoSettingEditActivity(this, mTxtSign.getText().toString(), 3001);
			break;
			
  	case R.id.lay_set_gender:
  		IntentUtil.gotoSelectedActivity(this, mTxtGender.getText().toString(), 3003);
			break;
			
  	case R.id.lay_set_birthday:
			// Parses the shown birthday text back to a time, used as the starting value of the
			// birthday picker.
			long selectTime = CommonUtil.getStringToDate(this, mTxtBirthday.getText().toString().trim(), R.string.play_detail_format);
			IntentUtil.gotoSettingBirthday(this, selectTime, 3012);
			break;
			
  	case R.id.lay_set_vocation:
  		IntentUtil.gotoSelectedActivity(this, mTxtVocation.getText().toString().trim(), 3004);
			break;
			
  	case R.id.lay_set_university:
  		IntentUtil.gotoSelectUniversity(this, mTxtUniversity.getText().toString().trim(), 3011);
			break;
			
  	case R.id.lay_set_tag:
  		boolean isGirl;
  		// Every gender other than male counts as a girl for the tag screen.
  		if (mGenderType == CsProtocol.GenderType.GENDER_MALE){
  			isGirl = false;
  		} else {
  			isGirl = true;
  		}
  		IntentUtil.gotoSettingTagActivity(this, mTxtTag.getText().toString().trim()
  				, isGirl, 3005);
			break;
			
  	case R.id.lay_set_interest:
  		IntentUtil.gotoSettingInterestActivity(this, mInterestKey, 3007);
			break;
		}
  }
  
  /**
   * Creates a unique temp jpg in the private cache dir and hands its path to the picture screen
   * under 3008. If creation fails, the trace is printed and no screen opens.
   */
  private void gotoSetImage(){
  	long time = System.currentTimeMillis();
  	try {
  		File fileDir = FileUtil.getPrivateCacheDir();
			mImgFile = File.createTempFile("camera-image-"+time, ".jpg", fileDir);
			IntentUtil.gotoSettingHeadPic(this, mImgFile.getAbsolutePath(), 3008);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
  	
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	// Results other than RESULT_OK are ignored, and each case reads the extra named for its
  	// screen.
  	if (resultCode == RESULT_OK) {
  		switch (requestCode) {
  		case 3000:
  			String nick = data.getStringExtra("regNick");
  			mTxtNick.setText(nick);
  			break;
  		case 3001:
  			String sign = data.getStringExtra("regSign");
  			mTxtSign.setText(sign);
  			break;
  		case 3012:
  			long birth = data.getLongExtra("regBirthday", 0);
  			mBirthday = birth;
  			mTxtBirthday.setText(CommonUtil.getFormatTime(this, birth, R.string.play_detail_format));
  			break;
  		case 3002:
  			String account = data.getStringExtra("regAccount");
  			mTxtAccount.setText(account);
  			break;
  		case 3003:
  			String gender = data.getStringExtra("regSex");
  			mTxtGender.setText(gender);
  			// Keeps mGenderType in step with the new text, so the sent gender and the tag screen's
  			// flag match the row.
  			setGenderType(gender);
  			break;
  		case 3004:
  			String job = data.getStringExtra("regJob");
  			mTxtVocation.setText(job);
  			// The new vocation can hide the university row and clear mNewSchool and the stored
  			// university.
  			setUniversity(null, false);
  			break;
  		case 3011:
  			String school = data.getStringExtra("regUniversity");
  			// Stored in mNewSchool because the exit check compares that field, not the row text.
  			mNewSchool = school;
  			mTxtUniversity.setText(mNewSchool);
  			break;
  		case 3005:
  			String tag = data.getStringExtra("regTag");
  			mTxtTag.setText(tag);
  			break;
  		case 3007:
  			String interests = data.getStringExtra("regInterest");
  			mInterestKey = interests;
  			setInterest(interests);
  			break;
  		case 3008:
  			// 3: 拍照, 4: 从相册选取
  			int resCode = data.getIntExtra("head_type", 0);
  			if (resCode == 3) {
  				setHeadPic(mImgFile);
  			} else if (resCode == 4) {
  				Uri mUri = data.getData();
  				String path = getImgPathByUri(mUri);
  				// If the gallery path cannot be resolved, the unused temp file is deleted. The
  				// break then leaves the switch, so nothing is stored, uploaded or broadcast.
  				if (TextUtils.isEmpty(path)) {
  					mImgFile.delete();
  					break;
  				}
  				mImgFile.delete();
  				mImgFile = new File(path);
  				setHeadPic(mImgFile);
  			}
  			// Any other head type still reaches these steps with the temp file; uploadUserImage
  			// deletes it if it is empty.
  			DBAccesser.getInstance(this).updateUserHeadPic(mImgFile.getAbsolutePath());
  			uploadUserImage();
  			Intent intent = new Intent("com.zaldario.app.action.REFRESH_USER_HEADPIC");
  			sendBroadcast(intent);
   			break;
  		}
  	}
  }
  
  private void setGenderType(String gender) {
	  String[] tmpgender = getResources().getStringArray(R.array.gender_type_value);
		// Any text that does not equal the male entry becomes female.
		if (gender.equals(tmpgender[0])) {
			mGenderType = CsProtocol.GenderType.GENDER_MALE;
		} else {
			mGenderType = CsProtocol.GenderType.GENDER_FEMALE;
		}
  }
  
  /**
   * Reads the _data column of the first row for the URI. If there is no row or an exception
   * occurs, it returns the empty string, and the cursor is closed in every case.
   */
  private String getImgPathByUri(Uri uri) {
  	Cursor cursor = null;
  	String path = "";
		String column = "_data";
		String[] projection = { column };
  	try {
  		cursor = getContentResolver().query(uri, projection, null, null, null);
  		if (cursor != null && cursor.moveToFirst()) {
  			int column_index = cursor.getColumnIndexOrThrow(column);
  			path = cursor.getString(column_index);
  		}
  	} catch (Exception e) {
  		
  	} finally {
  		if (cursor != null) {
  			cursor.close();
  		}
  	}
  	return path;
  }
  
  /**
   * For example, "a#b" is shown as "a b " with a trailing space, which the trimmed snapshot
   * comparison ignores.
   */
  private void setInterest(String interest) {
  	if (!TextUtils.isEmpty(interest)) {
  		StringBuffer tmp = new StringBuffer();
	  	String infos[] = interest.split("#");
			for (String info: infos) {
				tmp.append(info).append(" ");
			}
	  	mTxtInterest.setText(tmp.toString());
  	} else {
  		mTxtInterest.setText("");
  	}
  }
  
  private void setHeadPic(File file){
  	String imageUrl = ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath());
  	BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgHead);
  }
  
  private void uploadUserImage() {
  	// Only a non-empty file is uploaded, with this activity as the callback; a zero-length file is
  	// deleted instead.
  	if (mImgFile!=null && mImgFile.length()>0) {
  		UserProfile mUserProfile = LocalData.getUserProfile();
  		mUploadTask = new ImageUploadTask(mUserProfile.getUserId(),
  				mUserProfile.getSkey(), mImgFile.getAbsolutePath(), CsProtocol.PicPurpose.PIC_FOR_HEAD, this);
  		mUploadTask.execute();
  	} else if (mImgFile != null) {
  		mImgFile.delete();
  	}
  }

	@Override
  public void onProgressUpdate(Integer... values) {
  }

	@Override
  public void onPostExecute(CsProtocol.CsMessage msg) {
		// A failure cancels the task and sets uploadState to 0 without storing it. A success
		// stores 1 and saves the returned URL as the user logo in LocalData.
		if (CsProtocol.ErrorCode.SUCCEED != msg.getCommonResp().getResult()) {
			mUploadTask.cancel(true);
			uploadState = 0;
			Toast.makeText(this, "上传图像失败！", Toast.LENGTH_SHORT).show();
		} else {
			uploadState = 1;
			Toast.makeText(this, "上传图像成功！", Toast.LENGTH_SHORT).show();
			DBAccesser.getInstance(this).updateState("uploadState", String.valueOf(uploadState));
			String picUrl = msg.getUploadPicResp().getPicUrl();
			UserProfile userProfile = LocalData.getUserProfile();
			userProfile.setUserLogo(picUrl);
			LocalData.setUserProfile(userProfile);
		}
		// Cleared after either outcome, so the task reference lives only while an upload runs.
		mUploadTask = null;
  }

	@Override
  public void onCancelled() {
  }

	@Override
  protected void onDestroy() {
		// The profile request is built and sent before the base class tears down.
		doProcessBeforeExit();
		super.onDestroy();	  
  }

	@Override
  public void handleCsMessage(int seq, int lslot, CsProtocol.CsMessage response) {
	  super.handleCsMessage(seq, lslot, response);
		
	  switch (response.getCmd()) {
	  case SET_PROFILE_RESP:
	  	// A failure sets sendState to 0 only in memory, while a success stores "send" as 1. The
	  	// next exit of this screen resends only while sendState is 0.
	  	if (CsProtocol.ErrorCode.SUCCEED != response.getCommonResp().getResult()) {
	  		sendState = 0;
		  	Toast.makeText(this, this.getErrorString(response.getCommonResp().getResult()), Toast.LENGTH_SHORT).show();
	  	} else {
	  		sendState = 1;
	  		DBAccesser.getInstance(this).updateState("send", String.valueOf(sendState));
	  	}
	  	break;
	  }
  }
	
	/**
	 * Builds one SET_PROFILE_REQ holding the fields whose current text differs from the snapshot
	 * taken in setInitData, over the whole stored profile while sendState is 0. Text is trimmed on
	 * both sides, so edits that only add surrounding spaces count as unchanged.
	 */
	private void doProcessBeforeExit(){
  		boolean update=false;
  		CsProtocol.CsMessage.Builder reqBuilder = newCsMessageBuilder(CsProtocol.Command.SET_PROFILE_REQ);
  		
			CsProtocol.SetProfileReq.Builder setProfileReq = reqBuilder.getSetProfileReqBuilder();
  		// Clears the request builder so only the fields set below go out.
  		setProfileReq.clear();
  		// The other setting pages store their edits with send 0 until a reply confirms them, so
  		// then the stored profile is sent whole; the changes checked below override its fields.
  		if (sendState == 0) {
  			setProfileReq.setNickname(mStrNick).setIdentityDesc(mStrSign).setGender(mGenderType)
  					.setBirthday(mBirthday).setTags(mStrVocation + "|" + mStrTag)
  					.setInterest(mInterestKey).setOrgName(mStrUniversity);
  		}
  		
  		if (!mStrNick.equals(mTxtNick.getText().toString().trim())) {
  			update=true;
  			setProfileReq.setNickname(mTxtNick.getText().toString().trim());
			}
  		if (!mStrSign.equals(mTxtSign.getText().toString().trim())) {
  			update=true;
  			setProfileReq.setIdentityDesc(mTxtSign.getText().toString().trim());
			}
  		// The comparison uses the gender text, but the enum from mGenderType is what is sent.
  		if (!mStrGender.equals(mTxtGender.getText().toString().trim())) {
  			update=true;
  			setProfileReq.setGender(mGenderType);
			}
  		if (!mStrBirthday.equals(mTxtBirthday.getText().toString().trim())) {
  			update=true;
  			setProfileReq.setBirthday(mBirthday);
			}
  		
  		// Vocation and tag travel together as one tags value, for example "student|tagA", so a
  		// change to either sends both.
  		String tmpStr2=mTxtVocation.getText().toString().trim();
  		String tmpStr3=mTxtTag.getText().toString().trim();
  		if (!mStrVocation.equals(tmpStr2) || !mStrTag.equals(tmpStr3)) {
  			update=true;
  			setProfileReq.setTags(tmpStr2+
  					"|"+tmpStr3);
			}
  		// The comparison uses the space-joined row text, but the raw '#'-separated keys are sent.
  		if (!mStrInterest.equals(mTxtInterest.getText().toString().trim())) {
  			update=true;
  			setProfileReq.setInterest(mInterestKey);
			}
  		
  		// Uses mNewSchool rather than the row text, so a non-student vocation that emptied it
  		// counts as a change when a school was stored.
  		if (!mStrUniversity.equals(mNewSchool)) {
  			update=true;
  			setProfileReq.setOrgName(mNewSchool);
		}
  		
  		// The refresh broadcast goes out only on a real edit, not on a plain resend of the
  		// unconfirmed profile.
  		if(update){
			Intent intent = new Intent("com.zaldario.app.action.REFRESH_USER_INFO");
			sendBroadcast(intent);
  		}
  		
  		//信息发生变化或，上次当前信息没有发送出去，则发送
  		if(update||sendState==0){
  			// Sends when a field changed, and also when nothing changed but the last profile
  			// request got no success reply (sendState 0), so the unconfirmed stored profile is sent
  			// again on the next exit.
  			sendMessage(reqBuilder);
  		};
	}
}
