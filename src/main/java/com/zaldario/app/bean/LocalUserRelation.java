/*
 * Holder for one user's relationship to another user: follow and fan state with their times and
 * like/reply counts, remark name, profile name, picture, description and tag, intimacy, and
 * gender. Only getters and setters are defined. There is no constructor, so booleans start false,
 * numbers 0, and strings and gender null.
 */
package com.zaldario.app.bean;

import com.zaldario.protocol.CsProtocol;

public class LocalUserRelation {

	private long userId;
	/**
	 * The boolean fields start with "is", but the accessors drop that prefix: isFollow/setFollow,
	 * isFan/setFan, isActiveFollow/setActiveFollow.
	 */
	private boolean isFollow;
	private String remarkName;
	private boolean isFan;
	private String userName;
	private String headPicUrl;
	private String userDesc;
	private int followFlag;
	private long followTime;
	private boolean isActiveFollow;
	private int likeFollowCount;
	private int replyFollowCount;
	private long fanTime;
	private int fanLikeCount;
	private int fanReplyCount;
	private int intimacy;
	/**
	 * Stored as the protocol's own enum type, so this bean depends on CsProtocol. It is null until
	 * setGender runs.
	 */
	private CsProtocol.GenderType gender;
	private String userTag;
	
	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public boolean isFollow() {
		return isFollow;
	}

	public void setFollow(boolean isFollow) {
		this.isFollow = isFollow;
	}

	public String getRemarkName() {
		return remarkName;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}

	public boolean isFan() {
		return isFan;
	}

	public void setFan(boolean isFan) {
		this.isFan = isFan;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadPicUrl() {
		return headPicUrl;
	}

	public void setHeadPicUrl(String headPicUrl) {
		this.headPicUrl = headPicUrl;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	public int getFollowFlag() {
		return followFlag;
	}

	public void setFollowFlag(int followFlag) {
		this.followFlag = followFlag;
	}

	public long getFollowTime() {
		return followTime;
	}

	public void setFollowTime(long followTime) {
		this.followTime = followTime;
	}

	public boolean isActiveFollow() {
		return isActiveFollow;
	}

	public void setActiveFollow(boolean isActiveFollow) {
		this.isActiveFollow = isActiveFollow;
	}

	public int getLikeFollowCount() {
		return likeFollowCount;
	}

	public void setLikeFollowCount(int likeFollowCount) {
		this.likeFollowCount = likeFollowCount;
	}

	public int getReplyFollowCount() {
		return replyFollowCount;
	}

	public void setReplyFollowCount(int replyFollowCount) {
		this.replyFollowCount = replyFollowCount;
	}

	public long getFanTime() {
		return fanTime;
	}

	public void setFanTime(long fanTime) {
		this.fanTime = fanTime;
	}

	public int getFanLikeCount() {
		return fanLikeCount;
	}

	public void setFanLikeCount(int fanLikeCount) {
		this.fanLikeCount = fanLikeCount;
	}

	public int getFanReplyCount() {
		return fanReplyCount;
	}

	public void setFanReplyCount(int fanReplyCount) {
		this.fanReplyCount = fanReplyCount;
	}

	public int getIntimacy() {
		return intimacy;
	}

	public void setIntimacy(int intimacy) {
		this.intimacy = intimacy;
	}

	public CsProtocol.GenderType getGender() {
		return gender;
	}

	public void setGender(CsProtocol.GenderType gender) {
		this.gender = gender;
	}

	public String getUserTag() {
		return userTag;
	}

	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}
}
