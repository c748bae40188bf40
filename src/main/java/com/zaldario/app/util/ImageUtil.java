package com.zaldario.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers: thumbnail URLs of the picture service, EXIF rotation, scaling and saving.
 */
public final class ImageUtil {
	private static final String TAG = "ImageUtil";

	private ImageUtil() {
	}

	/**
	 * Asks the picture service (Kingsoft Yun image processing) for the picture scaled to
	 * width x height, cut to fill when crop is true. Local files and empty urls are returned as they are.
	 */
	public static String getKsYunImageUrl(String url, int width, int height, boolean crop) {
		if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
			return url;
		}
		return new StringBuilder(url).append(url.contains("?") ? '&' : '?').append("tag=imgScale&w=").append(width)
				.append("&h=").append(height).append("&m=").append(crop ? 1 : 0).append("&c=").append(crop ? 1 : 0)
				.toString();
	}

	/**
	 * The clockwise rotation in degrees that the picture's EXIF orientation asks for, 0 if none.
	 */
	public static int getPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "read exif failed: " + path);
			return 0;
		}
	}

	public static Bitmap rotateImage(int degree, Bitmap bitmap) {
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales the bitmap to a square of twice halfSize on each side (the QR code's centre icon).
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int halfSize) {
		return Bitmap.createScaledBitmap(bitmap, 2 * halfSize, 2 * halfSize, true);
	}

	public static boolean writeToSdcard(byte[] data, String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists() && !folder.mkdirs()) {
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(folder, fileName));
			out.write(data);
			return true;
		} catch (IOException e) {
			LogUtil.e(TAG, "write file failed: " + fileName, e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
