package com.zaldario.app.activity.setting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseActivity;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.db.DBAccesser;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.ImageUtil;
import com.zaldario.app.util.LogUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class SettingQrcodeActivity extends BaseActivity implements
		View.OnClickListener {
	private final static String TAG = "SettingQrcodeActivity";
	// 中间小图片宽度的一半,单位像素
	private static final int IMAGE_HALFWIDTH = 30;
	private int FOREGROUND_COLOR = 0xff000000;
	private int BACKGROUND_COLOR = 0xffFFFFFF;
	// 保存图片的路径
	private static String mPath = Environment.getExternalStorageDirectory()
			+ "/lidynast/pic/";
	/**
	 * Evaluated once when the class loads, so every save in the same process writes to the same
	 * file name.
	 */
	private static String mFileName = String.valueOf(System
			.currentTimeMillis()) + ".png";
	private ImageView mImgQrcode, mImgHeadPic;
	private TextView mTxtName;
	private Bitmap mIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_my_qrcode);
		initView();
	}

	private void initView() {
		mTxtTitle = (TextView) findViewById(R.id.txt_title);
		mViewBack = findViewById(R.id.lay_back);
		mImgQrcode = (ImageView) findViewById(R.id.img_my_qrcode);
		mImgHeadPic = (ImageView) findViewById(R.id.my_head_pic);
		mTxtName = (TextView) findViewById(R.id.my_name);
		mViewBack.setOnClickListener(this);

		UserProfile userProfile = LocalData.getUserProfile();
		mTxtName.setText(userProfile.getUserName());

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);

		int margin = getResources().getDimensionPixelSize(
				R.dimen.set_qrcode_margin);
		int padding = getResources().getDimensionPixelSize(
				R.dimen.set_qrcode_padding);
		// E.g. a 1080-pixel-wide screen with margin 40 and padding 20 gives 1080 - 120 = 960, used
		// for both width and height.
		int imageViewWidth = dm.widthPixels - (margin + padding) * 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageViewWidth, imageViewWidth);
		mImgQrcode.setLayoutParams(params);
		setMineHeadPic();

		mIcon = BitmapFactory
				.decodeResource(getResources(), R.drawable.icon_mine_nor);
		createQrcodeWithLogo(imageViewWidth);
	}

	private void setMineHeadPic() {
		UserProfile userProfile = LocalData.getUserProfile();
		UserInfo userInfo = DBAccesser.getInstance(this).getUserInfo(
				String.valueOf(userProfile.getUserId()));
		String imgUrl = "";
		// Prefers the local head picture path from the stored user info, wrapped as a file URI,
		// then the profile's logo URL, and shows the default drawable when both are empty.
		if (!TextUtils.isEmpty(userInfo.getHeadPic())) {
			imgUrl = ImageDownloader.Scheme.FILE.wrap(userInfo.getHeadPic());
		}
		if (TextUtils.isEmpty(imgUrl)) {
			imgUrl = userProfile.getUserLogo();
		}
		if (TextUtils.isEmpty(imgUrl)) {
			mImgHeadPic.setImageResource(R.drawable.icon_mine_nor);
		} else {
			BlosImageLoader.getImageLoader().displayImage(imgUrl, mImgHeadPic,
					new BlosImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// Only a live bitmap is set, so a null or recycled result leaves the
							// current image in place.
							if (loadedImage != null && !loadedImage.isRecycled()) {
								mImgHeadPic.setImageBitmap(loadedImage);
							}
						}
					});
		}
	}

	// 有logo的二维码生成
	private void createQrcodeWithLogo(int width) {
		UserProfile userProfile = LocalData.getUserProfile();
		String content = "zaldario://" + userProfile.getUserId();

		if (content != null && !content.equals("")) {
			try {
				Bitmap bitmap = createBitmap(new String(content.getBytes(),
						"UTF-8"), mIcon, width);
				mImgQrcode.setImageBitmap(bitmap);
				writeBitmap(bitmap);
			} catch (UnsupportedEncodingException e) {
				LogUtil.d(TAG, e.getMessage());
				Toast.makeText(SettingQrcodeActivity.this, "出错！", 3000).show();
			} catch (WriterException e) {
				Toast.makeText(SettingQrcodeActivity.this, "出错！", 3000).show();
			}
		} else {
			Toast.makeText(SettingQrcodeActivity.this, "请输入信息！", 3000).show();
		}
	}

	/****************************************
	 * 生成带logo的二维码
	 ****************************************/
	private Bitmap createBitmap(String str, Bitmap icon, int imgWidth)
			throws WriterException {
		// The loop below samples the scaled icon at offsets 1 to 59, so it needs at least 60
		// pixels on each side.
		icon = ImageUtil.zoomBitmap(icon, IMAGE_HALFWIDTH);
		// Level H is the highest QR error correction, which keeps the code decodable with its
		// centre covered by the logo; the margin hint shrinks the quiet zone to one module.
		Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
		// 容错级别
		hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		// 设置字符编码
		hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// 设置空白边距的宽度
		hst.put(EncodeHintType.MARGIN, 1); // default is 4

		// 生成二维矩阵,编码时指定大小
		BitMatrix matrix = new MultiFormatWriter().encode(str,
				BarcodeFormat.QR_CODE, imgWidth, imgWidth, hst);

		// ZXing can return a matrix larger than requested when imgWidth is below the code's
		// minimum size, so the real size is read back here.
		int width = matrix.getWidth();
		int height = matrix.getHeight();

		// 二维矩阵转为一维像素数组,也就是一直横着排了
		int halfW = width / 2;
		int halfH = height / 2;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixels strictly within 30 of the centre on both axes take the icon: with width
				// 960, halfW is 480 and x runs 451 to 509, mapping to icon x 1 to 59.
				if (x > halfW - IMAGE_HALFWIDTH
						&& x < halfW + IMAGE_HALFWIDTH
						&& y > halfH - IMAGE_HALFWIDTH
						&& y < halfH + IMAGE_HALFWIDTH) {
					// Pixels are stored row by row, so (x, y) sits at y * width + x.
					pixels[y * width + x] = icon.getPixel(x - halfW
							+ IMAGE_HALFWIDTH, y - halfH + IMAGE_HALFWIDTH);
				} else {
					// Outside the logo, each module becomes the foreground or background colour by
					// its matrix bit.
					if (matrix.get(x, y)) {
						pixels[y * width + x] = FOREGROUND_COLOR;
					} else {
						pixels[y * width + x] = BACKGROUND_COLOR;
					}
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	/**
	 * 将生成的BITMAP存储
	 */
	public static boolean writeBitmap(Bitmap b) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 does not change the output.
		b.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] stream = baos.toByteArray();
		// Returns whatever ImageUtil.writeToSdcard reports for the mPath and mFileName target.
		return ImageUtil.writeToSdcard(stream, mPath, mFileName);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.lay_back:
			finish();
			break;

		default:
			break;
		}
	}
}
