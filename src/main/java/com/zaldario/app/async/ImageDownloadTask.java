/*
 * Downloads an image URL on a background thread into a temporary file in the private cache
 * directory, then renames it to the cache name derived from the URL and decodes it through
 * ImageFileCache.get with the given bitmap config. Progress reaches the optional binder as 0
 * first, 10 once a positive content length is known, then 10 to 90 while bytes arrive. Any
 * failure, or a non-positive content length, yields a null bitmap.
 */
package com.zaldario.app.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zaldario.app.local.ImageFileCache;
import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends
		AsyncTask<Void, Integer, Bitmap> {
	private final static String TAG = ImageDownloadTask.class.getCanonicalName();
	private String mUrl;
	private Bitmap.Config mConfig;
	private IAsyncTaskBinder<Integer, Bitmap> mBinder;

	public ImageDownloadTask(String url, Bitmap.Config config,
			IAsyncTaskBinder<Integer, Bitmap> binder) {
		this.mUrl = url;
		this.mConfig = config;
		this.mBinder = binder;
	}

	protected void onPreExecute() {
		publishProgress(0);
		super.onPreExecute();
	}

	protected void onProgressUpdate(Integer... values) {
		if (mBinder != null) {
			mBinder.onProgressUpdate(values);
		}
		super.onProgressUpdate(values);
	}

	protected void onPostExecute(Bitmap bmp) {
		if (mBinder != null) {
			mBinder.onPostExecute(bmp);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		InputStream netImgStream = null;
		FileOutputStream fileOutputStream = null;
		File tmpfile = null;
		try {
			LogUtil.d(TAG,
					"Thread " + Thread.currentThread().getId()
							+ " preparing download image " + mUrl);
			URL url = new URL(mUrl);
			URLConnection urlConn = url.openConnection();
			// Connecting and each read give up after 3000 ms; the timeout lands in the catch block
			// and yields null.
			urlConn.setConnectTimeout(3000);
			urlConn.setReadTimeout(3000);
			urlConn.connect();
			netImgStream = urlConn.getInputStream();
			int fileSize = urlConn.getContentLength();

			LogUtil.d(TAG, "Thread " + Thread.currentThread().getId()
					+ " imageSize:" + fileSize);
			// getContentLength is -1 when the server gives no length, so such a response is
			// rejected before any bytes are read.
			if (fileSize < 1 || netImgStream == null)
				return null;
			publishProgress(10);

			tmpfile = File.createTempFile("tmp-image", ".tmp", FileUtil.getPrivateCacheDir());
			fileOutputStream = new FileOutputStream(tmpfile);
			// 缓存文件以图片URL开头
			fileOutputStream.write(mUrl.getBytes());
			LogUtil.d(TAG, "Thread " + Thread.currentThread().getId()
					+ " write to file:" + tmpfile.getAbsolutePath());
			int currentProgress = 10;
			int downloadSize = 0;
			byte[] buffer = new byte[1024];
			int readSize = 0;
			while ((readSize = netImgStream.read(buffer)) != -1) {
				fileOutputStream.write(buffer, 0, readSize);
				downloadSize += readSize;
				if (downloadSize <= fileSize) {
					// The guard keeps progress at or below 90 if more bytes arrive than were
					// announced; e.g. fileSize 2000 with 1000 bytes read gives 10 + 80000 / 2000 =
					// 50.
					currentProgress = 10 + 80 * downloadSize / fileSize;
					publishProgress(currentProgress);
				}
			}
			// Both streams are closed and nulled before the rename, so the file is complete on
			// disk and the finally block does not close them again.
			netImgStream.close();
			netImgStream = null;
			fileOutputStream.close();
			fileOutputStream = null;

			LogUtil.d(TAG, "Thread " + Thread.currentThread().getId()
					+ " downloadSize:" + downloadSize);
			File cachedFile = new File(FileUtil.getPrivateCacheDir(),
					ImageFileCache.convertUrlToFileName(mUrl));
			tmpfile.renameTo(cachedFile);

			Bitmap bmp = ImageFileCache.get(mUrl, mConfig);
			return bmp;
		} catch (Exception e) {
			LogUtil.e(TAG, "ImageDownloadTask caught exception:"
					+ e.getMessage(), e);
			return null;
		} finally {
			try {
				if (netImgStream != null) {
					netImgStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
				LogUtil.e(TAG, "ImageDownloadTask caught exception:"
						+ e.getMessage(), e);
			}
			// After a successful rename the temporary path no longer exists, so this removes
			// leftovers from failed or interrupted downloads.
			if (tmpfile != null && tmpfile.exists()) {
				tmpfile.delete();
			}
		}
	}

}
