/*
 * Uploads a local image to the picture server over a plain socket. The image is first scaled and
 * compressed to a size level chosen by its purpose, dropping to smaller levels while compression
 * fails. The wire exchange is a 4-byte big-endian length and a serialized CsMessage request, then
 * the raw file bytes, then a 4-byte response length and the response CsMessage. Each failure is
 * turned into a locally built UPLOAD_PIC_RESP carrying an app error code, so doInBackground never
 * returns null. Progress runs 2, 5, 10, 15, then up to 55 while sending, up to 95 on read
 * timeouts, then 96 and 100.
 */
package com.zaldario.app.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.zaldario.app.util.CommonUtil;
import com.zaldario.app.util.LogUtil;
import com.zaldario.app.util.PackageUtil;
import com.zaldario.protocol.CsProtocol.Command;
import com.zaldario.protocol.CsProtocol.CsMessage;
import com.zaldario.protocol.CsProtocol.ErrorCode;
import com.zaldario.protocol.CsProtocol.PicPurpose;
import com.zaldario.util.LimitedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

public class ImageUploadTask extends AsyncTask<Void, Integer, CsMessage> {

	private final static String TAG = "ImageUploadTask";

	private final long mUserId;
	private final String mSkey;
	private final String mImgPath;
	private final String mHost;
	private final int mPort;
	private final PicPurpose mPicPurpose;

	private IAsyncTaskBinder<Integer, CsMessage> mBinder;

	public ImageUploadTask(long userId, String skey, String imgPath,
			PicPurpose picPurpose, IAsyncTaskBinder<Integer, CsMessage> binder) {
		this.mUserId = userId;
		this.mSkey = skey;
		this.mImgPath = imgPath;
		this.mPicPurpose = picPurpose;
		// Host and port come from PackageUtil constants, not from the caller.
		mHost = PackageUtil.PIC_HOST;
		mPort = PackageUtil.PIC_PORT;
		this.mBinder = binder;
	}

	/**
	 * Size limits per level: maximum width and height passed to the scaler, and a byte budget
	 * passed to the compressor in KB.
	 */
	private enum ImageLevel {

		LEVEL_11(11, 1242, 4096, 1024 * 1024),
		LEVEL_10(10, 1080, 4096, 1024 * 1024),
		LEVEL_9(9, 750, 4096, 1024 * 1024),
		LEVEL_8(8, 720, 4096, 1024 * 1024),
		LEVEL_7(7, 640, 4096, 1024 * 1024),
		LEVEL_5(5, 1080, 1920, 1024 * 1024),
		LEVEL_4(4, 720, 1280, 1024 * 1024),
		/**
		 * The numeric level here is 3 and for LEVEL_1 it is 2; valueOf matches on this number, not
		 * on the constant name.
		 */
		LEVEL_2(3, 400, 400, 1024 * 128),
		LEVEL_1(2, 200, 200, 1024 * 128);

		private int level;
		private int maxWidth;
		private int maxHeight;
		private int maxByteSize;

		/**
		 * Blog pictures start at level 10, topic at 5, head at 3, and every other purpose at 8.
		 */
		public static ImageLevel getLevel(PicPurpose purpose) {
			if (purpose == PicPurpose.PIC_FOR_BLOG)
				return ImageUploadTask.ImageLevel.LEVEL_10;
			else if (purpose == PicPurpose.PIC_FOR_TOPIC)
				return ImageUploadTask.ImageLevel.LEVEL_5;
			else if (purpose == PicPurpose.PIC_FOR_HEAD)
				return ImageUploadTask.ImageLevel.LEVEL_2;
			else
				return ImageUploadTask.ImageLevel.LEVEL_8;
		}

		/**
		 * Returns null when no constant has the number; there is no level 6 or 1, so stepping down
		 * from 7 or from 2 ends the search.
		 */
		public static ImageLevel valueOf(int level) {
			ImageLevel imgLvl = null;
			for (ImageLevel lvl : values()) {
				if (lvl.level == level) {
					imgLvl = lvl;
					break;
				}
			}
			return imgLvl;
		}

		public int getLevel() {
			return level;
		}

		public int getWidth() {
			return maxWidth;
		}

		public int getHeight() {
			return maxHeight;
		}

		public int getByteSize() {
			return maxByteSize;
		}

		private ImageLevel(int level, int maxWidth, int maxHeight, int size) {
			this.level = level;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.maxByteSize = size;
		}
	}

