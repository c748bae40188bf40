/*
 * Collects the event title, the introduction and an optional picture, writes them into the
 * activity's shared bundle and opens the STEP_ACT_All_INFO step. Tapping the picture creates an
 * empty temp file in the private cache directory and passes its path to SettingHeadPicActivity.
 * onActivityResult then shows the chosen image and may swap the file for a gallery path. Two
 * fields work together: mImageFile holds the latest pick and mLastImgFile the one before it.
 * nextStep falls back to mLastImgFile when the latest file is missing or empty, and the cancel
 * view clears both.
 */
package com.zaldario.app.fragment.postact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.activity.PostActActivity.PostActStep;
import com.zaldario.app.activity.setting.SettingHeadPicActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.LogUtil;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ActContentFragment extends BaseFragment {

	private EditText mEdtActTitle;
	
	private EditText mEdtActIntro;
	
	private ImageView mImgAct;
	
	/**
	 * Holds the latest picked picture. It starts null and is replaced on every tap of the picture,
	 * even before the pick returns.
	 */
	private File mImageFile;
	
	/**
	 * Holds the picture from the previous tap, which nextStep uses when the new pick leaves an
	 * empty or deleted file.
	 */
	private File mLastImgFile;
	
	private View mPlayImgCancle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View newView = inflater.inflate(R.layout.post_act_set_content, container, false);
		initView(newView);
		return newView;
	}

	private void initView(View view) {
		mEdtActTitle = (EditText) view.findViewById(R.id.edt_act_title);
		mEdtActIntro = (EditText) view.findViewById(R.id.edt_act_intro);
		mImgAct = (ImageView) view.findViewById(R.id.act_take_picture);
		mPlayImgCancle = view.findViewById(R.id.cancle_play_img);
		
		mEdtActTitle.requestFocus();
		showOrHideKeyBoard(true);
		
		mImgAct.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(mActivity, SettingHeadPicActivity.class);
					long time = System.currentTimeMillis();
					// The current file is saved before a new temp file replaces it, so a cancelled
					// or failed pick can still fall back to it. The timestamp prefix only keeps
					// names apart, since createTempFile adds its own random part.
					mLastImgFile = mImageFile;
					mImageFile = File.createTempFile("camera-image-" + time, ".jpg",
							FileUtil.getPrivateCacheDir());
					intent.putExtra("imgPath", mImageFile.getAbsolutePath());
					// The picking activity gets the temp path through the imgPath extra.
					// onActivityResult matches request code 3008 to handle its result.
					startActivityForResult(intent, 3008);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		
		mPlayImgCancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the current and the previous file are dropped here, so nextStep posts no
                // picture.
                mImageFile = null;
                mLastImgFile = null;
                mImgAct.setImageResource(R.drawable.act_take_picture);
                mPlayImgCancle.setVisibility(View.GONE);
            }
        });
	}
	
	/**
	 * 显示或隐藏软键盘
	 */
	private void showOrHideKeyBoard(boolean show) {
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if(show) {
			imm.showSoftInput(mEdtActTitle, InputMethodManager.SHOW_FORCED);
		}else {
			imm.hideSoftInputFromWindow(mEdtActTitle.getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public void onRightClick(View v) {
		String title = mEdtActTitle.getText().toString().trim();
		if(TextUtils.isEmpty(title)) {
			Toast.makeText(mActivity, "请填写活动的标题！", Toast.LENGTH_SHORT).show();
		}else {
			nextStep();
			showOrHideKeyBoard(false);
		}
	}
	
	private void nextStep() {
		Bundle bundle = mActivity.getmBundle();
		bundle.putString("postActTitle", mEdtActTitle.getText().toString().trim());
		bundle.putString("postActIntro", mEdtActIntro.getText().toString().trim());
		// Worked case: file A already holds a picture, and a second tap creates the empty file B.
		// The user backs out, so onActivityResult deletes B. Here B.length() is 0, B is deleted
		// again if present, and A becomes the posted picture.
		if(mImageFile == null || mImageFile.length() == 0) {
			if (mImageFile != null) {
				mImageFile.delete();
			}
			mImageFile = mLastImgFile;
		}
		if(mImageFile != null && mImageFile.length() > 0) {
			bundle.putString("postActImg", mImageFile.getAbsolutePath());
		}else {
			// An empty string is written instead of keeping an earlier path, so a picture dropped
			// with the cancel view is also cleared from the bundle.
			bundle.putString("postActImg", "");
		}
		mActivity.createFragment(PostActStep.STEP_ACT_All_INFO.getValue(), null);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("requestCode:"+requestCode+" resultCode:"+resultCode);
		if (Activity.RESULT_OK == resultCode) {
			// Request code 3 expects a File in the picture extra and decodes it here, scaled down
			// to fit the image view.
			if (3 == requestCode) {
				mImageFile = (File) data.getSerializableExtra("picture");
				BitmapFactory.Options opts=new BitmapFactory.Options();
				// This first pass reads only the image dimensions, so no pixel memory is
				// allocated.
				opts.inJustDecodeBounds=true;
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),opts);
	            
	            float ratioWidth = (float)opts.outWidth/mImgAct.getWidth();
	            float ratioHeight = (float)opts.outHeight/mImgAct.getHeight();
	            // The larger ratio sets the scale, so both sides fit the view. Example: a
	            // 4000x3000 image in a 500x500 view gives ratios 8 and 6, so the ratio is 8 and
	            // inSampleSize is 8. Below 2, the default of 1 keeps full size.
	            float ratio = Math.max(ratioWidth, ratioHeight);
	            
	            opts.inJustDecodeBounds = false;
	            if(ratio >= 32){
	            	opts.inSampleSize = 32;
	            }else if(ratio >= 16){
	            	opts.inSampleSize = 16;
	            }else if(ratio >= 8){
	            	opts.inSampleSize = 8;
	            }else if(ratio >= 4){
	            	opts.inSampleSize = 4;
	            }else if(ratio >= 2){
	            	opts.inSampleSize = 2;
	            }
	            Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getAbsolutePath(),opts);
	            mImgAct.setImageBitmap(bitmap);
			} else if (3008 == requestCode) {
				// No data means the picker returned without a picture, so the empty temp file is
				// removed.
				if (data == null) {
					if (mImageFile != null) {
						mImageFile.delete();
					}
				} else {
					int resCode = data.getIntExtra("head_type", 0);
					// With head_type 3, the image view shows the temp file the picker was given.
					// With head_type 4, the path behind the returned content Uri replaces that
					// file, and the unused temp file is deleted.
					if (resCode == 3) {
						setAlbumPic(mImageFile.getAbsolutePath());
					} else if (resCode == 4) {
						Uri mUri = data.getData();
						String mImgpath = getImgPathByUri(mUri);
						mImageFile.delete();
						// If the Uri gives no path, mImageFile still points at the deleted temp
						// file, so nextStep falls back to mLastImgFile.
						if (!TextUtils.isEmpty(mImgpath)) {
							mImageFile = new File(mImgpath);
							setAlbumPic(mImgpath);
						}
					}
				}
			}
        }else{
        	// Any result other than OK deletes the temp file created for this pick.
        	if (mImageFile != null) {
				mImageFile.delete();
			} 
        }
    }
	
	 /**
	  * Reads the MediaStore DATA column for the Uri. It returns an empty string when there is no
	  * row or the query throws, and it closes the cursor either way.
	  */
	 private String getImgPathByUri(Uri uri){
	        String path = "";
	        Cursor cursor = null;
	        try{
	            String column = MediaStore.Images.Media.DATA;
	            String[] projection = { column };
	            cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);
	            if (cursor != null && cursor.moveToFirst()) {
	                int index = cursor.getColumnIndexOrThrow(column);
	                path = cursor.getString(index);
	            }
	        }catch(Exception e){
	            e.printStackTrace();
	        }
	        finally{
	            if(cursor != null){
	                cursor.close();
	            }
	        }
	        return path;
	    }
	 
	 /**
	  * Shows the cancel view, then loads the picture through the image loader, which needs the
	  * path wrapped in its file scheme.
	  */
	 private void setAlbumPic(String path) {
		 LogUtil.e("devlog", "---从相册选取图片的uri = "+path);
		 mPlayImgCancle.setVisibility(View.VISIBLE);
		 String imageUrl = ImageDownloader.Scheme.FILE.wrap(path);
		 BlosImageLoader.getImageLoader().displayImage(imageUrl, mImgAct);
	 }
}
