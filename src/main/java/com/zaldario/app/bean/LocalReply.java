/*
 * Serializable copy of one comment. It holds the author (id, name, avatar), the target of a reply
 * (toReplyId plus the target user's id, name and avatar), the text, the time, a flag and a
 * location (city id, int coordinates, point-of-interest name). mainId holds the id of the item the
 * comment belongs to. Only accessors, with no logic.
 */
package com.zaldario.app.bean;

import java.io.Serializable;

/**
 * Client copy of CsProtocol.Reply: a comment on a blog or play, with the replied-to user.
 */
public class LocalReply implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * A city is stored as an int id here, not as the city name used in the other beans.
	 */
	private int cityId;
	private int latitude;
	private int longitude;
	/**
	 * Only an id; this class does not record whether it belongs to a blog or a play.
	 */
	private long mainId;
	private String poiName;
	private String replyContent;
	private long replyFlag;
	private long replyId;
	private long replyTime;
	/**
	 * The reply being answered. It stays 0 until set.
	 */
	private long toReplyId;
	private String toUserHeadPicUrl;
	/**
	 * Target user of the reply. It stays 0 and its name stays null until set.
	 */
	private long toUserId;
	private String toUserName;
	private String userHeadPicUrl;
	private long userId;
	private String userName;

	public void setCityId(int cityId) { this.cityId = cityId; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public void setMainId(long mainId) { this.mainId = mainId; }
	public void setPoiName(String poiName) { this.poiName = poiName; }
	public String getReplyContent() { return replyContent; }
	public void setReplyContent(String replyContent) { this.replyContent = replyContent; }
	public void setReplyFlag(long replyFlag) { this.replyFlag = replyFlag; }
	public long getReplyId() { return replyId; }
	public void setReplyId(long replyId) { this.replyId = replyId; }
	public long getReplyTime() { return replyTime; }
	public void setReplyTime(long replyTime) { this.replyTime = replyTime; }
	public long getToReplyId() { return toReplyId; }
	public void setToReplyId(long toReplyId) { this.toReplyId = toReplyId; }
	public void setToUserHeadPicUrl(String toUserHeadPicUrl) { this.toUserHeadPicUrl = toUserHeadPicUrl; }
	public long getToUserId() { return toUserId; }
	public void setToUserId(long toUserId) { this.toUserId = toUserId; }
	public String getToUserName() { return toUserName; }
	public void setToUserName(String toUserName) { this.toUserName = toUserName; }
	public String getUserHeadPicUrl() { return userHeadPicUrl; }
	public void setUserHeadPicUrl(String userHeadPicUrl) { this.userHeadPicUrl = userHeadPicUrl; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
}
