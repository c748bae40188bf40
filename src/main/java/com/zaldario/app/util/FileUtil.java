/*
 * Finds or creates the directories the app stores files in and names files inside them. The
 * private files and cache getters prefer external storage and fall back to internal, the permanent
 * one tries the data directory first, and the camera, scale and data directories are fixed folders
 * under /ZaldaRio on external storage created on demand. Each directory getter throws
 * FileNotFoundException when no usable directory results. getScaleFile maps a source path to a
 * stable name in the scale directory, and getEmojiFile reads an asset text file line by line.
 */
package com.zaldario.app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.zaldario.app.custom.ZaldarioApplication;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class FileUtil
{
	private static final String TAG = FileUtil.class.getCanonicalName();

	public static boolean isSDCardSetup()
	{
		// True only for the fully mounted state; read-only or removed storage returns false.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	/**
	 * Return the private files directory: the external files directory if it
	 * exists, otherwise the internal files directory.
	 * 
	 * @param type
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getPrivateFilesDir(String type) throws FileNotFoundException
	{
		// The context comes from the application object, so callers need not pass one.
		Context context = ZaldarioApplication.getGlobalContext();
		File file = context.getExternalFilesDir(type);
		if (file == null || !file.exists() || !file.isDirectory())
		{
			// The internal fallback is not created here; it must already exist or
			// FileNotFoundException is thrown.
			file = new File(context.getFilesDir(), type);
			if (!file.exists() || !file.isDirectory())
			{
				throw new FileNotFoundException("Can not find private files directory.");
			}
		}
		LogUtil.v(TAG, "private files dir:" + file.getAbsolutePath());
		return file;
	}

	/**
	 * Return the private cache directory: the external cache directory if it
	 * exists, otherwise the internal cache directory.
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getPrivateCacheDir() throws FileNotFoundException
	{
		Context context = ZaldarioApplication.getGlobalContext();
		File file = context.getExternalCacheDir();
		if (file == null || !file.exists() || !file.isDirectory())
		{
			file = context.getCacheDir();
			if (file == null || !file.exists() || !file.isDirectory())
			{
				throw new FileNotFoundException("Can not find private cache directory.");
			}
		}
		LogUtil.v(TAG, "private cache dir:" + file.getAbsolutePath());
		return file;
	}

	/**
	 * Return permanent private directory: DATA/PACKAGE_NAME/permanent, or
	 * SDCARD/PACKAGE_NAME/permanent if the former can not be created.
	 * 
	 * @param type
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getPrivatePermanentDir(String type) throws FileNotFoundException
	{
		Context context = ZaldarioApplication.getGlobalContext();
		// The permanent path is the package name followed by permanent, placed under the data
		// directory first.
		String PRIVATE_PERMANENT_PATH = String.valueOf(context.getPackageName()) + "/" + "permanent";
		File file = new File(Environment.getDataDirectory(), PRIVATE_PERMANENT_PATH);
		// The mkdirs result is ignored; exists and isDirectory decide afterwards, so a directory
		// that already existed passes too.
		file.mkdirs();
		if (!file.exists() || !file.isDirectory())
		{
			// The fallback uses the same relative path under the external storage root.
			file = new File(Environment.getExternalStorageDirectory(), PRIVATE_PERMANENT_PATH);
			file.mkdirs();
			if (!file.exists() || !file.isDirectory())
			{
				throw new FileNotFoundException("Can not find private permenant directory.");
			}
		}
		LogUtil.v(TAG, "private permanent dir:" + file.getAbsolutePath());
		return file;
	}

	/**
	 * Return the public directory
	 * 
	 * @param type
	 *            params in environment class. can NOT be null.
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getPublicDir(String type) throws FileNotFoundException
	{
		// A public directory is returned only when storage is mounted and the directory exists or
		// can be created.
		if (isSDCardSetup())
		{
			File path;
			path = Environment.getExternalStoragePublicDirectory(type);
			path.mkdirs();
			if (path.exists() && path.isDirectory())
			{
				return path;
			}
		}
		throw new FileNotFoundException("Can not find public directory.");
	}

	/**
	 * @param path
	 * @return available bytes
	 */
	public static long getFreeSpace(String path)
	{
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes available to the app, multiplied as longs, e.g. 1000 free blocks of 4096 bytes
		// give 4,096,000.
		return availableBlocks * blockSize;
	}

	public static File getCameraDir() throws FileNotFoundException
	{
		String privatePath = new StringBuilder().append(File.separator).append("ZaldaRio")
				.append(File.separator).append("camera").toString();
		// Camera files live in /ZaldaRio/camera under the external storage root, created on first
		// use.
		File file = new File(Environment.getExternalStorageDirectory(), privatePath);
		if (!file.exists())
			file.mkdirs();
		if (!file.exists() || !file.isDirectory())
		{
			throw new FileNotFoundException("Can not find private permenant directory.");
		}
		LogUtil.v(TAG, "camera dir:" + file.getAbsolutePath());
		return file;
	}
	
	public static File getScaleDir() throws FileNotFoundException
	{
		String privatePath = new StringBuilder().append(File.separator).append("ZaldaRio")
				.append(File.separator).append("images").append(File.separator).append("scale").toString();
		// Holds the files CommonUtil.compressImage writes through getScaleFile.
		File file = new File(Environment.getExternalStorageDirectory(), privatePath);
		if (!file.exists())
			file.mkdirs();
		if (!file.exists() || !file.isDirectory())
		{
			throw new FileNotFoundException("Can not find private permenant directory.");
		}
		LogUtil.v(TAG, "camera dir:" + file.getAbsolutePath());
		return file;
	}

	/**
	 * Return the compress file by path
	 * @param path
	 * @return
	 */
	public static File getScaleFile(String path)
	{
		String filename = null;
		File file = null;
		File dir = null;
		try
		{
			// The directory is resolved first, so the fallback naming below still has it; if it
			// cannot be found the method returns null.
			dir = getScaleDir();
			MessageDigest digest = MessageDigest.getInstance("MD5");
	        // Lowercasing with the app locale before hashing means paths that differ only in case
	        // share one file.
	        digest.update(path.toLowerCase(LocalData.getLocale()).getBytes());
	        // BigInteger reads the digest as signed, so the hex name can start with a minus sign
	        // and loses leading zeros; it is still the same for a given path.
	        filename = new BigInteger(digest.digest()).toString(16);
	        file = new File(dir, filename);
		}
		catch (FileNotFoundException e)
		{
			return file;
		}
		catch (NoSuchAlgorithmException e)
		{
			// Without MD5 the name is the lowercased path with slashes, backslashes, colons and
			// dots replaced by underscores.
			filename = path.toLowerCase(LocalData.getLocale()).replace('/', '_')
	                .replace(':', '_')
	                .replace('\\', '_')
	                .replace('.', '_');
	        file = new File(dir, filename);
		}
		
		return file;
	}
	
	/**
	 * Get emoji by reading the text file
	 * @param context
	 * @param fileName
	 * @return
	 */
	public static List<String> getEmojiFile(Context context, String fileName)
	{
        // Returns one entry per line, decoded as UTF-8, or null if the asset cannot be opened or
        // read, discarding any lines already read.
        List<String> list = null;
        InputStream in = null;
        BufferedReader br = null;
        try {
        	list = new ArrayList<String>();
            in = context.getResources().getAssets().open(fileName);
            br = new BufferedReader(new InputStreamReader(in,
                    "UTF-8"));
            String str = null;
            while ((str = br.readLine()) != null) {
                list.add(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
            list = null;
        } finally {
            try {
                // Closing the reader also closes the stream beneath it; the stream is closed
                // directly only when the reader was never built.
                if (br != null)
                    br.close();
                else if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
	
	public static File getDataCacheDir(Context context) throws FileNotFoundException
	{
		UserProfile userProfile = LocalData.getUserProfile();
		// The folder is keyed by the id of the profile cached in LocalData, so each user gets a
		// separate directory.
		String loginId = String.valueOf(userProfile.getUserId());
		// One directory per user id, under /ZaldaRio/data on external storage.
		String privatePath = new StringBuilder().append(File.separator).append("ZaldaRio")
				.append(File.separator).append("data").append(File.separator).append(loginId).toString();
		File file = new File(Environment.getExternalStorageDirectory(), privatePath);
		if (!file.exists())
			file.mkdirs();
		if (!file.exists() || !file.isDirectory())
		{
			throw new FileNotFoundException("Can not find private permenant directory.");
		}
		LogUtil.v(TAG, "camera dir:" + file.getAbsolutePath());
		return file;
	}
}
