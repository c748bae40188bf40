/*
 * Uploads queued blogs one at a time. Each start command either queues the BlogBean extra or, when
 * there is none, loads failed posts from the database. For the blog being uploaded, images go up
 * in order through ImageUploadTask. onPostExecute stores the returned picture id, or 0 on failure,
 * at imagePos and starts the next image. After the last image postImageAndTxtBlog sends
 * POST_BLOG_REQ, and its reply on mHandler updates the database and starts the next blog. isUpload
 * stops a second chain from starting while one runs; mUploadingBlog and imagePos hold its state.
 */
package com.zaldario.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.zaldario.app.async.CsMessageThread;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.bean.BlogBean;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UploadImageService extends Service implements IAsyncTaskBinder<Integer, CsProtocol.CsMessage>{
	private final String TAG = "UploadImageService";
	private BlogBean mUploadingBlog;
	/**
	 * True from the first dequeue until startUploadBlog finds the queue empty.
	 */
	private boolean isUpload = false;
	private LinkedList<BlogBean> mLinkedBlogList;
	/**
	 * Shared index into the current blog's image paths, local image ids and picture ids.
	 */
	private int imagePos;
	private Messenger mMessenger;
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {			
			// Every message reaching this handler is assumed to hold a CsMessage reply to the post
			// request.
			CsProtocol.CsMessage resp = (CsProtocol.CsMessage)msg.obj;
			handleCsMessage(resp);
		};
	};

	public UploadImageService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMessenger = new Messenger(mHandler);
		mLinkedBlogList = new LinkedList<BlogBean>();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing, so an empty restart leaves the queue unprocessed.
		if (intent != null) {
			BlogBean blogBean = (BlogBean) intent.getSerializableExtra("blogBean");

			if (blogBean != null) {
				mLinkedBlogList.add(blogBean);
			} else {
				getPostFailBlog();
			}

			if (!isUpload) {
				startUploadBlog();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	private void getPostFailBlog() {
		// The database is read only when idle with an empty queue, so failed blogs are not added
		// twice while being processed.
		if (isUpload == false && mLinkedBlogList.size() <= 0) {
			UserProfile mUserProfile = LocalData.getUserProfile();				
			List<BlogBean> list = DBAccesser.getInstance(this).getPostFailBlog(mUserProfile.getUserId(), 0);
			DBAccesser.getInstance(this).getPostFailBlog(list, mUserProfile.getUserId());				
			if (list.size() != 0) {
				mLinkedBlogList.addAll(list);
			}
		}
	}

	/**
	 *将动态上传图片到服务器
	 */
	private void startUploadBlog() {
		if (mLinkedBlogList.size() > 0) {			
			isUpload = true;
			mUploadingBlog = mLinkedBlogList.removeFirst();
			imagePos = 0;
			List<String> imageList = mUploadingBlog.getImagePaths();
			if ((imageList!=null) && (imageList.size()>0)) {
				List<Long> picIdList = mUploadingBlog.getPicIds();
				if (picIdList == null) {
					picIdList = new ArrayList<Long>();
					mUploadingBlog.setPicIds(picIdList);
				}
					
				// Skips images that already have a nonzero picture id: ids [12, 0, 0] resume at
				// position 1, while an empty id list starts at 0.
				while(imagePos < imageList.size()
						&& picIdList.size() != 0
						&& picIdList.get(imagePos) != 0) {
					imagePos++;
				}
				
				if (imagePos < imageList.size()) {
					String path = imageList.get(imagePos);
					uploadImage(path);
				} else {
					// Every image already has an id, so the blog is posted without uploading.
					postImageAndTxtBlog();
				}
		    } else {
		    	postImageAndTxtBlog();
		    } 
		} else {
			isUpload = false;
			LogUtil.e(TAG, "----上传任务处理完成---");
		}
	}
	
	private void uploadImage(String mPath) {
		UserProfile mUserProfile = LocalData.getUserProfile();			
		ImageUploadTask imageUploadTask = new ImageUploadTask(mUserProfile.getUserId(), mUserProfile.getSkey(), 
					mPath, CsProtocol.PicPurpose.PIC_FOR_BLOG, this);
		imageUploadTask.execute();
	}
	
	@Override
	public void onProgressUpdate(Integer... progresses) {
	}

	@Override
	public void onPostExecute(CsProtocol.CsMessage resp) {		
		String path;
		List<String> list = mUploadingBlog.getImagePaths();
		if(CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			path = mUploadingBlog.getImagePaths().get(imagePos);
			LogUtil.e(TAG, path + " 上传图片失败！");
			//在ID列表的对应位置写入0
			setPicId(0);
			imagePos++;
			//判断是否上传完毕
		    if(imagePos < list.size()) {
			   path = list.get(imagePos);
			   uploadImage(path);
		    } else {
			   postImageAndTxtBlog();
		    }
		    return;
		}
			
		long mPicId = resp.getUploadPicResp().getPicId();			
		// Local image ids are read as parallel to the image paths at the same position.
		long imgId = mUploadingBlog.getImgIds().get(imagePos);
		long createTime = mUploadingBlog.getCreateTime();
		UserProfile mUserProfile = LocalData.getUserProfile();				
		// Records the server id against the local image row so a later retry can skip this image.
		DBAccesser.getInstance(this).updateBlogImage(mPicId, imgId, createTime, mUserProfile.getUserId());
		//在ID列表的对应位置写入服务器返回的图片ID
		setPicId(mPicId);			
		imagePos++;
		if(imagePos < list.size()) {
			path = list.get(imagePos);
			uploadImage(path);
		} else {
			postImageAndTxtBlog();
		}
		
	}

	private void setPicId(long picId) {
		// A blog reloaded from the database already holds one entry per picture: replace it.
		List<Long> picIds = mUploadingBlog.getPicIds();
		if (imagePos < picIds.size()) {
			picIds.set(imagePos, picId);
		} else {
			// Adding at imagePos works only when imagePos equals the list size, which holds when
			// ids fill in order from an empty list.
			picIds.add(imagePos, picId);
		}
	}

	@Override
	public void onCancelled() {
	}
	
	public boolean sendMessage(CsProtocol.CsMessage.Builder realMsgBuilder, Messenger replyMessager) {
    	Message msg = Message.obtain();
    	msg.what = 1;
    	msg.obj = realMsgBuilder.build();
    	msg.replyTo = replyMessager;
    	boolean ret = CsMessageThread.sendMessage(msg);
    	return ret;
    }
	
	 public void handleCsMessage(CsProtocol.CsMessage resp) {
		LogUtil.e(TAG, "---handleCsMessage()----");
		// On success the blog is marked posted and its stored images and content are deleted; on
		// failure they stay in the database to be reloaded by a start without an extra. Either way
		// the next queued blog starts.
		if (resp.getCommonResp().getResult() == CsProtocol.ErrorCode.SUCCEED) {
			UserProfile mUserProfile = LocalData.getUserProfile();
			DBAccesser.getInstance(this).updateBlogState(mUploadingBlog.getCreateTime(), mUserProfile.getUserId());
			DBAccesser.getInstance(this).deleteImage(mUploadingBlog.getCreateTime(), mUserProfile.getUserId());
			DBAccesser.getInstance(this).deleteBlogContent(mUploadingBlog.getCreateTime(), mUserProfile.getUserId());
			startUploadBlog();
		} else {
			startUploadBlog();
		}
	 }
	
	private void postImageAndTxtBlog() {
		LogUtil.e(TAG, "---postImageAndTxtBlog()---");
		List<Long> picIdList = mUploadingBlog.getPicIds();
		//动态中有图片未全部上传成功，转去处理下一条动态
		if(picIdList != null) {
			// Each upload attempt, success or failure, writes the entry at its position. A size
			// mismatch means the ids do not line up, and a zero entry marks a failed upload, so
			// the blog is skipped.
			if(picIdList.size() != mUploadingBlog.getImagePaths().size() || picIdList.contains(0L)) {
				LogUtil.i(TAG, "---图片没有全部上传成功--");
				startUploadBlog();
				return;
			}
		}
		//动态中图片全部上传成功
		UserProfile mUserProfile = LocalData.getUserProfile();
		CsProtocol.CsMessage.Builder  reqBuilder = CsProtocol.CsMessage.newBuilder();		
	    reqBuilder.setCmd(CsProtocol.Command.POST_BLOG_REQ);
		reqBuilder.setUserId(mUserProfile.getUserId());
		reqBuilder.setSessionKey(mUserProfile.getSkey());
		com.zaldario.protocol.CsProtocol.PostBlogReq.Builder postBlogBuilder = reqBuilder.getPostBlogReqBuilder();
		postBlogBuilder.setBlogContent(mUploadingBlog.getContent());
	    // A text-only blog sends no picture ids.
	    if (picIdList != null && picIdList.size() > 0) {
	    	postBlogBuilder.addAllBlogPicId(picIdList);
	    }
	    if (mUploadingBlog.isShowAddress()) {
	    	// Flag 64 is set only when isShowAddress is true; otherwise no flag is set.
	    	postBlogBuilder.setBlogFlag(64L);
	    }
	    postBlogBuilder.setLatitude(mUploadingBlog.getLatitude())
	    .setLongitude(mUploadingBlog.getLongitude())
	    .setCityName(mUploadingBlog.getCityName())
	    .setPoiName(mUploadingBlog.getPoiName())
	    .setTopicId(mUploadingBlog.getTopicId());
		// The reply reaches mHandler and then handleCsMessage, which continues the queue.
		sendMessage(reqBuilder, mMessenger);
	}
}
