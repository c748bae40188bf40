/*
 * Shows the last step of a multi-step activity-posting flow and submits it. The views are filled
 * from the host activity's shared bundle. On the right-bar action, the chosen picture is uploaded
 * first if it has no server id yet, and then a POST_PLAY_REQ is built from the same bundle plus
 * the device location. The upload reports back through onProgressUpdate and onPostExecute, which
 * keep the picture id and call postActInfo. The server reply reaches handleCsMessage, whose
 * success path records the new play locally, broadcasts it and closes the activity.
 * mProgressDialog is shared state: while it is non-null a submission is pending, and cancelling it
 * aborts the upload.
 */
package com.zaldario.app.fragment.postact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ICallback;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.LocalGeneral;
import com.zaldario.app.bean.LocalPlayDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.FileUtil;
import com.zaldario.protocol.CsProtocol;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.protocol.CsProtocol.PostPlayReq;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ActInfosFragment extends BaseFragment implements View.OnClickListener, IAsyncTaskBinder<Integer, CsMessage>
{
	private View mImgEdit;
	private ImageView mImgAct;
	private TextView mTxtActName;
	private TextView mTxtActType;
	private TextView mTxtActTime;
	private TextView mTxtActAddress;
	private TextView mTxtNum;
	private TextView mTxtIntro;
	
	/**
	 * Local picture file. It is null when the bundle holds no path, and after a successful upload
	 * it may be replaced by its renamed copy in the image cache.
	 */
	private File mImageFile;
	
	/**
	 * Server id of the uploaded picture. 0 means not uploaded yet, which makes onRightClick upload
	 * before posting.
	 */
	private long mPicId;
	/**
	 * The bundle path that mPicId was obtained for; setInitData compares against it to tell
	 * whether the picture has changed.
	 */
	private String mPicPath;
	private ProgressDialog mProgressDialog;
	
	private ImageUploadTask mUploadTask;
	
	private int mLatitude = 0; //纬度
	private int mLongitude = 0; //经度
	private String mCityName = "";
	private String mPoiName = ""; //点具体描述
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A running service gives a fix right away; otherwise the service is started and the
		// fields keep 0 and "" until mLocationCallback delivers one.
		if (BaiduLocationUtil.isRunning())
		{
			BDLocation location = BaiduLocationUtil.getLastKnownLocation();
			processLocation(location);
		}
		else
		{
			BaiduLocationUtil.startLocationService(mLocationCallback);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.post_act_all_info, container, false);
		
		initView(mainView);
		return mainView;
	}
	
	private void initView(View v)
	{
		mImgEdit = v.findViewById(R.id.img_edt_lay);
		
		mImgAct = (ImageView) v.findViewById(R.id.act_img);
		mTxtActName = (TextView) v.findViewById(R.id.act_title);
		mTxtActType = (TextView) v.findViewById(R.id.act_type);
		mTxtActTime = (TextView) v.findViewById(R.id.act_time);
		mTxtActAddress = (TextView) v.findViewById(R.id.act_address);
		mTxtNum = (TextView) v.findViewById(R.id.act_person_num);
		mTxtIntro = (TextView) v.findViewById(R.id.act_intro);
		
		mImgEdit.setOnClickListener(this);
		
		setInitData();
	}
	
	private void setInitData()
	{
		// Every displayed value comes from the host activity's bundle, so this method can be rerun
		// to refresh the screen.
		Bundle bundle = mActivity.getmBundle();
		
		// init activity picture, if null, use default picture.
		mImgAct.setImageResource(R.drawable.icon_play_img_default);
		String imgPath = bundle.getString("postActImg");
		// A picture id only belongs to the picture it was uploaded from.
		if (!TextUtils.equals(imgPath, mPicPath))
		{
			mPicId = 0;
			mPicPath = imgPath;
		}
		// A null or empty path leaves mImageFile null, so onRightClick posts without uploading.
		if (!TextUtils.isEmpty(imgPath))
		{
			BlosImageLoader.getImageLoader().displayImage(Scheme.FILE.wrap(imgPath), mImgAct);
			mImageFile = new File(imgPath);
		}
		else
			mImageFile = null;
		
		mTxtActName.setText(bundle.getString("postActTitle"));
		mTxtActType.setText(bundle.getString("postActType"));
		// Date and time are joined with one space; postActInfo and sendPlaySuccess build the same
		// string and parse it with play_time_format.
		mTxtActTime.setText(bundle.getString("postActDate") + " " + bundle.getString("postActTime"));
		mTxtActAddress.setText(bundle.getString("postActAddress"));
		mTxtNum.setText(bundle.getString("postActPerson"));
		mTxtIntro.setText(bundle.getString("postActIntro"));
	}
	
	@Override
	public void onRightClick(View v)
	{
		// Disabled to block a second submission; it is re-enabled on dialog cancel, when the
		// upload ends, and when the post response arrives.
		v.setEnabled(false);
		
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle("Uploading...");
		mProgressDialog.setMessage("Please wait...");
		// The maximum of 120 matches the setProgress(120) in handleCsMessage, so the bar reads
		// full once the server answers; upload progress arrives through onProgressUpdate.
		mProgressDialog.setMax(120);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mProgressDialog = null;
				mActivity.getRightTxtView().setEnabled(true);
				
				if (mUploadTask != null)
				{
					mUploadTask.cancel(true);
					mUploadTask = null;
				}
			}
		});
		mProgressDialog.show();
		
		// Uploads only if no id is held yet and the file is non-empty. Otherwise it posts
		// directly, so a retry after a failed post reuses the earlier mPicId instead of uploading
		// again.
		if (0 == mPicId && mImageFile != null && mImageFile.length() > 0)
		{
			UserProfile user = LocalData.getUserProfile();
			mUploadTask = new ImageUploadTask(user.getUserId(), user.getSkey(), mImageFile.getAbsolutePath(), PicPurpose.PIC_FOR_PLAY, this);
			mUploadTask.execute();
		}
		else 
		{
			postActInfo();
		}
	}
	
	private void processLocation(BDLocation location)
	{
		// Fixes without an address string are ignored, so earlier values stay in place.
		if (location != null && !TextUtils.isEmpty(location.getAddrStr()))
		{
			// Degrees are stored as truncated ten-thousandths, for example 31.23456 × 10000 =
			// 312345.6, which the cast turns into 312345.
			mLatitude = (int) (location.getLatitude() * 10000);
			mLongitude = (int) (location.getLongitude() * 10000);
			mCityName = location.getCity();
			mPoiName = location.getAddrStr();
		}
	}

	private CsProtocol.PlayType getActType(Bundle bundle)
	{
        // Food is the result both for the food label and for any label that matches none of the
        // strings below.
        CsProtocol.PlayType actType = CsProtocol.PlayType.PLAY_TYPE_FOOD;
        
        String type = bundle.getString("postActType");

        if (type.equals(getResources().getString(R.string.play_type_eat))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_FOOD;
        }
        else if (type.equals(getResources().getString(R.string.play_type_sport))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_SPORT;
        }
        else if (type.equals(getResources().getString(R.string.play_type_movie))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_MOVIE;
        }
        else if (type.equals(getResources().getString(R.string.play_type_study))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_STUDY;
        }
        else if (type.equals(getResources().getString(R.string.play_type_sing))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_SING;
        }
        else if (type.equals(getResources().getString(R.string.play_type_coffee))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_COFFEE;
        }
        else if (type.equals(getResources().getString(R.string.play_type_salon))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_SALON;
        }
        else if (type.equals(getResources().getString(R.string.play_type_talk))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_TALK;
        }
        else if (type.equals(getResources().getString(R.string.play_type_other))) 
        {
        	actType = CsProtocol.PlayType.PLAY_TYPE_OTHER;
        }
        
        return actType;
	}

	private void postActInfo()
	{
		Bundle bundle = mActivity.getmBundle();
		
		CsMessage.Builder reqBuilder = mActivity.newCsMessageBuilder(Command.POST_PLAY_REQ);
		PostPlayReq.Builder postPlayBuilder = reqBuilder.getPostPlayReqBuilder();
		
		// Empties the sub-builder so that only the fields set below go into the request.
		postPlayBuilder.clear();
		
		postPlayBuilder.setPlayType(getActType(bundle));
		postPlayBuilder.setPlayName(bundle.getString("postActTitle"));
		String time = bundle.getString("postActDate") + " " + bundle.getString("postActTime");
		postPlayBuilder.setBeginTime(CommonUtil.getStringToDate(mActivity, time, R.string.play_time_format));
		// The head count is read from the bundle as text and parsed as a decimal int.
		postPlayBuilder.setMaxNum(Integer.parseInt(bundle.getString("postActPerson")));
		postPlayBuilder.setAddress(bundle.getString("postActAddress"));
		// A city stored by the flow under postActCity wins; without that key the located city
		// name, possibly "", is sent.
		postPlayBuilder.setCityName(bundle.getString("postActCity", mCityName));
		postPlayBuilder.setLongitude(mLongitude);
		postPlayBuilder.setLatitude(mLatitude);
		postPlayBuilder.setPlayDesc(bundle.getString("postActIntro"));
		// The picture id is sent only when an upload has succeeded for the current picture.
		if (0 != mPicId)
			postPlayBuilder.setPicId(mPicId);
		
		sendMessage(reqBuilder);
	}
	
	@Override
	public void handleCsMessage(int arg1, int arg2, CsMessage resp)
	{
		Command cmd = resp.getCmd();
		switch (cmd)
		{
		case POST_PLAY_RESP: // add activity response.
			// A null dialog means the user cancelled, so a late response is dropped without a
			// toast or any result.
			if (mProgressDialog != null)
			{
				mProgressDialog.setProgress(120);
				mActivity.getRightTxtView().setEnabled(true);
				mProgressDialog.dismiss();
				mProgressDialog = null;

				if (ErrorCode.SUCCEED == resp.getCommonResp().getResult())
					sendPlaySuccess(resp);
				else
					Toast.makeText(mActivity, mActivity.getErrorString(resp.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds a local copy of the new play, with the poster as its single attendee, bumps the
	 * stored play count, broadcasts the copy, and closes the activity with RESULT_OK.
	 */
	private void sendPlaySuccess(CsMessage resp)
	{
		UserProfile userProfile = LocalData.getUserProfile();
		Bundle bundle = mActivity.getmBundle();
		long playId = resp.getPostPlayResp().getPlayId();
		
		LocalPlayDetail localPlayDetail = new LocalPlayDetail();
		localPlayDetail.setPlayId(playId);
		localPlayDetail.setPlayName(bundle.getString("postActTitle"));
		
		localPlayDetail.setSponsorId(userProfile.getUserId());
		localPlayDetail.setSponsorName(userProfile.getUserName());
		localPlayDetail.setSponsorHeadPicUrl(userProfile.getUserLogo());
		localPlayDetail.setPlayType(getActType(bundle));
		String strTime = bundle.getString("postActDate") + " " + bundle.getString("postActTime");
		localPlayDetail.setBeginTime(CommonUtil.getStringToDate(mActivity, strTime, R.string.play_time_format));
		if (mImageFile != null)
			localPlayDetail.setPicUrl(Scheme.FILE.wrap(mImageFile.getAbsolutePath()));
		localPlayDetail.setMaxNum(Integer.parseInt(bundle.getString("postActPerson")));
		localPlayDetail.setAddress(bundle.getString("postActAddress"));
		localPlayDetail.setCityName(bundle.getString("postActCity", mCityName));
		localPlayDetail.setLongitude(mLongitude);
		localPlayDetail.setLatitude(mLatitude);
		localPlayDetail.setPlayDesc(bundle.getString("postActIntro"));
		localPlayDetail.setCreateTime(System.currentTimeMillis());
		localPlayDetail.setAttend(true);
		// add to attendusers
		LocalGeneral general = new LocalGeneral();
		general.setId(userProfile.getUserId());
		general.setName(userProfile.getUserName());
		general.setPicUrl(userProfile.getUserLogo());
		List<LocalGeneral> attendUsers = new ArrayList<LocalGeneral>();
		attendUsers.add(general);
		localPlayDetail.setAttendUser(attendUsers);
		localPlayDetail.setTotalAttendNum(1);
		
		String strId = String.valueOf(userProfile.getUserId());
		UserInfo userInfo = DBAccesser.getInstance(mActivity).getUserInfo(strId);
		// Read-then-write increment: the current play_num from the user's row plus one.
		DBAccesser.getInstance(mActivity).updateUsreInfo("play_num", String.valueOf(userInfo.getPlayNum() + 1));
		
		Intent intent = new Intent("com.zaldario.app.action.POST_PLAY_SUCCESS");
		intent.putExtra("playDetail", localPlayDetail);
		mActivity.sendBroadcast(intent);
		
		Toast.makeText(mActivity, getString(R.string.text_post_succeed), Toast.LENGTH_SHORT).show();
		
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.img_edt_lay:
			// Opens the picture step; when this fragment is shown again, onHiddenChanged reruns
			// setInitData, which picks up a changed or removed picture and resets mPicId.
			mActivity.createFragment(PostActStep.STEP_ACT_DEL_IMG.getValue(), null);
			break;
		}
	}
	
	@Override
	public void onCancelled() {}

	@Override
	public void onProgressUpdate(Integer... progress) 
	{
		if (mProgressDialog != null)
			mProgressDialog.setProgress(progress[0]);
	}

	@Override
	public void onPostExecute(CsMessage result) 
	{
		// The task has finished, so cancelling the dialog no longer has anything to cancel.
		mUploadTask = null;
		mActivity.getRightTxtView().setEnabled(true);
		
		if (ErrorCode.SUCCEED == result.getCommonResp().getResult())
		{
			mPicId = result.getUploadPicResp().getPicId();
			String url = result.getUploadPicResp().getPicUrl();
			
			if (mImageFile != null)
			{
				try
				{
					String cachePath = FileUtil.getPrivateCacheDir().getAbsolutePath();
					// Only files inside the private cache dir are moved, renamed to the cache file
					// for the returned URL; if the rename fails, the old file is kept.
					if (mImageFile.getAbsolutePath().contains(cachePath))
					{
						File newFile = ImageFileCache.getCacheFile(url);
						if (mImageFile.renameTo(newFile))
							mImageFile = newFile;
					}
				} 
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			
			// The progress dialog stays open while the post request runs; handleCsMessage closes
			// it.
			postActInfo();
		}
		else
		{
			// On upload failure no post is sent and mPicId stays 0, so the next tap tries the
			// upload again.
			mProgressDialog.dismiss();
			mProgressDialog = null;
			Toast.makeText(mActivity, mActivity.getErrorString(result.getCommonResp().getResult()), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		
		// Refreshes from the bundle whenever this step becomes visible again.
		if (!hidden)
			setInitData();
	}
	
	private ICallback mLocationCallback = new ICallback()
	{
		@Override
		public void OnCallback(Object... param)
		{
			// The location service passes the fix as the first callback argument.
			BDLocation location = (BDLocation) param[0];
			processLocation(location);
		}
	};
}
