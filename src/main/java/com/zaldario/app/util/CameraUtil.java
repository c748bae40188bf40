package com.zaldario.app.util;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera helpers: picks preview/picture sizes and rotates taken pictures.
 */
public class CameraUtil {
	private static final CameraUtil INSTANCE = new CameraUtil();

	private CameraUtil() {
	}

	public static CameraUtil getInstance() {
		return INSTANCE;
	}

	public Camera.Size getPropPreviewSize(List<Camera.Size> sizes, float ratio, int minWidth) {
		return getPropSize(sizes, ratio, minWidth);
	}

	public Camera.Size getPropPictureSize(List<Camera.Size> sizes, float ratio, int minWidth) {
		return getPropSize(sizes, ratio, minWidth);
	}

	/**
	 * The narrowest size at least minWidth wide whose width/height is within 0.03 of ratio; else
	 * the narrowest size.
	 */
	private Camera.Size getPropSize(List<Camera.Size> sizes, float ratio, int minWidth) {
		Camera.Size best = null;
		Camera.Size smallest = null;
		for (Camera.Size s : sizes) {
			if (smallest == null || s.width < smallest.width) {
				smallest = s;
			}
			if (s.width >= minWidth && Math.abs((float) s.width / s.height - ratio) <= 0.03f
					&& (best == null || s.width < best.width)) {
				best = s;
			}
		}
		return best != null ? best : smallest;
	}

	public Bitmap getRotateBitmap(Bitmap bitmap, float degrees) {
		return ImageUtil.rotateImage((int) degrees, bitmap);
	}
}
