/*
 * Keeps bitmaps on disk in the private cache directory, one file per URL, named by a hash of the
 * lowercased URL. put writes the URL bytes as a header and then a JPEG body. get reads that header
 * back, compares it with the requested URL ignoring case, decodes the rest and refreshes the
 * file's modification time. trim uses those times to delete the least recently used files once the
 * total grows past a limit. All members are static and share no state beyond the files themselves.
 */
package com.zaldario.app.local;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zaldario.app.util.FileUtil;
import com.zaldario.app.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class ImageFileCache {

    private static final String TAG = ImageFileCache.class.getCanonicalName();
    private static final String CACHE_IMAGE_PREFIX = "cache-img-";

    /**
     * Reads a cached image; the file is expected to start with the url it was stored for.
     */
    public static Bitmap get(String url, Bitmap.Config preferredConfig) {
        // Returns null when the directory is unavailable, the file is missing, the header does not
        // match, decoding fails or an IOException occurs; of these cases only a decode failure
        // deletes the file.
        File file = getCacheFile(url);
        if (file == null) {
            return null;
        }
        if (!file.exists() || !file.isFile()) {
            LogUtil.v(TAG, "file " + file.getAbsolutePath() + " not exists. url:" + url);
            return null;
        }
        FileInputStream in = null;
        Bitmap bitmap =null;
        try {
            in = new FileInputStream(file);

            // Reads as many bytes as the URL has characters, and a short read counts as a
            // mismatch.
            byte[] tmp = new byte[url.length()];
            int readed = in.read(tmp);

            String matchUrl = new String(tmp);
            if (readed == tmp.length && url.toLowerCase(LocalData.getLocale()).equals(
                    matchUrl.toLowerCase(LocalData.getLocale()))) {
                BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
                decodeOpt.inInputShareable = true;
                decodeOpt.inPurgeable = true;
                decodeOpt.inPreferredConfig = preferredConfig;

                // The stream now sits just past the header, so the decoder sees only the JPEG
                // data.
                bitmap =BitmapFactory.decodeStream(in, null, decodeOpt);
                if(bitmap==null){
                    file.delete();
                }else {
                    // Refreshing the time on a hit moves the file out of the first group that trim
                    // deletes.
                    file.setLastModified(System.currentTimeMillis());
                }

            } else {
                LogUtil.i(TAG, "read url:" + matchUrl + " excepted url:" + url);
            }
        }catch (IOException e) {
            LogUtil.e(TAG, "Caught exception when reading image cache file.", e);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Caught exception when close image file filestream.", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Sorts files by ascending modification time, so the oldest come first.
     */
    private static class FileLastModifSort implements Comparator<File> {
        @Override
        public int compare(File arg0, File arg1) {
            return arg0.lastModified() > arg1.lastModified() ? 1 : (arg0.lastModified() == arg1
                    .lastModified() ? 0 : -1);
        }
    }

    // trim starts once the cache reaches limite1 and deletes down towards limite2
    private final static long limite1 = 1024 * 1024 * 100;
    /**
     * Worked out, limite1 is 104,857,600 bytes and this limit is 62,914,560 bytes.
     */
    private final static long limite2 = 1024 * 1024 * 60;

    public static void put(String url, Bitmap bitmap) {
        if (bitmap != null) {
            FileOutputStream out = null;
            try {
                File file = getCacheFile(url);
                // createNewFile does nothing if the file already exists, and FileOutputStream then
                // truncates it, so a repeated put overwrites the old entry.
                file.createNewFile();

                out = new FileOutputStream(file);
                // The URL header lets get reject a file that another URL reached through the same
                // name.
                out.write(url.getBytes());
                // Quality-80 JPEG, so the stored copy is lossy and keeps no alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } catch (IOException e) {
                LogUtil.e(TAG, "Caught exception when writing image cache file.", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "Caught exception when close image file filestream.", e);
                    }
                }
            }
        }
    }
    public static File getCacheFile(String url) {
        File cacheFile = null;
        try {
            // A FileNotFoundException from the directory lookup is swallowed, and the method then
            // returns null.
            File dir = FileUtil.getPrivateCacheDir();
            String name = convertUrlToFileName(url);
            cacheFile = new File(dir, name);
        } catch (FileNotFoundException ex) {
        }
        return cacheFile;
    }

    public static void trim(File cacheDir) {
        File[] cacheFiles = cacheDir.listFiles();
        if (cacheFiles != null) {
            long cacheSize = 0;
            for (int i = 0; i < cacheFiles.length; i++) {
                if (cacheFiles[i].getName().startsWith(CACHE_IMAGE_PREFIX)) {
                    cacheSize += cacheFiles[i].length();
                }
            }
            // Example: 110 MiB of prefixed files leaves a target of 110 − 60 = 50 MiB to free.
            if (cacheSize >= limite1) {
                // Deletion is limited to the oldest 40% of all listed files plus one; for example
                // 50 files give (int)(20.0+1) = 21. Files without the prefix still take up places
                // in that range.
                int arrayLength = (int) (cacheFiles.length * 0.4 + 1);
                long size = cacheSize - limite2;
                Arrays.sort(cacheFiles, new FileLastModifSort());
                for (int i = 0; i < arrayLength; i++) {
                    if (cacheFiles[i].getName().startsWith(CACHE_IMAGE_PREFIX)) {
                        size -= cacheFiles[i].length();
                        cacheFiles[i].delete();
                        // Stops as soon as the freed bytes reach the target. Otherwise the loop
                        // ends at the limit even if the total is still above limite2.
                        if (size <= 0) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public static String convertUrlToFileName(String url) {
        StringBuilder fileName = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            Locale local = LocalData.getLocale();
            // Lowercasing first sends URLs that differ only in case to the same file.
            String preDefineUrl = url.toLowerCase(local);
            md.update(preDefineUrl.getBytes());
            fileName.append(CACHE_IMAGE_PREFIX);
            // trim relies on this prefix to recognise cache files.
            fileName.append(new BigInteger(md.digest()).toString(16));
        } catch (NoSuchAlgorithmException e) {
            // Fallback when MD5 is unavailable: the prefix plus the lowercased URL with '/', ':',
            // '\' and '.' replaced, so "a.b/c" becomes "a_b_c".
            fileName.append(CACHE_IMAGE_PREFIX);
            fileName.append(url.toLowerCase(LocalData.getLocale()).replace('/', '_').replace(':', '_')
                    .replace('\\', '_').replace('.', '_'));
        }

        return fileName.toString();
    }
}
