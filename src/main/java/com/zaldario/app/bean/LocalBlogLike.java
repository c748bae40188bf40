/*
 * Serializable record of one like: the liker's id, name, avatar URL and like time. Plain fields
 * with no logic.
 */
package com.zaldario.app.bean;

import java.io.Serializable;

/**
 * Client copy of CsProtocol.BlogLike: who liked a blog and when.
 */
public class LocalBlogLike implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private long likeTime;
	private String userHeadPicUrl;
	private long userId;
	private String userName;

	public long getLikeTime() { return likeTime; }
	public void setLikeTime(long likeTime) { this.likeTime = likeTime; }
	public String getUserHeadPicUrl() { return userHeadPicUrl; }
	public void setUserHeadPicUrl(String userHeadPicUrl) { this.userHeadPicUrl = userHeadPicUrl; }
	public long getUserId() { return userId; }
	public void setUserId(long userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
}
