/*
 * Lets the user take a photo or pick one from the gallery, then returns the choice to the caller.
 * For a camera photo, the bitmap in the "data" extra is compressed as JPEG at quality 90 into the
 * path from INTENT_FILE_PATH. For a gallery pick, the chosen URI is copied into the result
 * intent's data. INTENT_HEAD_TYPE carries the request code so the caller can tell the two apart. A
 * cancel, missing data, an absent bitmap, a failed compression or an IOException all finish
 * without setResult, so the caller receives RESULT_CANCELED.
 */
package com.zaldario.app.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.zaldario.app.R;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.ZaldarioConstants;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选择图片：拍照（照片写入调用方给的 imgPath）或从相册选取。结果 head_type 为 3（拍照）或 4（相册，
 * 图片 URI 在 data 中）；取消时不设结果。
 */
public class SettingHeadPicActivity extends Activity implements View.OnClickListener {

	/**
	 * Destination file for the camera photo. It is not used for gallery picks.
	 */
	private String mImgPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_my_head_pic);
		mImgPath = getIntent().getStringExtra(ZaldarioConstants.INTENT_FILE_PATH);
		findViewById(R.id.btn_take_picture).setOnClickListener(this);
		findViewById(R.id.btn_select_pic).setOnClickListener(this);
		findViewById(R.id.btn_cancle).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_take_picture:
			// No EXTRA_OUTPUT is given, so the camera hands back only a small bitmap in the "data"
			// extra, which onActivityResult writes to mImgPath.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
					ZaldarioConstants.REQUEST_PICTURE);
			break;
		case R.id.btn_select_pic:
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
					ZaldarioConstants.REQUEST_SELECT_PICTURE);
			break;
		default:
			// The cancel button finishes with no result set.
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles both a user cancel and a result without an intent.
		if (resultCode != RESULT_OK || data == null) {
			finish();
			return;
		}
		Intent result = new Intent();
		// The request code itself becomes the head type value, either REQUEST_PICTURE or
		// REQUEST_SELECT_PICTURE.
		result.putExtra(ZaldarioConstants.INTENT_HEAD_TYPE, requestCode);
		if (requestCode == ZaldarioConstants.REQUEST_PICTURE) {
			// 相机返回的照片写入调用方指定的文件
			Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(mImgPath);
				// Opening the stream creates or truncates the file before the bitmap is checked. A
				// null bitmap or a false return from compress ends with no result.
				if (photo == null || !photo.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					finish();
					return;
				}
			} catch (IOException e) {
				LogUtil.e("SettingHeadPicActivity", "save photo failed: " + e);
				finish();
				return;
			} finally {
				// Runs on every path, including the early returns. Errors while closing are
				// ignored.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// The gallery URI is passed on as it is, and no file is written.
			result.setData(data.getData());
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
