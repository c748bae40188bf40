/*
 * Runs the screen for writing a post with text and up to nine local images inside a topic, and
 * closes at once when no positive topic id is given. Chosen image paths live in mImagesList, which
 * drives three rows of square tiles (four, four, then one) plus a single movable "add" tile.
 * Picking images appends tiles incrementally, while removing one rebuilds every row from the list.
 * Posting broadcasts a local preview of the post, stores the post and its images in the database,
 * then hands the post to UploadImageService and closes.
 */
package com.zaldario.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.zaldario.app.R;
import com.zaldario.app.activity.setting.SettingInfoActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.BlogBean;
import com.zaldario.app.bean.LocalBlogDetail;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.custom.DefaultTextWatcher;
import com.zaldario.app.custom.view.InputRelativeLayout;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.local.image.ImageItem;
import com.zaldario.app.service.UploadImageService;
import com.zaldario.app.util.BaiduLocationUtil;
import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.IntentUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostMultiImageActivity extends BaseActivity implements
		OnClickListener {
	private final String TAG = "PostMultiImageActivity";
	/**
	 * Row 1 holds images 0–3, row 2 holds images 4–7 and row 3 holds image 8; rows 2 and 3 are
	 * shown only when they have content.
	 */
	private LinearLayout mLinearLayout1, mLinearLayout2, mLinearLayout3;
	/**
	 * Paths of the chosen images in display order; null until the first selection or rebuild, so
	 * every reader checks for null.
	 */
	private List<String> mImagesList;
	/**
	 * One "add" tile reused across rows; it must be removed from its current row before being
	 * added to another, because an Android View can have only one parent.
	 */
	private View mViewAdd;
	private ImageView mImgLocationFlag;
	private TextView mTxtLocation;
	private EditText mEditBlogContent;
	private LinearLayout mPostLocationLay;
	/**
	 * Toggled by the location row and copied into the BlogBean; coordinates are stored whether or
	 * not it is set.
	 */
	private boolean mShowAddress;
	/**
	 * Side length in pixels of every square tile, computed once in getImageWidthHeight before any
	 * tile is created.
	 */
	private int imageHeight;
	private InputRelativeLayout mInputLay;
	private long mTopicId;//帖子话题id
	private String mTopicName;//帖子话题名称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.post_multi_img_layout);
		// A missing extra reads as 0, which fails the check below.
		mTopicId = getIntent().getLongExtra("topicId", 0);
		mTopicName = getIntent().getStringExtra("topicName");
		if(mTopicId<=0){
			Toast.makeText(this, "请在团子中发表", Toast.LENGTH_SHORT).show();
			finish();
			// Returning here stops views and location setup for an activity that is already
			// finishing.
			return;
		}
		// Must run before initView, because initAddButton sizes the add tile with imageHeight.
		getImageWidthHeight();
		initView();
		// Starts location updates early so that getLastKnownLocation may have a fix by the time
		// the user posts.
		if (!BaiduLocationUtil.isRunning()) {
			BaiduLocationUtil.startLocationService(null);
		}
		if (!CommonUtil.checkUserHeadPic()) {
			showSetImgDialog();
		}
	}

	private void getImageWidthHeight() {
		int layMargin = getResources().getDimensionPixelSize(
				R.dimen.post_multi_img_margin);// 最外层布局margin
		int imgMargin = getResources().getDimensionPixelSize(
				R.dimen.post_multi_img_margin_horizontal);//每个imageview分割线
		int screenWidth = CommonUtil.getScreenWH(this)[0];
		// Four tiles and three gaps fill the width inside the outer margins; e.g. a 1080 px screen
		// with a 30 px margin and 12 px gaps gives (1080 − 60 − 36) / 4 = 246.
		imageHeight = (screenWidth - layMargin * 2 - imgMargin * 3) / 4;
		LogUtil.e(TAG, " imageHeight = " + imageHeight);
	}

	/**
	 * 设置用户头像
	 */
	private void setUserHead() {
		Intent setIntent = new Intent(this, SettingInfoActivity.class);
		setIntent.putExtra("set_from", 3010);
		startActivity(setIntent);
	}

	/**
	 * 设置用户头像提示
	 */
	private void showSetImgDialog() {
		Dialog dialog = new Dialog(this, R.style.blos_NoFullScreenDialog);
		View lay = initDialogView(dialog);
		dialog.setContentView(lay);
		// 适配dialog大小
		int[] wh = CommonUtil.getScreenWH(this);
		WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		// The dialog takes 80% of the screen width, e.g. 864 px on a 1080 px screen; the second
		// setContentView call applies these params.
		params.width = (int) (wh[0] * 0.8);
		dialog.setContentView(lay, params);
		dialog.show();
	}

	/**
	 * 初始化设置用户头像dialog
	 */
	private View initDialogView(final Dialog dialog) {
		View lay = LayoutInflater.from(PostMultiImageActivity.this).inflate(
				R.layout.set_user_head_pic_dialog, null);
		TextView txtView = (TextView) lay.findViewById(R.id.btn_sure);
		txtView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setUserHead();
				// The dialog closes after the settings screen is started, whichever order the user
				// returns in.
				dialog.cancel();
			}
		});
		return lay;
	}

	private void initView() {
		mShowAddress = false;
		// These title-bar fields are not declared in this class, so they come from BaseActivity.
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
		mTxtRight.setText(R.string.action_post_blog);
		mViewRight.setVisibility(View.VISIBLE);
		mTxtTitle.setText(R.string.blog_share);
		mLinearLayout1 = (LinearLayout) findViewById(R.id.layout_img1);
		mLinearLayout2 = (LinearLayout) findViewById(R.id.layout_img2);
		mLinearLayout3 = (LinearLayout) findViewById(R.id.layout_img3);

		mInputLay = (InputRelativeLayout) findViewById(R.id.send_comment_lay);
		mImgLocationFlag = (ImageView) findViewById(R.id.post_location_image);
		mTxtLocation = (TextView) findViewById(R.id.post_location_text);
		mEditBlogContent = (EditText) findViewById(R.id.blog_content);
		mPostLocationLay = (LinearLayout) findViewById(R.id.post_location_lay);
		mInputLay.initPostView(mEditBlogContent);
		// Posting stays disabled until the watcher below or an image selection enables it.
		mViewRight.setEnabled(false);
		mTxtRight.setEnabled(false);
		initAddButton();
		mEditBlogContent.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Posting is allowed when at least one image is chosen or the text is non-empty.
				if (mImagesList == null || mImagesList.size() <=0) {//如果没有图片
					if (TextUtils.isEmpty(mEditBlogContent.getText()
							.toString())) {//如果没输入文本
						mViewRight.setEnabled(false);
						mTxtRight.setEnabled(false);
					} else {//输入了文本
						mViewRight.setEnabled(true);
						mTxtRight.setEnabled(true);
					}
				} else {//有图
					mViewRight.setEnabled(true);
					mTxtRight.setEnabled(true);
				}
			}
		});
		mPostLocationLay.setOnClickListener(this);
	}

	/**
	 * 初始化添加图片按钮
	 */
	private void initAddButton() {
		mViewAdd = LayoutInflater.from(this).inflate(
				R.layout.post_multi_img_item, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				imageHeight, imageHeight);
		mLinearLayout1.addView(mViewAdd, params);
		mViewAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks only for the remaining slots, e.g. 3 chosen gives 9 − 3 = 6; request code
				// 3019 is the one onActivityResult handles.
				int needSize = 9 - (mImagesList != null ? mImagesList.size() : 0);
				IntentUtil.gotoImageSelectActivity(PostMultiImageActivity.this,
						needSize, 3019);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled selections and other request codes leave the screen unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3019:
				addSelectedImages(data);
				break;
			}
		}
	}

	/**
	 * 添加选中的图片 包含默认的“添加”按钮
	 * 
	 * @param data
	 */
	private void addSelectedImages(Intent data) {
		List<ImageItem> list = data
				.getParcelableArrayListExtra("imageSelect");
		// An empty selection returns before the add tile is detached, so the layout stays intact.
		if (list == null || list.size() == 0) {
			return;
		}
		if (mImagesList == null) {
			mImagesList = new ArrayList<>();
		}
		// Detaches the add tile from the row it currently sits in, using the same count thresholds
		// that placed it; a row that does not hold it is left unchanged.
		if (mImagesList.size() < 4) {
			mLinearLayout1.removeView(mViewAdd);
		} else if(mImagesList.size()<8) {//4
			mLinearLayout2.removeView(mViewAdd);
		}else{//8
			mLinearLayout3.removeView(mViewAdd);
		}
		// Each new image is placed by the count before its own path is added; e.g. with 3 existing
		// and 2 new, the first goes to row 1 (count 3) and the second to row 2 (count 4).
		for (int i = 0; i < list.size(); i++) {
			if (mImagesList.size() < 4) {//0,1,2,3
				addImageView(mLinearLayout1,list.get(i));
			} else if (mImagesList.size() < 8){//4
				mLinearLayout2.setVisibility(View.VISIBLE);
				addImageView(mLinearLayout2,list.get(i));
			}else{//8
				mLinearLayout3.setVisibility(View.VISIBLE);
				addImageView(mLinearLayout3,list.get(i));
			}
			mImagesList.add(list.get(i).imagePath);
		}
		//添加正常的+图片
		if (mImagesList.size() < 4) {
			if(mImagesList.isEmpty()){
				resetAddImageButton(mLinearLayout1, R.drawable.act_take_picture);
			} else {
				resetAddImageButton(mLinearLayout1, R.drawable.act_take_more_picture);
			}
		}else if (mImagesList.size() < 8){//4
			mLinearLayout2.setVisibility(View.VISIBLE);
			resetAddImageButton(mLinearLayout2, R.drawable.act_take_more_picture);
		}else{//8
			if(mImagesList.size() == 9){
				//什么都不用做
			}else{
				mLinearLayout3.setVisibility(View.VISIBLE);
				resetAddImageButton(mLinearLayout3, R.drawable.act_take_more_picture);
			}			
		}
		// This path only enables posting; it never disables it.
		if (mImagesList.size() > 0) {
			mViewRight.setEnabled(true);
			mTxtRight.setEnabled(true);
		}
	}

	/**
	 * 刷新所有的图片
	 */
	private void reloadAllImages(){
		if (mImagesList==null) {
			mImagesList = new ArrayList<>();
		}
		// Clears all rows and hides rows 2 and 3, so they become visible again only if the list
		// still reaches them.
		mLinearLayout1.removeAllViews();
		mLinearLayout2.removeAllViews();
		mLinearLayout2.setVisibility(View.GONE);
		mLinearLayout3.removeAllViews();
		mLinearLayout3.setVisibility(View.GONE);
		for (int i = 0; i < mImagesList.size(); i++) {
			// The rebuilt item carries only imagePath, so setThumbImage falls back to loading the
			// original file.
			ImageItem item = new ImageItem();
			item.imagePath = mImagesList.get(i);
			if (i < 4){
				addImageView(mLinearLayout1,item);
			} else if(i<8){
				mLinearLayout2.setVisibility(View.VISIBLE);
				addImageView(mLinearLayout2,item);
			}else{
				mLinearLayout3.setVisibility(View.VISIBLE);
				addImageView(mLinearLayout3,item);
			}
		}
		//添加正常的+图片
		if (mImagesList.size() < 4) {
			if(mImagesList.isEmpty()){
				resetAddImageButton(mLinearLayout1, R.drawable.act_take_picture);
			} else {
				resetAddImageButton(mLinearLayout1, R.drawable.act_take_more_picture);
			}
		}else if (mImagesList.size() < 8){//4
			mLinearLayout2.setVisibility(View.VISIBLE);
			resetAddImageButton(mLinearLayout2, R.drawable.act_take_more_picture);
		}else{//8
			if(mImagesList.size() == 9){
				//什么都不用做
			}else{
				mLinearLayout3.setVisibility(View.VISIBLE);
				resetAddImageButton(mLinearLayout3, R.drawable.act_take_more_picture);
			}			
		}
		// Unlike the text watcher, this decides from the image count alone and disables posting
		// when the list becomes empty, even if text has been entered.
		if(mImagesList.size()>0){
			mViewRight.setEnabled(true);
			mTxtRight.setEnabled(true);
		}else{
			mViewRight.setEnabled(false);
			mTxtRight.setEnabled(false);
		}
	}
	/**
	 * 往图片列表添加图片
	 * @param linearLayout
	 * @param imageItem
	 */
	private void addImageView(LinearLayout linearLayout,final ImageItem imageItem){
		int imgMargin = getResources().getDimensionPixelSize(
				R.dimen.post_multi_img_margin_horizontal);//每个imageview分割线
		View view = LayoutInflater.from(this).inflate(
				R.layout.post_multi_img_item, null);
		View cancelView = view.findViewById(R.id.cancle_img);
		cancelView.setVisibility(View.VISIBLE);
		cancelView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the first path equal to this tile's path and then rebuilds; breaking
				// right after remove stops the for-each from iterating over the modified list.
				for(String imgPath : mImagesList){
					if(imgPath.equals(imageItem.imagePath)){
						mImagesList.remove(imgPath);
						reloadAllImages();
						break;
					}
				}
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				imageHeight, imageHeight);
		// Only tiles after the first get a left margin, so the gaps match the three gaps in the
		// tile-size formula.
		if(linearLayout.getChildCount()!=0){
			params.leftMargin = imgMargin;
		}
		linearLayout.addView(view,params);
		ImageView image = (ImageView) view.findViewById(R.id.mutil_image);
		setThumbImage(image, imageItem);
	}
	/**
	 * 设置缩略图
	 * @param imageView
	 * @param imageItem
	 */
	private void setThumbImage(final ImageView imageView,final ImageItem imageItem){
		// Fallback order: the thumbnail if its path is set and the file exists; otherwise, or if
		// loading fails or returns a null or recycled bitmap, the original image.
		if(TextUtils.isEmpty(imageItem.thumbnailPath)){
			setSourceImage(imageView,imageItem);
			return;
		}
		File file = new File(imageItem.thumbnailPath);
		if (!file.exists()) {
			setSourceImage(imageView,imageItem);
			return;
		}
		// The rotation is read from the original file and applied to the loaded thumbnail bitmap.
		final int degree = ImageUtil.getPictureDegree(imageItem.imagePath);
		// Turns the local path into a file-scheme URI that Universal Image Loader can load.
		String url = Scheme.FILE.wrap(imageItem.thumbnailPath);
		BlosImageLoader.getImageLoader().displayImage(
        		url, imageView, 
        		new BlosImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if(loadedImage==null||loadedImage.isRecycled()){
							setSourceImage(imageView,imageItem);
						}else{
							imageView.setImageBitmap(ImageUtil
									.rotateImage(degree, loadedImage));
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						setSourceImage(imageView,imageItem);
					}
        		});
	}
	/**
	 * 设置原图
	 * @param imageView
	 * @param imageItem
	 */
	private void setSourceImage(final ImageView imageView,final ImageItem imageItem){
		// An item with no original path leaves the tile without an image.
		if(TextUtils.isEmpty(imageItem.imagePath)){
			//什么都不做
			return;
		}
		String url = Scheme.FILE.wrap(imageItem.imagePath);
		BlosImageLoader.getImageLoader().displayImage(
        		url, imageView);
	}
	/**
	 * 包含“+”,可重新设置图片
	 * @param linearLayout
	 * @param imgResId
	 */
	private void resetAddImageButton(LinearLayout linearLayout, int imgResId) {
		int imgMargin = getResources().getDimensionPixelSize(
				R.dimen.post_multi_img_margin_horizontal);//每个imageview分割线
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				imageHeight, imageHeight);
		if(linearLayout.getChildCount()!=0){
			params.leftMargin = imgMargin;
		}
		// Reuses the add tile's own image view, so the drawable switches between the empty-list
		// and "more" icons.
		ImageView iv = (ImageView) mViewAdd.findViewById(R.id.mutil_image);
		iv.setImageResource(imgResId);
		// Callers must have detached mViewAdd from its previous row first, or addView fails
		// because the view already has a parent.
		linearLayout.addView(mViewAdd,params);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:// 发布动态
			if (!CommonUtil.checkUserHeadPic()) {// 如果没有设置用户头像
				showSetImgDialog();
			} else {
				sendBlogContent();
			}
			break;
		case R.id.post_location_lay:
			// Toggles the address display; turning it on shows the last known address, or empty
			// text when there is none.
			if (mShowAddress) {
				mShowAddress = false;
				mImgLocationFlag.setImageResource(R.drawable.location_normal);
				mTxtLocation.setText(R.string.post_blog_location);
			} else {
				mShowAddress = true;
				BDLocation location = BaiduLocationUtil.getLastKnownLocation();
				mImgLocationFlag.setImageResource(R.drawable.location_choosed);
				String poiName = "";
				if (location == null || TextUtils.isEmpty(location.getAddrStr())) {
				} else {
					poiName = null == location.getAddrStr() ? "" : location
							.getAddrStr();
				}
				mTxtLocation.setText(poiName);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 显示自己的动态
	 */
	private void notifyUpdateBlog(long createTime) {
		// Builds a preview of the new post from the stored profile and the user info in the
		// database, then broadcasts it.
		UserProfile profile = LocalData.getUserProfile();
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(profile.getUserId()+"");
		LocalBlogDetail newBlogDetail = new LocalBlogDetail();
		// The preview uses −1 as its post id and starts with no likes or replies.
		newBlogDetail.setBlogId(-1);
		newBlogDetail.setUserId(profile.getUserId());
		newBlogDetail.setUserHeadPicUrl(profile.getUserLogo());
		newBlogDetail.setUserName(userInfo.getNick());
		newBlogDetail.setInLikeList(false);
		newBlogDetail.setTotalLikeCount(0);
		newBlogDetail.setTotalReplyCount(0);
		newBlogDetail.setBlogContent(mEditBlogContent.getText().toString());
		if(mImagesList!=null){
			List<String> imgs = new ArrayList<>();
			for (String filePath : mImagesList) {
				// Paths are wrapped as file-scheme URIs so the preview can show the local images.
				String url = ImageDownloader.Scheme.FILE.wrap(filePath);
				imgs.add(url);
			}
			if(imgs.size()>0){
				newBlogDetail.setBlogPicUrl(imgs);
			}
		}
		newBlogDetail.setBlogTime(createTime);
		int gender = userInfo.getGender();
		// The flag is 1 only when the user's gender value is 2, and 0 otherwise.
		long flag = 0;
		if (gender == 2){
			flag = 1;
		}
		newBlogDetail.setBlogFlag(flag);
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		if (location == null || TextUtils.isEmpty(location.getAddrStr())) {
		} else {
			// Coordinates are scaled by 10000 and truncated to int, e.g. 39.91234 becomes 399123.
			newBlogDetail.setLatitude((int) (location.getLatitude() * 10000));
			newBlogDetail.setLongitude((int) (location.getLongitude() * 10000));
			String cityName = null == location.getCity() ? "" : location
					.getCity();
			String poiName = null == location.getAddrStr() ? "" : location
					.getAddrStr();
			newBlogDetail.setCityName(cityName);
			newBlogDetail.setPoiName(poiName);
		}
		StringBuffer sb = new StringBuffer();
		// Joins vocation, tag and university with "|"; a null value is written as "null".
		sb.append(userInfo.getVocation()).append("|")
				.append(userInfo.getTag()).append("|")
				.append(userInfo.getUniversity());
		newBlogDetail.setBlogTags(sb.toString());
		
		newBlogDetail.setTopicId(mTopicId);
		newBlogDetail.setTopicName(mTopicName);
		
		// Listeners for this action receive the LocalBlogDetail under the key "blogDetail".
		Intent updateIntent = new Intent("com.zaldario.app.action.POST_BLOG_SUCCESS");
		updateIntent.putExtra("blogDetail", newBlogDetail);
		sendBroadcast(updateIntent);
	}
	/**
	 * 发送blog内容
	 */
	private void sendBlogContent() {
		LogUtil.i(TAG, "---sendBlogContent()---");
		// Location is read again at send time; coordinates and names are filled in whenever an
		// address exists, independently of mShowAddress.
		BDLocation location = BaiduLocationUtil.getLastKnownLocation();
		BlogBean blogBean = new BlogBean();
		blogBean.setShowAddress(mShowAddress);
		blogBean.setContent(mEditBlogContent.getText().toString());
		blogBean.setImagePaths(mImagesList);
		blogBean.setTopicId(mTopicId);
		// With no usable location, zero coordinates and empty names are stored.
		if (location == null || TextUtils.isEmpty(location.getAddrStr())) {
			blogBean.setLatitude(0);
			blogBean.setLongitude(0);
			blogBean.setCityName("");
			blogBean.setPoiName("");
		} else {
			blogBean.setLatitude((int) (location.getLatitude() * 10000));
			blogBean.setLongitude((int) (location.getLongitude() * 10000));
			String cityName = null == location.getCity() ? "" : location
					.getCity();
			String poiName = null == location.getAddrStr() ? "" : location
					.getAddrStr();
			blogBean.setCityName(cityName);
			blogBean.setPoiName(poiName);
		}
		// One timestamp is shared by the preview, the saved image rows and the saved post, which
		// ties these records together.
		long createTime = System.currentTimeMillis();
		notifyUpdateBlog(createTime);
		blogBean.setCreateTime(createTime);
		UserProfile profile = LocalData.getUserProfile();
		if (mImagesList != null && mImagesList.size() > 0) {
			// Saves image rows first so their returned ids can be attached to the post before it
			// is stored.
			List<Long> list = DBAccesser.getInstance(this).saveBlogImage(
					mImagesList, createTime, profile.getUserId());
			if (list != null && list.size() > 0) {
				blogBean.setImgIds(list);
			}
		}
		DBAccesser.getInstance(this).saveBlogContent(blogBean,
				profile.getUserId());
		// The upload service receives the full BlogBean, including its image ids, then the screen
		// closes.
		Intent intent = new Intent(this, UploadImageService.class);
		intent.putExtra("blogBean", blogBean);
		startService(intent);
		this.finish();
	}
}