	/**
	 * Tries the purpose's starting level and, while compressImage returns null, retries one level
	 * number lower; e.g. a blog picture tries levels 10, 9, 8 and 7, then valueOf(6) is null and
	 * the loop stops. Returns null when every level failed, which the caller reports as a
	 * too-large image.
	 */
	private static FileInputStream getFitFileStream(String fileName,
			PicPurpose purpose) throws FileNotFoundException {
		ImageLevel level = ImageLevel.getLevel(purpose);
		File file = null;
		// 压缩失败时逐级降低图片尺寸重试
		while (true) {
			Bitmap bmp = CommonUtil.getScaleImage(fileName, level.getWidth(),
					level.getHeight());
			// getByteSize is in bytes, so this passes 1024 for the 1 MB levels and 128 for the 128
			// KB ones.
			file = CommonUtil.compressImage(bmp, level.getByteSize() / 1024,
					fileName);
			if (file == null) {
				LogUtil.d("Scale Image to " + bmp.getWidth() + "*"
						+ bmp.getHeight());
				level = ImageLevel.valueOf(level.getLevel() - 1);
				if (level != null)
					bmp.recycle();
				else
					break;
			} else {
				LogUtil.d("Scale Image to " + bmp.getWidth() + "*"
						+ bmp.getHeight() + " size:" + file.length());
				break;
			}
		}
		return file == null ? null : new FileInputStream(file);
	}

	/**
	 * Thrown only for the case where no level produced a compressed file, so it can be mapped to
	 * its own error code.
	 */
	public class TooLargeImageException extends IOException {
		private static final long serialVersionUID = 1L;
	}

