/*
 * Shows a live camera preview on this surface and takes one JPEG still. Surface callbacks drive
 * the lifecycle. surfaceCreated opens the first camera whose facing matches mCurrentFacing and
 * sets its rotation, 4:3 preview and picture sizes and auto focus. surfaceChanged starts the
 * preview, and surfaceDestroyed releases the camera. takePicture hands the JPEG, sensor
 * orientation, picture size and last rotated preview frame to the caller, then releases the camera
 * and sets mStopPreview, after which the surface callbacks no longer reopen or restart it.
 */
package com.zaldario.app.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.zaldario.app.async.ICallback;
import com.zaldario.app.util.CameraUtil;
import com.zaldario.app.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements Callback {
	private static final String TAG = CameraView.class.getCanonicalName();

	/**
	 * Null whenever no camera is open; each method that uses the camera checks this first.
	 */
	private Camera mCamera = null;
	private int mCurrentFacing = CameraInfo.CAMERA_FACING_BACK;
	private boolean mSavePreviewImage;
	private ByteArrayOutputStream mLastPreviewData;
	private Bitmap mLastPreviewImage;
	/**
	 * Index of the opened camera; getNaturalOrientation and the picture callback read its
	 * CameraInfo through it.
	 */
	private int mCameraId;
	/**
	 * Degrees applied both to the on-screen preview and to every captured preview frame bitmap.
	 */
	private int mNaturalOrientation;
	/**
	 * Once true, createCamera and surfaceChanged do nothing, so the view stays without a camera
	 * after a picture has been taken.
	 */
	private boolean mStopPreview;

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CameraView(Context context) {
		super(context);
		init();
	}

	private void init() {
		mStopPreview = false;
		mSavePreviewImage = false;
		mLastPreviewData = new ByteArrayOutputStream();
		// Registers this view for its own surface callbacks, which are what open, start and
		// release the camera.
		getHolder().addCallback(this);
	}

	private int mPreviewWidth;
	private int mPreviewHeight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		LogUtil.e("devtrace","---w = " + w +" h = " + h +" oldW = " + oldw + " oldh = " + oldh);
		mPreviewWidth = w;
		mPreviewHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Does nothing when no camera is open. Only a JPEG callback is passed, so no shutter or raw
	 * data is delivered.
	 */
	public void takePicture(final ICallback onTakenPicture) {
		if (mCamera != null) {
			final long t1 = System.currentTimeMillis();
			PictureCallback jpegCallback = new PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					long t2 = System.currentTimeMillis();
					LogUtil.d(TAG, "takePicture used " + (t2 - t1) + "ms. dataSize:" + data.length);

					CameraInfo ci = new Camera.CameraInfo();
					Camera.getCameraInfo(mCameraId, ci);

					Size pictureSize = camera.getParameters().getPictureSize();
					LogUtil.e("devtrace","---生成图片的最终尺寸---w = " +pictureSize.width  +" h = " +pictureSize.height );
					// mLastPreviewImage is null unless a preview frame was captured before the
					// shot.
					onTakenPicture.OnCallback(data, ci.orientation, pictureSize, mLastPreviewImage);

					// The camera is released right after the callback, so one call yields one
					// picture; setting mStopPreview keeps later surface callbacks from reopening
					// it.
					releaseCamera();
					mStopPreview = true;
					long t3 = System.currentTimeMillis();
					LogUtil.d("devtrace", "totalTakePicture used " + (t3 - t1) + "ms. pixels:" +
							(pictureSize.width * pictureSize.height));
				}
			};
			mCamera.takePicture(null, null, jpegCallback);
		}
	}

	/**
	 * Runs for each preview frame while registered: the NV21 frame is compressed to JPEG at
	 * quality 80 into the reused buffer, decoded, rotated by mNaturalOrientation and stored as
	 * mLastPreviewImage.
	 */
	private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Size s = camera.getParameters().getPreviewSize();
			YuvImage img = new YuvImage(data, ImageFormat.NV21, s.width, s.height, null);
			// Clears the previous frame's bytes so the buffer holds only this frame's JPEG.
			mLastPreviewData.reset();
			img.compressToJpeg(new Rect(0, 0, s.width, s.height), 80, mLastPreviewData);

			Bitmap b = BitmapFactory
					.decodeByteArray(mLastPreviewData.toByteArray(), 0, mLastPreviewData.size());
			Matrix matrix = new Matrix();
			matrix.setRotate(mNaturalOrientation);
			mLastPreviewImage = Bitmap.createBitmap(b, 0, 0, s.width, s.height, matrix, true);
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Skipped when no camera opened or after a picture, so a later resize cannot start a
		// preview.
		if (!mStopPreview && mCamera != null) {
			if (mSavePreviewImage) {
				mCamera.setPreviewCallback(mPreviewCallback);
			} else {
				mCamera.setPreviewCallback(null);
			}

			mCamera.startPreview();
			// Focus is triggered once per surface change and its result is ignored.
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
				}
			});
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		createCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/**
	 * Returns the clockwise angle the preview needs to look upright, from the sensor mount angle
	 * and the display rotation. Back camera mounted at 90 with the display at ROTATION_0: (90 - 0
	 * + 360) % 360 = 90. Front camera at 270 with the display at 0: (270 + 0) % 360 = 270, then
	 * (360 - 270) % 360 = 90, the inversion accounting for the mirrored front preview.
	 */
	public int getNaturalOrientation() {
		/**
		* 计算出来的角度是： 要想预览画面正向，应该旋转的角度。
		*/
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);

		WindowManager winManager = (WindowManager)getContext().getSystemService(
																				Context.WINDOW_SERVICE);
		int rotation = winManager.getDefaultDisplay().getRotation();
		int surfaceDegree = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				surfaceDegree = 0;
				break;
			case Surface.ROTATION_90:
				surfaceDegree = 90;
				break;
			case Surface.ROTATION_180:
				surfaceDegree = 180;
				break;
			case Surface.ROTATION_270:
				surfaceDegree = 270;
				break;
		}

		int displayDegree = 0;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) { // 前置摄像头
			displayDegree = (info.orientation + surfaceDegree) % 360;
			displayDegree = (360 - displayDegree) % 360;
		} else { // 后置的摄像头
			displayDegree = (info.orientation - surfaceDegree + 360) % 360;
		}

		LogUtil.d(TAG, "cameraDegree:" + info.orientation + " surfaceDegree:" + surfaceDegree +
						" displayDegree:" + displayDegree);

		return displayDegree;
	}

	private void createCamera() {
		// Opens only when the preview is not stopped and no camera is held, so a repeated
		// surfaceCreated does not open a second instance.
		if (!mStopPreview && mCamera == null) {
			int numberOfCameras = Camera.getNumberOfCameras();
			CameraInfo cameraInfo = new CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);

				// Takes the first camera with the wanted facing and stops searching there even if
				// opening it fails.
				if (cameraInfo.facing == mCurrentFacing) {
					mCameraId = i;
					try {
						mCamera = Camera.open(mCameraId);
					} catch (RuntimeException e) {
						LogUtil.e(TAG, "Camera.open failed.", e);
					}
					break;
				}
			}

			// No camera has the wanted facing, or it could not be opened. If none matched,
			// mCameraId keeps its previous value here.
			if (mCamera == null) {
				LogUtil.e(TAG, "open camera failed. cameraId:" + mCameraId + " facing:" +
								mCurrentFacing);
				return;
			}

			mNaturalOrientation = getNaturalOrientation();
			mCamera.setDisplayOrientation(mNaturalOrientation);
			try {
				// May throw IOException; the catch below releases the half-configured camera and
				// leaves mCamera null.
				mCamera.setPreviewDisplay(this.getHolder());
				// 设置相机
				Parameters params = mCamera.getParameters();
				List<Size> psize = params.getSupportedPreviewSizes();

				//预览 固定宽高比
				float sizeRate = 4f / 3;
				// Preview and picture sizes are both picked from the device's supported lists for
				// the same 4:3 ratio, so the two share an aspect ratio.
				Size propPreviewSize = CameraUtil.getInstance().getPropPreviewSize(psize,
						sizeRate, 1280);
				params.setPreviewSize(propPreviewSize.width, propPreviewSize.height);
				//拍摄照片 固定宽高比
				Size propPictureSize = CameraUtil.getInstance().getPropPictureSize(
						params.getSupportedPictureSizes(), sizeRate, 1280);
				params.setPictureSize(propPictureSize.width, propPictureSize.height);
				//设置自动聚焦
				List<String> lsf = params.getSupportedFocusModes();
				for (String string : lsf) {
					LogUtil.e("devtrace","---mode = " + string);
				}
				// Auto focus is requested only when the device lists it; otherwise the default
				// focus mode stays.
				if (lsf.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}

				LogUtil.e("devtrace","---最终的图片尺寸--- picWidth = " +propPictureSize.width  +" --picHeight = " +propPictureSize.height );
				LogUtil.e("devtrace","---最终的预览尺寸--- preWidth = " +propPreviewSize.width  +" --preHeight = " +propPreviewSize.height );
				// All settings are made on the fetched parameters first and applied here in one
				// call.
				mCamera.setParameters(params);
			} catch (IOException e) {
				LogUtil.e(TAG, "setPreviewDisplay failed.", e);

				mCamera.release();
				mCamera = null;
			}
		}
	}

	/**
	 * Does nothing when no camera is held, so the call from surfaceDestroyed after a picture is a
	 * no-op. The preview callback is cleared before stopping so no frame arrives for a released
	 * camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
