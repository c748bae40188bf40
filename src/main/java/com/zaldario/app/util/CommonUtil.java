/*
 * Static helpers for unit and screen-size conversion, a network check, time formatting driven by
 * pattern strings in resources, distance from the user's position, and image scaling and
 * compression. The time methods route through getFormatTime, which builds a SimpleDateFormat from
 * a string resource. Both distance methods read the same position sources: a last-known Baidu fix
 * first, then the location cached in LocalData. compressImage writes to a file named by
 * FileUtil.getScaleFile, and the avatar and session checks read the profile cached in LocalData.
 */
package com.zaldario.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.zaldario.app.R;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserLocation;
import com.zaldario.app.local.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CommonUtil
{
	private static final String TAG = "CommonUtil";

	/**
	 * Convert dip to pixel
	 * 
	 * @param context
	 * @param dipValue
	 * @return
	 */
	public static int dip2px(Context context, float dipValue)
	{
		// density is pixels per dp; adding 0.5 before the int cast rounds to nearest for
		// non-negative values, e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px, where plain
		// truncation would give 4.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Convert sp to pixel
	 * 
	 * @param context
	 * @param spValue
	 * @return
	 */
	public static int sp2px(Context context, float spValue)
	{
		// scaledDensity also folds in the user's font size setting, so the same value can give
		// more pixels than dip2px; rounding works the same way.
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * Get screen's width and height
	 * 
	 * @param context
	 * @return
	 */
	public static int[] getScreenWH(Context context)
	{
		// Index 0 holds the width and index 1 the height, in pixels, as the default display
		// reports them for its current orientation.
		int[] screenSize = new int[2];
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		screenSize[0] = dm.widthPixels;
		screenSize[1] = dm.heightPixels;
		return screenSize;
	}

	/**
	 * Check network connectivity. Return true means alive; otherwise return
	 * false.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false both when the connectivity service is unavailable and when there is no
		// active network or it is not connected.
		if (cm != null)
		{
			NetworkInfo nInfo = cm.getActiveNetworkInfo();
			if (nInfo != null && nInfo.isConnected())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the time description of utc time
	 * 
	 * @param context
	 * @param utcTime
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTimeDesc(Context context, long utcTime)
	{
		String result = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(utcTime);
		Calendar nowCalendar = Calendar.getInstance();
		// The year test runs first, so the day-of-year comparisons below only compare days within
		// one calendar year; a time from December 31 seen on January 1 lands here and is shown in
		// the full format rather than as yesterday.
		if (calendar.get(Calendar.YEAR) != nowCalendar.get(Calendar.YEAR))
		{
			result = getFormatTime(context, utcTime, R.string.play_time_format);
		}
		else
		{
			final long now = System.currentTimeMillis();
			// A negative difference also passes this test, so a future time within the current
			// year shows as just now.
			if (now - utcTime <= 1000 * 60 * 5)
			{
				result = context.getString(R.string.time_desc_just_now);
			}
			else if ((now - utcTime) < (1000 * 60 * 60))
			{
				// Minutes are floored by integer division, e.g. 59 min 59 s ago gives 59 followed
				// by the resource suffix.
				result = (now - utcTime) / 1000 / 60
						+ context.getString(R.string.time_desc_minutes_ago);
			}
			else if ((now - utcTime) < (1000 * 60 * 60 * 3))
			{
				// Reached only from one hour up to three hours; hours are floored, so 2 h 59 min
				// gives 2.
				result = (now - utcTime) / 1000 / 60 / 60
						+ context.getString(R.string.time_desc_hours_ago);
			}
			else
			{
				// From three hours on, the label depends on the calendar day: the same day uses
				// the short format, the previous day-of-year adds the yesterday prefix, and
				// anything older uses the other format.
				if (nowCalendar.get(Calendar.DAY_OF_YEAR) == calendar
						.get(Calendar.DAY_OF_YEAR))
				{
					result = getFormatTime(context, utcTime,
							R.string.blog_time_2_days_format);
				}
				else if ((nowCalendar.get(Calendar.DAY_OF_YEAR) - 1 == calendar
						.get(Calendar.DAY_OF_YEAR)))
				{
					result = context.getString(R.string.time_desc_yesterday) + " "
							+ getFormatTime(context, utcTime,
									R.string.blog_time_2_days_format);
				}
				else
				{
					result = getFormatTime(context, utcTime,
							R.string.blog_time_other_format);
				}
			}
		}
		return result;
	}

	/**
	 * Get the format time of utc time by M/d
	 * 
	 * @param context
	 * @param time
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getMDFormatTime(Context context, long time)
	{
		String result = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Calendar nowCalendar = Calendar.getInstance();
		// Only an earlier year gets the full format; the current year and any later year use the
		// reply format.
		if (calendar.get(Calendar.YEAR) < nowCalendar.get(Calendar.YEAR))
		{
			result = getFormatTime(context, time, R.string.play_time_format);
		}
		else
		{
			SimpleDateFormat format = new SimpleDateFormat(
					context.getString(R.string.reply_time_format));
			result = format.format(new Date(time));
		}
		return result;
	}

	/**
	 * Get the format time of utc time
	 * 
	 * @param context
	 * @param time
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getFormatTime(Context context, long time, int resId)
	{
		// A new formatter is built on each call from the pattern in the given string resource,
		// using the default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat(context.getString(resId));
		return format.format(new Date(time));
	}

	/**
	 * Get the format time(x year x month x day) of utc time
	 * 
	 * @param context
	 * @param time
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getYMDFormatTime(Context context, long time)
	{
		SimpleDateFormat format = new SimpleDateFormat(
				context.getString(R.string.birthday_time_format));
		return format.format(new Date(time));
	}

	/**
	 * Change the string to utc time
	 * 
	 * @param context
	 * @param time
	 * @param resId
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static long getStringToDate(Context context, String time, int resId)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(resId));
		// Starting from the current time means a string that fails to parse yields now instead of
		// an error, e.g. an empty string returns the current millis.
		Date date = new Date();
		try
		{
			date = sdf.parse(time);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return date.getTime();
	}

	/**
	 * Returns whole kilometres followed by the unit string from resources, or an empty string when
	 * either the given coordinates or the user's own position is zero.
	 */
	public static String getDistance(Context context, double latitude, double Longitude)
	{
		String distance = "";
		if (latitude != 0 && Longitude != 0)
		{
			// Both incoming coordinates are fixed-point values scaled by 10000, e.g. 399042
			// becomes 39.9042 degrees.
			LatLng p1 = new LatLng((double) latitude / 10000, (double) Longitude / 10000);
			BDLocation bdLocation = BaiduLocationUtil.getLastKnownLocation();
			double mLatitude, mLongitude;
			// The Baidu fix is used only when it carries a non-empty address string; otherwise the
			// position saved in LocalData is used.
			if (bdLocation != null && !TextUtils.isEmpty(bdLocation.getAddrStr()))
			{
				mLatitude = bdLocation.getLatitude();
				mLongitude = bdLocation.getLongitude();
			}
			else
			{
				UserLocation userLocation = LocalData.getUserLocation();
				mLatitude = userLocation.getLatitude();
				mLongitude = userLocation.getLongtitude();
			}
			if (mLatitude != 0 && mLongitude != 0)
			{
				LatLng p2 = new LatLng(mLatitude, mLongitude);
				// DistanceUtil returns metres, so dividing by 1000 gives kilometres.
				double dis = DistanceUtil.getDistance(p1, p2) / 1000;
				String unit = context.getResources().getString(R.string.distance_km);
				// Everything under 2 km shows as 1 and from 2 up to 3 km as 2; beyond that the
				// value is truncated, e.g. 7.8 km shows as 7.
				if (dis < 2)
				{
					distance = new StringBuilder().append(1).append(unit).toString();
				}
				else if (dis < 3)
				{
					distance = new StringBuilder().append(2).append(unit).toString();
				}
				else
				{
					distance = new StringBuilder().append((int) (dis)).append(unit).toString();
				}
			}
		}
		return distance;
	}

	/**
	 * Same inputs and position sources as getDistance, but returns kilometres rounded up, e.g. 0.2
	 * km gives 1 and 2.01 km gives 3, and -1 when either position is zero.
	 */
	public static int getDistanceKm(Context context, int latitude, int Longitude)
	{
		int distance = -1;
		if (latitude != 0 && Longitude != 0)
		{
			LatLng p1 = new LatLng((double) latitude / 10000, (double) Longitude / 10000);
			BDLocation bdLocation = BaiduLocationUtil.getLastKnownLocation();
			double mLatitude, mLongitude;
			if (bdLocation != null && !TextUtils.isEmpty(bdLocation.getAddrStr()))
			{
				mLatitude = bdLocation.getLatitude();
				mLongitude = bdLocation.getLongitude();
			}
			else
			{
				UserLocation userLocation = LocalData.getUserLocation();
				mLatitude = userLocation.getLatitude();
				mLongitude = userLocation.getLongtitude();
			}
			if (mLatitude != 0 && mLongitude != 0)
			{
				LatLng p2 = new LatLng(mLatitude, mLongitude);
				double dis = DistanceUtil.getDistance(p1, p2) / 1000;
				distance = (int) Math.ceil(dis);
			}
		}
		return distance;
	}

	/**
	 * Compress image. Returns null if the compressed data exceeds maxSize (KB)
	 * or the scale file can not be written.
	 * 
	 * @param image
	 * @param maxSize
	 * @param path
	 * @return
	 */
	public static File compressImage(Bitmap image, int maxSize, String path)
	{
		File resultFile = null;
		LogUtil.e(TAG, "Before compress Image size:" + image.getByteCount());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		// The size limit is checked on this first JPEG encoding at quality 80, with kilobytes
		// floored by integer division, so 2047 bytes counts as 1 KB; oversized images return null
		// before anything is written.
		if (baos.toByteArray().length / 1024 > maxSize)
		{
			return resultFile;
		}
		// The rotation is read from the file at path, and only 90 and 270 degrees trigger a rotate
		// and re-encode; the new bytes replace the earlier ones in the buffer and the size limit
		// is not checked again.
		int degree = ImageUtil.getPictureDegree(path);
		if (degree == 90 || degree == 270)
		{
			image = ImageUtil.rotateImage(degree, image);
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		}
		FileOutputStream fos = null;
		try
		{
			// getScaleFile derives the name from path, so compressing the same source twice
			// overwrites one output file; when it returns null, opening the stream throws and the
			// catch below turns the result into null.
			resultFile = FileUtil.getScaleFile(path);
			fos = new FileOutputStream(resultFile);
			fos.write(baos.toByteArray());
			fos.flush();
		}
		catch (Exception e)
		{
			resultFile = null;
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (Exception ex)
				{
				}
		}
		if (resultFile != null)
		{
			LogUtil.e("xuewei", "Compress Image size " + resultFile.length());
		}
		return resultFile;
	}

	/**
	 * Get scale image file
	 * 
	 * @param srcPath
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getScaleImage(String srcPath, int reqWidth, int reqHeight)
	{
		// reqWidth is lowered to reqHeight when larger, so the target for the short side is the
		// smaller of the two limits; reqHeight plays no other part.
		if (reqWidth > reqHeight)
		{
			reqWidth = reqHeight;
		}
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		int shortSide = newOpts.outWidth;
		int longSide = newOpts.outHeight;
		// 交换长短边，兼容截屏图片和拍摄图片横放时长短边颠倒的情况
		if (shortSide > longSide)
		{
			int tmp = shortSide;
			shortSide = longSide;
			longSide = tmp;
		}
		final int MAX_AXIS_SIZE = 4096;
		// The sample size stays a power of two. Worked case: a 3000x4000 file with reqWidth 720
		// keeps 1 after the first loop since 4000 is within 4096, then the second loop goes to 2
		// (3000 ≥ 1440) and 4 (1500 ≥ 1440) and stops at 750, so the decode is about 750x1000.
		int inSampleSize = 1;
		// Double inSampleSize until the sampled long side is no larger than MAX_AXIS_SIZE
		while ((longSide / inSampleSize) > MAX_AXIS_SIZE)
		{
			inSampleSize = inSampleSize << 1;
		}
		// Keep doubling while the sampled short side is at least twice the expected width
		while ((shortSide / inSampleSize) >= (reqWidth * 2))
		{
			inSampleSize = inSampleSize << 1;
		}
		newOpts.inSampleSize = inSampleSize;
		LogUtil.e("xuewei", "---inSampleSize = " + inSampleSize);
		// 按照inSampleSize，将图片长短边都压缩到合适范围。将色彩模式改为RGB565，牺牲部分画质，减少图片占用的内存
		newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts); // 此时返回的bitmap是经过压缩的
		LogUtil.d(TAG,
				"---采样后图片尺寸---" + bitmap.getWidth() + "*" + bitmap.getHeight() + " size:"
						+ bitmap.getByteCount());
		// 继续等比例压缩短边。这样做是为了牺牲部分画质，减少显示占用内存
		int shortLen = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// This scale brings the short side down to exactly reqWidth, e.g. 750 to 720 with scale
		// 0.96, giving about 720x960; bitmaps already at or below reqWidth are returned as
		// decoded.
		if (shortLen > reqWidth)
		{
			float scale = (float) reqWidth / shortLen;
			LogUtil.e("xuewei", "---scale = " + scale);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap scaleBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			LogUtil.e("xuewei", "---scaledSize = " + scaleBitmap.getWidth() + "*"
					+ scaleBitmap.getHeight());
			// createBitmap can return the source itself, so the decoded bitmap is recycled only
			// when a separate one was made.
			if (scaleBitmap != bitmap)
			{
				bitmap.recycle();
			}
			bitmap = scaleBitmap;
		}
		return bitmap;
	}

	/**
	 * Get the scale image in limit width and height
	 * 
	 * @param srcImg
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getScaleImage(Bitmap srcImg, int reqWidth, int reqHeight)
	{
		// Scales down by the smaller of the two ratios so both sides fit, e.g. 2000x1000 into
		// 800x800 gives ratios 0.4 and 0.8, so 0.4 and a 800x400 result. Images that already fit
		// are returned as the same object, and the source is not recycled, so the caller still
		// owns it.
		if (srcImg.getWidth() > reqWidth || srcImg.getHeight() > reqHeight)
		{
			float fx = (float) reqWidth / srcImg.getWidth();
			float fy = (float) reqHeight / srcImg.getHeight();
			float scale = Math.min(fx, fy);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			srcImg = Bitmap.createBitmap(srcImg, 0, 0, srcImg.getWidth(), srcImg.getHeight(),
					matrix, true);
		}
		return srcImg;
	}

	/**
	 * True when the profile cached in LocalData has a non-empty user logo.
	 */
	public static boolean checkUserHeadPic()
	{
		final UserProfile userProfile = LocalData.getUserProfile();
		return !TextUtils.isEmpty(userProfile.getUserLogo());
	}

	/**
	 * return true means session is still alive
	 */
	public static boolean isSessionAlive()
	{
		// Delegates to the profile cached in LocalData and logs the flag before returning it.
		final UserProfile user = LocalData.getUserProfile();
		LogUtil.d(TAG, "check user session. alive:" + user.isSessionAlive());
		return user.isSessionAlive();
	}
}