	@Override
	protected CsMessage doInBackground(Void... params) {
		InputStream in = null;
		Socket socket = null;
		try {
			LogUtil.e(
					TAG,
					"Uploading Image " + mImgPath
							+ "\nsource picture size ："
							+ new File(mImgPath).length() + "Byte");

			in = getFitFileStream(mImgPath, mPicPurpose);
			// A null stream means no level could compress the image.
			if (in == null) {
				throw new TooLargeImageException();
			} else {
				LogUtil.e(TAG, "image size:" + in.available());
			}
			publishProgress(2);

			CsMessage.Builder reqBuilder = CsMessage.newBuilder();
			reqBuilder.setCmd(Command.UPLOAD_PIC_REQ);
			reqBuilder.setUserId(mUserId);
			reqBuilder.setSessionKey(mSkey);
			// For a FileInputStream that has not been read yet, available gives the whole file
			// length, which is announced to the server here and used again below as the total to
			// send.
			reqBuilder.getUploadPicReqBuilder().setPicPurpose(mPicPurpose)
					.setPicSize(in.available());
			CsMessage req = reqBuilder.build();

			publishProgress(5);

			String ip = mHost;
			// A host name is resolved to an address first; the connect then times out after 3000
			// ms.
			if (!PackageUtil.isIp(mHost)) {
				ip = PackageUtil.getIpByHost(mHost);
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, mPort), 3000);
			LogUtil.e(TAG, "Connect to server succeed.");

			publishProgress(10);

			// 先发送4字节的请求长度
			int reqLen = req.getSerializedSize();
			// The same 4096-byte array holds the length prefix, each file chunk and later the
			// response length; putInt and getInt at index 0 use big-endian order.
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			buffer.putInt(0, reqLen);

			OutputStream serverOut = socket.getOutputStream();
			serverOut.write(buffer.array(), 0, 4);
			serverOut.flush();

			req.writeTo(serverOut);
			serverOut.flush();
			LogUtil.e(TAG, "Sent request to server.\n" + req);
			publishProgress(15);

			int totalSize = in.available();
			int sentSize = 0;
			int leftSize = totalSize;
			// Sends in chunks of at most 4096 bytes; a read that returns nothing before the
			// announced size is reached fails the upload instead of sending a short body.
			while (leftSize > 0) {
				buffer.clear();
				int toReadSize = Math.min(leftSize, buffer.capacity());
				int readSize = in.read(buffer.array(), 0, toReadSize);
				if (readSize <= 0) {
					in.close();
					throw new IOException("Read file failed. leftSize:"
							+ leftSize);
				}
				serverOut.write(buffer.array(), 0, readSize);

				leftSize -= readSize;
				sentSize += readSize;
				// Maps the sent share onto 15 to 55; e.g. 5000 of 10000 bytes gives 15 + 50 * 4 /
				// 10 = 35, and a finished upload gives 55.
				int progress = (15 + (sentSize * 100 / totalSize) * 4 / 10);
				publishProgress(progress);
			}

			int progress = 55;
			// Each read now waits up to 30000 ms, so a slow reply raises SocketTimeoutException
			// instead of blocking.
			socket.setSoTimeout(30000);
			InputStream svrIn = socket.getInputStream();
			int readSize = 0;
			int toReadSize = 4;
			int respLen;
			// 读取4字节的响应长度, 超时时推进进度直到95
			while (true) {
				// Reads accumulate until all 4 length bytes are in, since one read may return
				// fewer. Each timeout adds 5 to progress, so eight timeouts take it from 55 to 95
				// and the next one is rethrown.
				try {
					int realReadSize = svrIn.read(buffer.array(), readSize,
							toReadSize - readSize);
					if (realReadSize <= 0) {
						throw new IOException("Read socket failed return "
								+ realReadSize);
					}
					readSize += realReadSize;
					if (readSize == toReadSize) {
						publishProgress(96);
						break;
					}
				} catch (SocketTimeoutException e) {
					if (progress < 95) {
						progress += 5;
						publishProgress(progress);
					} else {
						in.close();
						throw e;
					}
				}
			}

			respLen = buffer.getInt(0);
			LogUtil.e(TAG, "respLen:" + respLen + " available:"
					+ svrIn.available());
			// parseFrom reads until its input ends, so the socket stream is wrapped together with
			// the received response length before parsing.
			InputStream limitedInput = new LimitedInputStream(svrIn, respLen);
			CsMessage respMsg = CsMessage.parseFrom(limitedInput);
			LogUtil.e(TAG, "Received from server\n" + respMsg.toString());
			// Closing here and again in finally is harmless, as a second close of a socket or file
			// stream has no effect.
			socket.close();
			in.close();
			publishProgress(100);
			return respMsg;
		} catch (TooLargeImageException e) {
			LogUtil.e(TAG, "Too large image " + mImgPath);
			CsMessage.Builder respBuild = CsMessage.newBuilder();
			respBuild.setCmd(Command.UPLOAD_PIC_RESP);
			respBuild.setUserId(mUserId);
			respBuild.setSessionKey(mSkey);
			respBuild.getCommonRespBuilder().setResult(
					ErrorCode.ERR_APP_TOO_LARGE_IMAGE);
			return respBuild.build();
		} catch (FileNotFoundException e) {
			LogUtil.e(TAG, "Can not find file " + mImgPath);
			CsMessage.Builder respBuild = CsMessage.newBuilder();
			respBuild.setCmd(Command.UPLOAD_PIC_RESP);
			respBuild.setUserId(mUserId);
			respBuild.setSessionKey(mSkey);
			respBuild.getCommonRespBuilder().setResult(
					ErrorCode.ERR_APP_FILE_NOT_FOUND);
			return respBuild.build();
		} catch (SocketTimeoutException e) {
			LogUtil.e(TAG, "Connect to " + mHost + ":" + mPort + " timeout.");
			CsMessage.Builder respBuild = CsMessage.newBuilder();
			respBuild.setCmd(Command.UPLOAD_PIC_RESP);
			respBuild.setUserId(mUserId);
			respBuild.setSessionKey(mSkey);
			respBuild.getCommonRespBuilder().setResult(
					ErrorCode.ERR_APP_NET_READ_TIMEOUT);
			return respBuild.build();
		} catch (Exception e) {
			LogUtil.e(
					TAG,
					"Caught exception when uploading image file " + mImgPath
							+ " " + e.getMessage(), e.getCause());
			CsMessage.Builder respBuild = CsMessage.newBuilder();
			respBuild.setCmd(Command.UPLOAD_PIC_RESP);
			respBuild.setUserId(mUserId);
			respBuild.setSessionKey(mSkey);
			respBuild.getCommonRespBuilder().setResult(ErrorCode.ERR_APP_UNKNOWN);
			return respBuild.build();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		LogUtil.d(TAG, "progress:" + values[0]);
		if (mBinder != null) {
			mBinder.onProgressUpdate(values);
		}
	}

	/**
	 * resp is non-null on every path; the picture id is logged only when the result is SUCCEED.
	 */
	@Override
	protected void onPostExecute(CsMessage resp) {
		if (ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
			LogUtil.d(TAG, "result:" + resp.getCommonResp().getResult());
		} else {
			LogUtil.d(TAG, "result:" + resp.getCommonResp().getResult()
					+ " picId:" + resp.getUploadPicResp().getPicId());
		}
		if (mBinder != null) {
			mBinder.onPostExecute(resp);
		}
	}

	/**
	 * A cancelled task reports here instead of onPostExecute, so the binder gets onCancelled
	 * rather than a response.
	 */
	@Override
	protected void onCancelled() {
		LogUtil.d(TAG, "cancel task");
		if (mBinder != null) {
			mBinder.onCancelled();
		}
	}
}
