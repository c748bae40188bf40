package com.zaldario.app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Photo filters of the camera's filter switch.
 */
public class BitmapFilter {

	public static Bitmap GrayFilter(Bitmap src) {
		// An album pick shows the filters without a preview bitmap: nothing to filter.
		if (src == null) {
			return null;
		}
		Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(gray).drawBitmap(src, 0, 0, paint);
		return gray;
	}

	/**
	 * An unfiltered copy, since the caller recycles the filtered bitmap but keeps the source.
	 */
	public static Bitmap NoneFilter(Bitmap src) {
		return src.copy(Bitmap.Config.ARGB_8888, true);
	}
}
