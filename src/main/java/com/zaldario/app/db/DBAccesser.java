/*
 * Acts as the single gateway to the app's local SQLite store. It covers the signed-in user's
 * profile row, activity notices, chat conversations and their messages, cached chat contacts, the
 * last stored blog per topic, and blog drafts with their images. Every public method brackets its
 * work between openDatabase and closeDatabase, which share one reference-counted connection, so
 * overlapping callers reuse it and only the last to finish closes it. Failures are caught inside
 * each method and come back as null, a default value or nothing, never as an exception. Blog
 * drafts are tied to their image rows by the pair of account and createTime.
 */
package com.zaldario.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zaldario.app.bean.BlogBean;
import com.zaldario.app.bean.LocalAffair;
import com.zaldario.app.bean.LocalConversation;
import com.zaldario.app.bean.LocalMessage;
import com.zaldario.app.bean.UserInfo;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DBAccesser {
	/**
	 * Lazily created process-wide instance, built only through getInstance.
	 */
	private static DBAccesser dbAccesser;
	/**
	 * Helper that creates or opens the database file; openDatabase asks it for the writable
	 * handle.
	 */
	public DBOpenHelper openHelper;
	/**
	 * The one handle given to every caller while mOpenCounter is above zero; after a close it
	 * keeps the closed handle until the next first open replaces it.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Number of callers currently between openDatabase and closeDatabase; it decides when the
	 * handle is really opened and closed.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	/**
	 * Private so that instances come only from getInstance.
	 */
	private DBAccesser(Context context) {
		openHelper = new DBOpenHelper(context);
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot build two helpers. Only the
	 * first caller's Context is used; a Context passed later is ignored because the instance
	 * already exists.
	 */
	public static synchronized DBAccesser getInstance(Context context) {
		if (dbAccesser == null) {
			dbAccesser = new DBAccesser(context);
		}
		return dbAccesser;
	}

	/**
	 * The caller that moves the counter from 0 to 1 fetches the writable database, and later
	 * callers get the same handle. The counter rises before getWritableDatabase runs, so even if
	 * that call throws, the closeDatabase in each caller's finally block brings the count back
	 * down. Example: two overlapping calls take the counter to 2; the first to finish drops it to
	 * 1 and leaves the handle open.
	 */
	private synchronized SQLiteDatabase openDatabase() {
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = openHelper.getWritableDatabase();
		}
		LogUtil.v("---Database open counter: " + mOpenCounter.get());
		return mDatabase;
	}

	/**
	 * Closes the handle only when the count returns to zero, so one caller finishing never closes
	 * the database under another that is still using it. It shares the instance lock with
	 * openDatabase, so an open and a close cannot interleave between the counter change and the
	 * real open or close.
	 */
	private synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			if (mDatabase != null) {
				mDatabase.close();
			}
		}
		LogUtil.v("---Database open counter: " + mOpenCounter.get());
	}

	/**
	 * 更新个人资料
	 */
	public void updateUsreInfo(String key, String value) {
		// Writes one text column of the signed-in user's row, found by the id from LocalData's
		// profile, and sets send to "0"; cacheUserInfo inserts the row with send "1". The key is a
		// column name given by the caller, and a name that tab_user_info lacks makes the update
		// throw, which is only printed. If no row matches, nothing changes.
		SQLiteDatabase db = null;
		UserProfile userinfo = LocalData.getUserProfile();
		try {
			db = openDatabase();
			ContentValues values = new ContentValues();
			values.put(key, value);
			values.put("send", "0");

			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userinfo.getUserId()) };
			db.update("tab_user_info", values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Stores a new head picture value and sets uploadState to "0"; a freshly cached profile row
	 * starts with head_pic empty and uploadState "1".
	 */
	public void updateUserHeadPic(String headPic) {
		SQLiteDatabase db = null;
		UserProfile userinfo = LocalData.getUserProfile();
		try {
			db = openDatabase();
			ContentValues values = new ContentValues();
			values.put("head_pic", headPic);
			values.put("uploadState", "0");

			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userinfo.getUserId()) };
			db.update("tab_user_info", values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Same row lookup as updateUsreInfo, but stores an integer and leaves the send column alone.
	 */
	public void updateInteger(String key, int value) {
		SQLiteDatabase db = null;
		UserProfile userinfo = LocalData.getUserProfile();
		try {
			db = openDatabase();
			ContentValues values = new ContentValues();
			values.put(key, value);

			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userinfo.getUserId()) };
			db.update("tab_user_info", values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Like updateUsreInfo for a text column, but without touching send.
	 */
	public void updateState(String key, String value) {
		SQLiteDatabase db = null;
		UserProfile userinfo = LocalData.getUserProfile();
		try {
			db = openDatabase();
			ContentValues values = new ContentValues();
			values.put(key, value);

			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userinfo.getUserId()) };
			db.update("tab_user_info", values, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Reads one profile row into a UserInfo. It returns null when no row has this userId or when
	 * any read throws. The early return on an empty result still runs the finally block, so the
	 * cursor and the shared connection are released on every path.
	 */
	public UserInfo getUserInfo(String userid) {
		SQLiteDatabase db = null;
		Cursor c = null;
		UserInfo userInfo = null;
		try {
			db = openDatabase();
			String where = "userId = ?";
			String[] whereArgs = { userid };
			c = db.query("tab_user_info", null, where, whereArgs, null, null,
					null);
			if (c.moveToFirst()) {
				userInfo = new UserInfo();
				// The id comes from the argument, not from the row.
				userInfo.setUserId(userid);
				userInfo.setUserFlag(c.getLong(c.getColumnIndex("userFlag")));
				userInfo.setNick(c.getString(c.getColumnIndex("nick")));
				userInfo.setMobileNumber(c.getString(c
						.getColumnIndex("mobileNum")));
				userInfo.setSign(c.getString(c.getColumnIndex("sign")));
				userInfo.setHeadPic(c.getString(c.getColumnIndex("head_pic")));
				userInfo.setUploadState(c.getInt(c
						.getColumnIndex("uploadState")));
				userInfo.setGender(c.getInt(c.getColumnIndex("gender")));
				userInfo.setBirthday(c.getLong(c.getColumnIndex("birthday")));
				userInfo.setVocation(c.getString(c.getColumnIndex("vocation")));
				userInfo.setUniversity(c.getString(c
						.getColumnIndex("university")));
				userInfo.setTag(c.getString(c.getColumnIndex("tags")));
				userInfo.setInterests(c.getString(c.getColumnIndex("interest")));
				userInfo.setBlogNum(c.getInt(c.getColumnIndex("blog_num")));
				userInfo.setFollowNum(c.getInt(c.getColumnIndex("follow_num")));
				userInfo.setFansNum(c.getInt(c.getColumnIndex("fans_num")));
				userInfo.setPlayNum(c.getInt(c.getColumnIndex("play_num")));
				userInfo.setSendState(c.getInt(c.getColumnIndex("send")));
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			userInfo = null;
		} finally {
			if (c != null) {
				c.close();
			}
			closeDatabase();
		}
		return userInfo;
	}

	/**
	 * Removes every cached profile row, not only the signed-in user's.
	 */
	public void deleteUserInfo() {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			db.delete("tab_user_info", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * With insert true, writes a full new profile row from the server response. With false, it
	 * refreshes only userFlag and the four counters on the row with that userId, so locally edited
	 * fields such as nick and sign stay as stored.
	 */
	public void cacheUserInfo(CsProtocol.GetProfileResp resp, boolean insert) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			ContentValues values = new ContentValues();
			if (insert) {
				// tags arrives as up to two parts joined by "|". The first part goes to vocation
				// and the second to tags. Example: "teacher|music" gives vocation "teacher" and
				// tags "music"; "teacher" fills vocation only; three or more parts leave both
				// empty.
				String tag1 = "";
				String tag2 = "";

				String tags = resp.getTags();
				if (!TextUtils.isEmpty(tags)) {
					// The pipe is escaped because split takes a regular expression, where a bare
					// "|" would split between every character.
					String[] tmpTags = tags.split("\\|");
					if (tmpTags.length == 1) {
						tag1 = tmpTags[0];
					} else if (tmpTags.length == 2) {
						tag1 = tmpTags[0];
						tag2 = tmpTags[1];
					}
				}

				values.put("userId", String.valueOf(resp.getUserId()));
				values.put("userFlag", String.valueOf(resp.getUserFlag()));
				values.put("nick", resp.getNickname());
				values.put("mobileNum", String.valueOf(resp.getMobileNumber()));
				values.put("sign", resp.getIdentityDesc());
				// The row starts with no local head picture and uploadState "1"; updateUserHeadPic
				// later sets both.
				values.put("head_pic", "");
				values.put("uploadState", "1");
				values.put("gender", String.valueOf(resp.getGender().getNumber()));
				values.put("birthday", String.valueOf(resp.getBirthday()));
				values.put("vocation", tag1);
				values.put("university", resp.getOrgName());
				values.put("tags", tag2);
				values.put("interest", resp.getInterest());
				values.put("blog_num", resp.getTotalBlogCount());
				values.put("follow_num", resp.getTotalFollowCount());
				values.put("fans_num", resp.getTotalFanCount());
				values.put("play_num", resp.getTotalOwnTopicCount());
				values.put("send", "1");

				db.insert("tab_user_info", null, values);
			} else {
				values.put("userFlag", String.valueOf(resp.getUserFlag()));
				values.put("blog_num", resp.getTotalBlogCount());
				values.put("follow_num", resp.getTotalFollowCount());
				values.put("fans_num", resp.getTotalFanCount());
				values.put("play_num", resp.getTotalOwnTopicCount());
				String where = "userId = ?";
				String[] whereArgs = { String.valueOf(resp.getUserId()) };
				db.update("tab_user_info", values, where, whereArgs);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Inserts each affair into tab_new_affair inside one transaction and skips entries whose
	 * affairId is 0. If anything throws, setTransactionSuccessful is never reached and
	 * endTransaction rolls the whole batch back. db.insert reports a rejected row by returning -1
	 * rather than throwing, so one such row does not undo the others.
	 */
	public void cacheAffairInfo(List<CsProtocol.Affair> AfairList) {
		SQLiteDatabase db = null;
		LogUtil.e("xuewei", "---AfairList.size = " + AfairList.size());
		try {
			db = openDatabase();
			db.beginTransaction();
			if (AfairList != null && AfairList.size() > 0) {
				for (CsProtocol.Affair affair : AfairList) {
					if (affair.getAffairId() != 0) {
						LogUtil.e("xuewei",
								"---affair.getAffairId() = "
										+ affair.getAffairId());
						ContentValues values = new ContentValues();
						values.put("affairId", affair.getAffairId());
						values.put("userId", affair.getUserId());
						values.put("affairType", affair.getAffairType()
								.getNumber());
						values.put("fromUserId", affair.getFromUserId());
						values.put("fromUserName", affair.getFromUserName());
						values.put("fromUserHeadPic",
								affair.getFromUserHeadPicUrl());
						values.put("mainId", affair.getMainId());
						values.put("subId", affair.getSubId());
						values.put("referDesc", affair.getReferDesc());
						values.put("picUrl", affair.getPicUrl());
						values.put("affairContent", affair.getAffairContent());
						values.put("create_time", affair.getCreateTime());

						db.insert("tab_new_affair", null, values);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			closeDatabase();
		}
	}

	/**
	 * Pages through the user's notices, newest first by affairId. With lastAffairId 0 it uses
	 * plain offset paging; otherwise it keeps only rows with affairId below lastAffairId, so the
	 * page continues after the last item the caller already has. Example: pageCount 20, offset 0
	 * and lastAffairId 500 return up to 20 rows with ids 499 and lower, largest first. The result
	 * is empty when nothing matches and null on failure.
	 */
	public List<LocalAffair> getAffairList(long userId, int pageCount,
			int offset, long lastAffairId) {
		SQLiteDatabase db = null;
		List<LocalAffair> affairList = new ArrayList<LocalAffair>();
		Cursor cursor = null;
		try {
			db = openDatabase();

			String sql;
			if (lastAffairId == 0) {
				// All four values are numbers, so their decimal text is written straight into the
				// SQL instead of being bound as arguments.
				sql = "select * from tab_new_affair where userId=" + userId
						+ " order by affairId DESC limit " + pageCount
						+ " offset " + offset;
			} else {
				sql = "select * from tab_new_affair where affairId<"
						+ lastAffairId + " and userId=" + userId
						+ " order by affairId DESC limit " + pageCount
						+ " offset " + offset;
			}

			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				LocalAffair affair = new LocalAffair();
				affair.setAffairId(cursor.getLong(cursor
						.getColumnIndex("affairId")));
				affair.setUserId(cursor.getLong(cursor.getColumnIndex("userId")));
				affair.setAffairType(cursor.getInt(cursor
						.getColumnIndex("affairType")));
				affair.setFromUserId(cursor.getLong(cursor
						.getColumnIndex("fromUserId")));
				affair.setFromUserName(cursor.getString(cursor
						.getColumnIndex("fromUserName")));
				affair.setFromUserHeadPicUrl(cursor.getString(cursor
						.getColumnIndex("fromUserHeadPic")));
				affair.setMainId(cursor.getLong(cursor.getColumnIndex("mainId")));
				affair.setSubId(cursor.getLong(cursor.getColumnIndex("subId")));
				affair.setReferDesc(cursor.getString(cursor
						.getColumnIndex("referDesc")));
				affair.setPicUrl(cursor.getString(cursor
						.getColumnIndex("picUrl")));
				affair.setAffairContent(cursor.getString(cursor
						.getColumnIndex("affairContent")));
				affair.setCreateTime(cursor.getLong(cursor
						.getColumnIndex("create_time")));

				affairList.add(affair);
			}
		} catch (Exception e) {
			e.printStackTrace();
			affairList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return affairList;
	}

	/**
	 * Counts the user's stored notices. Any failure returns 0, so a caller cannot tell an error
	 * from an empty table; the return inside catch still runs the finally block.
	 */
	public int getAffairTotalNum(long userId) {
		SQLiteDatabase db = null;
		int totalNum = 0;
		Cursor cursor = null;
		try {
			db = openDatabase();

			String sql = "select count(*) from tab_new_affair where userId="
					+ userId;
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			totalNum = cursor.getInt(0);
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return totalNum;
	}

	/**
	 * Removes all notices stored for this user.
	 */
	public void clearUserAffairs(long userId) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userId) };
			db.delete("tab_new_affair", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Removes every notice of this user whose mainId matches, which can be more than one row.
	 */
	public void deleteAffair(long userId, long mainId) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "mainId = ? and userId= ?";
			String[] whereArgs = { String.valueOf(mainId),
					String.valueOf(userId) };
			db.delete("tab_new_affair", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Loads every conversation row with its peer's id, name and picture, in no set order, and
	 * leaves msgList unset. getConversationList fills msgList in afterwards. Returns null on
	 * failure.
	 */
	public List<LocalConversation> getConversationObjList() {
		SQLiteDatabase db = null;
		List<LocalConversation> converstionList = new ArrayList<LocalConversation>();

		Cursor cursor = null;
		try {
			db = openDatabase();
			cursor = db.query("tab_conversation", null, null, null, null, null,
					null);
			while (cursor.moveToNext()) {
				LocalConversation converstion = new LocalConversation();
				converstion.setConversationId(cursor.getInt(cursor
						.getColumnIndex("id")));
				converstion.setUserId(cursor.getString(cursor
						.getColumnIndex("userId")));
				converstion.setUserName(cursor.getString(cursor
						.getColumnIndex("userName")));
				converstion.setUserHeadPic(cursor.getString(cursor
						.getColumnIndex("userPic")));
				converstionList.add(converstion);
			}
		} catch (Exception e) {
			e.printStackTrace();
			converstionList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return converstionList;
	}

	/**
	 * For each given conversation, it queries that conversation's messages sorted by time
	 * ascending and takes the last row, the newest, as a one-item msgList. It returns the list
	 * passed in, changed in place, so a conversation with no messages keeps whatever msgList it
	 * already had; on failure it returns null. The cursor from the previous iteration is closed
	 * before the next query replaces it, and the last one is closed in finally.
	 */
	public List<LocalConversation> getConversationList(
			List<LocalConversation> conversationObjList) {
		SQLiteDatabase db = null;
		List<LocalConversation> converstionList = new ArrayList<LocalConversation>();

		Cursor cursor = null;
		try {
			db = openDatabase();
			// One transaction spans all the per-conversation reads and is committed only if the
			// loop completes.
			db.beginTransaction();
			for (LocalConversation tmpConv : conversationObjList) {
				String where = "conversationId = ?";
				String[] whereArgs = { String.valueOf(tmpConv
						.getConversationId()) };
				String orderBy = "conversationTime ASC";
				if (cursor != null) {
					cursor.close();
				}
				cursor = db.query("tab_message", null, where, whereArgs, null,
						null, orderBy);

				// On an ascending sort, moveToLast lands on the newest message; false means the
				// conversation has no messages.
				if (cursor.moveToLast()) {
					List<LocalMessage> msgList = new ArrayList<LocalMessage>();
					LocalMessage localMsg = new LocalMessage();
					localMsg.setMsgContent(cursor.getString(cursor
							.getColumnIndex("conversationContent")));
					localMsg.setMsgTime(cursor.getLong(cursor
							.getColumnIndex("conversationTime")));
					localMsg.setState(cursor.getInt(cursor
							.getColumnIndex("state")));
					msgList.add(localMsg);

					tmpConv.setMsgList(msgList);

					converstionList.add(tmpConv);

				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			conversationObjList = null;
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return conversationObjList;
	}

	/**
	 * Returns the full history of one conversation, oldest first; the list is empty when there are
	 * no messages and null on failure.
	 */
	public List<LocalMessage> getConversationMessageList(int conversionId) {
		SQLiteDatabase db = null;
		List<LocalMessage> messageList = new ArrayList<LocalMessage>();

		Cursor cursor = null;
		try {
			db = openDatabase();

			String where = "conversationId = ?";
			String[] whereArgs = { String.valueOf(conversionId) };
			String orderBy = "conversationTime ASC";
			cursor = db.query("tab_message", null, where, whereArgs, null,
					null, orderBy);

			while (cursor.moveToNext()) {
				LocalMessage localMsg = new LocalMessage();
				localMsg.setMsgContent(cursor.getString(cursor
						.getColumnIndex("conversationContent")));
				localMsg.setMsgTime(cursor.getLong(cursor
						.getColumnIndex("conversationTime")));
				localMsg.setState(cursor.getInt(cursor.getColumnIndex("state")));
				messageList.add(localMsg);
			}

		} catch (Exception e) {
			e.printStackTrace();
			messageList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return messageList;
	}

	/**
	 * Matches on the userId column and returns the first conversation with that peer, or null when
	 * there is none or the read fails.
	 */
	public LocalConversation getConversationById(long userId) {
		SQLiteDatabase db = null;
		LocalConversation converstion = null;
		Cursor c = null;
		try {
			db = openDatabase();
			String where = "userId = ?";
			String[] whereArgs = { String.valueOf(userId), };
			c = db.query("tab_conversation", null, where, whereArgs, null,
					null, null);
			if (c.moveToFirst()) {
				converstion = new LocalConversation();

				converstion.setConversationId(c.getInt(c.getColumnIndex("id")));
				converstion.setUserHeadPic(c.getString(c
						.getColumnIndex("userPic")));
				converstion.setUserId(c.getString(c.getColumnIndex("userId")));
				converstion
						.setUserName(c.getString(c.getColumnIndex("userName")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			converstion = null;
		} finally {
			if (c != null) {
				c.close();
			}
			closeDatabase();
		}
		return converstion;
	}

	/**
	 * Inserts a conversation row and, if the insert succeeded, returns the largest id now in the
	 * table. It returns -1 when db.insert signals failure, which it does with -1 rather than an
	 * exception, or when the read throws.
	 */
	public int insertConversation(LocalConversation conversation) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int conversionId = -1;
		try {
			db = openDatabase();

			ContentValues values = new ContentValues();
			values.put("userId", conversation.getUserId());
			values.put("userName", conversation.getUserName());
			values.put("userPic", conversation.getUserHeadPic());

			long insertId = db.insert("tab_conversation", null, values);
			if (insertId != -1) {
				String sql = "select max(id) from tab_conversation";
				cursor = db.rawQuery(sql, null);
				if (cursor.moveToFirst()) {
					conversionId = cursor.getInt(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return conversionId;
	}

	/**
	 * Stores one message under the given conversation id, such as one returned by
	 * insertConversation; the insert result is not checked.
	 */
	public void insertChatMessage(LocalMessage message, int conversionId) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();

			ContentValues values = new ContentValues();
			values.put("conversationId", conversionId);
			values.put("conversationContent", message.getMsgContent());
			values.put("conversationTime", message.getMsgTime());
			values.put("state", message.getState());

			db.insert("tab_message", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Upserts a chat contact keyed by userId and account. An existing row gets its name and
	 * picture replaced; otherwise a new row is added with both keys. The lookup and the write
	 * share one transaction, committed only if both finish.
	 */
	public void cacheChatUserInfo(RongIMClient.UserInfo userInfo, long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			db.beginTransaction();

			String where = "userId=? AND account=?";
			String[] whereArgs = { userInfo.getUserId(),
					String.valueOf(account) };
			cursor = db.query("tab_chat_user_info", null, where, whereArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("userName", userInfo.getName());
				values.put("userPic", userInfo.getPortraitUri());

				db.update("tab_chat_user_info", values, where, whereArgs);
			} else {
				ContentValues values = new ContentValues();
				values.put("account", account);
				values.put("userId", userInfo.getUserId());
				values.put("userName", userInfo.getName());
				values.put("userPic", userInfo.getPortraitUri());

				db.insert("tab_chat_user_info", null, values);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
	}

	/**
	 * Rebuilds a RongIMClient.UserInfo from the cached name and picture for this user under this
	 * account. Returns null when no row exists or the read fails.
	 */
	public RongIMClient.UserInfo getChatUserInfo(String userId, long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		RongIMClient.UserInfo userInfo = null;
		try {
			db = openDatabase();
			String where = "userId=? AND account=?";
			String[] whereArgs = { userId, String.valueOf(account) };
			cursor = db.query("tab_chat_user_info", null, where, whereArgs,
					null, null, null);
			if (cursor.moveToFirst()) {
				String headPic = cursor.getString(cursor
						.getColumnIndex("userPic"));
				String name = cursor.getString(cursor
						.getColumnIndex("userName"));
				userInfo = new RongIMClient.UserInfo(userId, name, headPic);
			}

		} catch (Exception e) {
			e.printStackTrace();
			userInfo = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return userInfo;
	}

	/**
	 * Returns, for every cached contact of this account, the numeric part of its userId up to the
	 * first underscore. Example: "1024_abc" yields 1024. A stored id with no underscore makes
	 * indexOf return -1, so substring throws; a non-numeric prefix makes parseLong throw. In
	 * either case the whole result becomes null.
	 */
	public List<Long> getUserIdList(long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<Long> userIdList = new ArrayList<Long>();
		try {
			db = openDatabase();

			String where = "account = ?";
			String[] whereArgs = { String.valueOf(account) };
			cursor = db.query("tab_chat_user_info", null, where, whereArgs,
					null, null, null);
			while (cursor.moveToNext()) {
				String userId = cursor.getString(cursor
						.getColumnIndex("userId"));
				int firstIndex = userId.indexOf("_");
				String tmp = userId.substring(0, firstIndex);
				userIdList.add(Long.parseLong(tmp));
			}
		} catch (Exception e) {
			userIdList = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return userIdList;
	}

	/**
	 * Clears all cached chat contacts for the account.
	 */
	public void deleteChatUser(long account) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "account=?";
			String[] args = { String.valueOf(account) };
			db.delete("tab_chat_user_info", where, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Records, per topic and account, the blogId passed last. An existing row has its blogId
	 * overwritten; otherwise a row is inserted. Unlike cacheChatUserInfo, the check and the write
	 * are not inside a transaction.
	 */
	public void cacheLikedTopic(long topicId, long blogId, long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openDatabase();
			String where = "topicId=? AND account=?";
			String[] whereArgs = { String.valueOf(topicId),
					String.valueOf(account) };
			cursor = db.query("tab_topic_like", null, where, whereArgs, null,
					null, null);
			if (cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("blogId", blogId);

				db.update("tab_topic_like", values, where, whereArgs);
			} else {
				ContentValues values = new ContentValues();
				values.put("account", account);
				values.put("topicId", topicId);
				values.put("blogId", blogId);

				db.insert("tab_topic_like", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
	}

	/**
	 * Turns every tab_topic_like row of the account into a CsProtocol.LastReadBlog built from
	 * topicId and blogId. The list is empty when nothing is stored and null on failure.
	 */
	public List<CsProtocol.LastReadBlog> getLastReadBlogList(long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<CsProtocol.LastReadBlog> list = new ArrayList<CsProtocol.LastReadBlog>();
		try {
			db = openDatabase();
			String where = "account = ?";
			String[] whereArgs = { String.valueOf(account) };
			cursor = db.query("tab_topic_like", null, where, whereArgs, null,
					null, null);
			while (cursor.moveToNext()) {
				CsProtocol.LastReadBlog.Builder builder = CsProtocol.LastReadBlog.newBuilder();
				builder.setTopicId(cursor.getLong(cursor
						.getColumnIndex("topicId")));
				builder.setBlogId(cursor.getLong(cursor
						.getColumnIndex("blogId")));
				CsProtocol.LastReadBlog blog = builder.build();
				list.add(blog);
			}
		} catch (Exception e) {
			list = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return list;
	}

	/**
	 * Removes the stored entry for one topic under this account.
	 */
	public void deleteTopic(long topicId, long account) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "topicId=? AND account=?";
			String[] whereArgs = { String.valueOf(topicId),
					String.valueOf(account) };
			db.delete("tab_topic_like", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Inserts one tab_blog_image row per path, with picId 0 and the draft's createTime and
	 * account, inside one transaction. It returns the new row ids in the same order as imgPaths. A
	 * rejected insert adds -1 to the list instead of throwing, while an exception rolls back all
	 * rows but still returns the ids gathered so far.
	 */
	public List<Long> saveBlogImage(List<String> imgPaths, long createTime,
			long account) {
		SQLiteDatabase db = null;
		List<Long> imgIds = new ArrayList<Long>();

		try {
			db = openDatabase();
			db.beginTransaction();

			for (String imgPath : imgPaths) {
				ContentValues values = new ContentValues();
				values.put("account", String.valueOf(account));
				values.put("picId", 0);
				values.put("picPath", imgPath);
				values.put("createTime", String.valueOf(createTime));
				long id = db.insert("tab_blog_image", null, values);
				imgIds.add(id);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			closeDatabase();
		}
		return imgIds;
	}

	/**
	 * Stores a blog draft with state 0, the value getPostFailBlog selects, and updateBlogState
	 * later sets it to 1. The draft is found by account and createTime, the same pair that links
	 * it to its images from saveBlogImage.
	 */
	public void saveBlogContent(BlogBean blogBean, long account) {
		SQLiteDatabase db = null;

		try {
			db = openDatabase();

			ContentValues values = new ContentValues();
			values.put("account", String.valueOf(account));
			values.put("createTime", String.valueOf(blogBean.getCreateTime()));
			values.put("content", blogBean.getContent());
			// The flag is stored as 1 or 0, and getPostFailBlog reads it back as true only for 1.
			values.put("showAddress", blogBean.isShowAddress() ? 1 : 0);
			values.put("latitude", blogBean.getLatitude());
			values.put("Longitude", blogBean.getLongitude());
			values.put("city", blogBean.getCityName());
			values.put("poi", blogBean.getPoiName());
			values.put("state", 0);
			values.put("topicID", blogBean.getTopicId());

			db.insert("tab_blog_content", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Sets picId on one image row, chosen by the row id from saveBlogImage together with account
	 * and createTime. The log line runs whether or not any row matched.
	 */
	public void updateBlogImage(long picId, long id, long createTime,
			long account) {
		SQLiteDatabase db = null;

		try {
			db = openDatabase();
			ContentValues contentValue = new ContentValues();
			contentValue.put("picId", String.valueOf(picId));

			String where = "account=? AND createTime=? AND id=?";
			String[] whereArgs = { String.valueOf(account),
					String.valueOf(createTime), String.valueOf(id) };
			db.update("tab_blog_image", contentValue, where, whereArgs);
			LogUtil.e("DBAcess", "----插入picId = " + picId + "成功");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Sets state to 1 on the draft with this account and createTime, which drops it from
	 * getPostFailBlog results.
	 */
	public void updateBlogState(long createTime, long account) {
		SQLiteDatabase db = null;

		try {
			db = openDatabase();
			ContentValues contentValue = new ContentValues();
			contentValue.put("state", String.valueOf(1));

			String where = "account=? AND createTime=?";
			String[] whereArgs = { String.valueOf(account),
					String.valueOf(createTime) };
			db.update("tab_blog_content", contentValue, where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Removes all image rows of one draft.
	 */
	public void deleteImage(long crateTime, long account) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "account=? AND createTime=?";
			String[] whereArgs = { String.valueOf(account),
					String.valueOf(crateTime) };
			db.delete("tab_blog_image", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Removes the draft text row; its images are deleted separately through deleteImage.
	 */
	public void deleteBlogContent(long crateTime, long account) {
		SQLiteDatabase db = null;
		try {
			db = openDatabase();
			String where = "account=? AND createTime=?";
			String[] whereArgs = { String.valueOf(account),
					String.valueOf(crateTime) };
			db.delete("tab_blog_content", where, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeDatabase();
		}
	}

	/**
	 * Returns the account's drafts still in state 0, limited to one topic when topicId is
	 * positive. Image fields are not read here; the overload that takes a list fills them. Returns
	 * null on failure.
	 */
	public List<BlogBean> getPostFailBlog(long account, long topicId) {
		SQLiteDatabase db = null;
		List<BlogBean> list = new ArrayList<BlogBean>();
		Cursor cursor = null;
		try {
			db = openDatabase();
			String where;
			String[] whereArgs;
			if (topicId > 0) {
				where = "account=? AND topicID=? AND state=?";
				whereArgs = new String[] { String.valueOf(account),
						String.valueOf(topicId), String.valueOf(0) };
			} else {
				where = "account=? AND state=?";
				whereArgs = new String[] { String.valueOf(account),
						String.valueOf(0) };
			}
			cursor = db.query("tab_blog_content", null, where, whereArgs, null,
					null, null);
			while (cursor.moveToNext()) {
				BlogBean blogBean = new BlogBean();
				blogBean.setCreateTime(cursor.getLong(cursor
						.getColumnIndex("createTime")));
				blogBean.setContent(cursor.getString(cursor
						.getColumnIndex("content")));
				blogBean.setShowAddress(cursor.getInt(cursor
						.getColumnIndex("showAddress")) == 1 ? true
						: false);
				blogBean.setLatitude(cursor.getInt(cursor
						.getColumnIndex("latitude")));
				blogBean.setLongitude(cursor.getInt(cursor
						.getColumnIndex("Longitude")));
				blogBean.setCityName(cursor.getString(cursor
						.getColumnIndex("city")));
				blogBean.setPoiName(cursor.getString(cursor
						.getColumnIndex("poi")));
				blogBean.setTopicId(cursor.getLong(cursor
						.getColumnIndex("topicID")));
				list.add(blogBean);
			}
		} catch (Exception e) {
			list = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return list;
	}

	/**
	 * For each draft, it reads the image rows with the same account and createTime and appends
	 * each row's id, path and picId to the bean's three lists, creating a list when it is null.
	 * The lists are appended to, not cleared, so running this twice on the same beans repeats
	 * entries. It returns the same beans changed in place, or null on failure.
	 */
	public List<BlogBean> getPostFailBlog(List<BlogBean> blogBeans,
			long account) {
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = openDatabase();
			db.beginTransaction();
			for (BlogBean blogBean : blogBeans) {
				String where = "account=? AND createTime=?";
				String[] whereArgs = { String.valueOf(account),
						String.valueOf(blogBean.getCreateTime()) };
				if (cursor != null) {
					cursor.close();
				}
				cursor = db.query("tab_blog_image", null, where, whereArgs,
						null, null, null);
				// The three lists grow together, so index i in each refers to the same image row.
				while (cursor.moveToNext()) {
					List<Long> ids = blogBean.getImgIds();
					if (ids == null) {
						ids = new ArrayList<Long>();
						blogBean.setImgIds(ids);
					}
					ids.add(cursor.getLong(cursor.getColumnIndex("id")));

					List<String> imagePaths = blogBean.getImagePaths();
					if (imagePaths == null) {
						imagePaths = new ArrayList<String>();
						blogBean.setImagePaths(imagePaths);
					}
					imagePaths.add(cursor.getString(cursor
							.getColumnIndex("picPath")));

					List<Long> picIds = blogBean.getPicIds();
					if (picIds == null) {
						picIds = new ArrayList<Long>();
						blogBean.setPicIds(picIds);
					}
					picIds.add(cursor.getLong(cursor.getColumnIndex("picId")));
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			blogBeans = null;
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			closeDatabase();
		}
		return blogBeans;
	}
}
