/*
 * Locally cached user profile. It holds birthday, gender, counters for blogs, fans, follows and
 * plays, profile text fields, interests as one String, and int upload and send states. Only
 * accessors, with no logic. Counters and states default to 0 until set.
 */
package com.zaldario.app.bean;

/**
 * Locally cached profile of a user, one row of tab_user_info.
 */
public class UserInfo {
	/**
	 * Birthday as a long, in a unit this class does not fix.
	 */
	private long birthday;
	private int blogNum;
	private int fansNum;
	private int followNum;
	/**
	 * An int code; its values are not defined here.
	 */
	private int gender;
	private String headPic;
	/**
	 * All interests in one String. Any splitting is left to the caller.
	 */
	private String interests;
	private String mobileNumber;
	private String nick;
	private int playNum;
	/**
	 * An int state whose values are not defined here.
	 */
	private int sendState;
	private String sign;
	private String tag;
	private String university;
	/**
	 * A second int state, kept apart from sendState.
	 */
	private int uploadState;
	private long userFlag;
	/**
	 * Held as a String, unlike the long user ids in the protocol copies.
	 */
	private String userId;
	private String vocation;

	public long getBirthday() { return birthday; }
	public void setBirthday(long birthday) { this.birthday = birthday; }
	public void setBlogNum(int blogNum) { this.blogNum = blogNum; }
	public void setFansNum(int fansNum) { this.fansNum = fansNum; }
	public int getFollowNum() { return followNum; }
	public void setFollowNum(int followNum) { this.followNum = followNum; }
	public int getGender() { return gender; }
	public void setGender(int gender) { this.gender = gender; }
	public String getHeadPic() { return headPic; }
	public void setHeadPic(String headPic) { this.headPic = headPic; }
	public String getInterests() { return interests; }
	public void setInterests(String interests) { this.interests = interests; }
	public void setMobileNumber(String mobileNumber) { this.mobileNumber = mobileNumber; }
	public String getNick() { return nick; }
	public void setNick(String nick) { this.nick = nick; }
	public int getPlayNum() { return playNum; }
	public void setPlayNum(int playNum) { this.playNum = playNum; }
	public int getSendState() { return sendState; }
	public void setSendState(int sendState) { this.sendState = sendState; }
	public String getSign() { return sign; }
	public void setSign(String sign) { this.sign = sign; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public String getUniversity() { return university; }
	public void setUniversity(String university) { this.university = university; }
	public int getUploadState() { return uploadState; }
	public void setUploadState(int uploadState) { this.uploadState = uploadState; }
	public long getUserFlag() { return userFlag; }
	public void setUserFlag(long userFlag) { this.userFlag = userFlag; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getVocation() { return vocation; }
	public void setVocation(String vocation) { this.vocation = vocation; }
}
