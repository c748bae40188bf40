/*
 * Lets the user choose up to mNeedCount pictures from the MediaStore and hands them back to the
 * caller as the activity result. onCreate builds the bucket list once and points the grid adapter
 * at bucket 0. The folder popup reports a chosen index to onFolderChange, which swaps the list the
 * adapter shows. The adapter reports each selection change to onSelectChanged, which rewrites the
 * done label. Both the done button and a returning camera photo end in returnSelected, which
 * copies the adapter's selection into the result Intent.
 */
package com.zaldario.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.custom.adapter.ImageGridAdapter;
import com.zaldario.app.custom.view.ImageFoldreWindow;
import com.zaldario.app.local.image.ImageBucket;
import com.zaldario.app.local.image.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks at most "set_key" pictures of the MediaStore, folder by folder (or one new photo from
 * CameraActivity), and returns them as the ParcelableArrayList "imageSelect".
 */
public class ImageSelectActivity extends BaseActivity implements View.OnClickListener,
		ImageGridAdapter.OnSelectChangeListener, ImageFoldreWindow.OnFolderSelectedChangeListener {
	/**
	 * Request code matched in onActivityResult to tell the camera result apart from any other
	 * result.
	 */
	private static final int REQUEST_CAMERA = 3;
	/**
	 * Upper limit on the selection, read from the "set_key" extra. The adapter enforces it, and it
	 * is the denominator shown in the done label.
	 */
	private int mNeedCount;
	/**
	 * Built once in onCreate. Index 0 is always the all-pictures bucket. The folder window gets
	 * this same list, so its positions index straight into it in onFolderChange.
	 */
	private List<ImageBucket> mBuckets;
	private ImageGridAdapter mAdapter;
	/**
	 * Created lazily on the first tap of the folder button and then reused.
	 */
	private ImageFoldreWindow mFolderWindow;
	private TextView mTxtDir;
	private TextView mTxtCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_select_layout);
		// Falls back to 9 when the caller sets no limit.
		mNeedCount = getIntent().getIntExtra("set_key", 9);
		mViewBack = findViewById(R.id.lay_back);
		mViewRight = findViewById(R.id.lay_right);
		mTxtRight = (TextView) findViewById(R.id.txt_right);
		mTxtDir = (TextView) findViewById(R.id.btn_choose_dir);
		mTxtCount = (TextView) findViewById(R.id.image_total_count);
		mViewBack.setOnClickListener(this);
		mViewRight.setOnClickListener(this);
		mTxtDir.setOnClickListener(this);
		mBuckets = loadBuckets();
		// get(0) cannot fail: loadBuckets always adds the all-pictures bucket, even when the query
		// returns no rows and the bucket is empty.
		mAdapter = new ImageGridAdapter(this, mBuckets.get(0).imageList, mNeedCount);
		mAdapter.setSelectListener(this);
		((GridView) findViewById(R.id.image_gridView)).setAdapter(mAdapter);
		mTxtCount.setText(mBuckets.get(0).count + "张");
		// Shows the empty selection at once, for example "完成(0/9)" with the default limit.
		onSelectChanged(0);
	}

	/**
	 * Bucket 0 holds every picture, newest first; one bucket per folder follows.
	 */
	private List<ImageBucket> loadBuckets() {
		ImageBucket all = new ImageBucket();
		all.bucketName = "所有图片";
		all.imageList = new ArrayList<ImageItem>();
		// Insertion order is kept, so folders appear in the order of their newest picture, because
		// rows arrive newest first.
		Map<String, ImageBucket> folders = new LinkedHashMap<String, ImageBucket>();
		// Sorted by DATE_MODIFIED descending, so every list filled below is newest first. A null
		// cursor skips the loop and leaves only the empty all-pictures bucket.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		while (cursor != null && cursor.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
			// Buckets are keyed by display name only, so two directories with the same name end up
			// in one bucket.
			ImageBucket bucket = folders.get(name);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = name;
				bucket.imageList = new ArrayList<ImageItem>();
				folders.put(name, bucket);
			}
			// The same ImageItem object is put in its folder list and in the all-pictures list,
			// and each bucket's count grows with its list.
			bucket.imageList.add(item);
			bucket.count++;
			all.imageList.add(item);
			all.count++;
		}
		if (cursor != null) {
			cursor.close();
		}
		List<ImageBucket> list = new ArrayList<ImageBucket>();
		list.add(all);
		list.addAll(folders.values());
		return list;
	}

	private void returnSelected() {
		Intent data = new Intent();
		// Wraps the adapter's selection in a new ArrayList because putParcelableArrayListExtra
		// takes an ArrayList.
		data.putParcelableArrayListExtra("imageSelect", new ArrayList<ImageItem>(mAdapter.getSelectedImage()));
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lay_back:
			finish();
			break;
		case R.id.lay_right:
			returnSelected();
			break;
		case R.id.btn_choose_dir:
			// The folder list needs a cover picture for each folder, so it opens only when there are pictures.
			if (mBuckets.get(0).count == 0) {
				break;
			}
			if (mFolderWindow == null) {
				View popView = LayoutInflater.from(this).inflate(R.layout.popwindow_list_dir, null);
				mFolderWindow = new ImageFoldreWindow(this, mBuckets, popView, findViewById(R.id.image_popwin_bg));
				mFolderWindow.setFolderChangeListener(this);
			}
			// Anchored to the bottom bar that holds the folder button.
			mFolderWindow.show(findViewById(R.id.image_bottom_lay));
			break;
		}
	}

	@Override
	public void onFolderChange(int position) {
		// position indexes mBuckets, so 0 brings back the all-pictures view.
		ImageBucket bucket = mBuckets.get(position);
		mAdapter.setList(bucket.imageList);
		mAdapter.notifyDataSetChanged();
		mTxtDir.setText(bucket.bucketName);
		mTxtCount.setText(bucket.count + "张");
		mFolderWindow.hide();
	}

	@Override
	public void onSelectChanged(int selectedCount) {
		// For example, 3 picked out of a limit of 9 reads "完成(3/9)".
		mTxtRight.setText("完成(" + selectedCount + "/" + mNeedCount + ")");
	}

	@Override
	public void onTakePic() {
		startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new photo joins the selection (when there is room) and the choice is returned at once.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null
				&& data.getSerializableExtra("picture") != null) {
			// When the selection is already full the new photo is dropped, but the existing
			// selection is still returned.
			if (mAdapter.getSelectedImage().size() < mNeedCount) {
				ImageItem item = new ImageItem();
				// The camera result carries the photo as a serialized File under "picture".
				item.imagePath = ((File) data.getSerializableExtra("picture")).getAbsolutePath();
				mAdapter.getSelectedImage().add(item);
			}
			returnSelected();
		}
	}
}
