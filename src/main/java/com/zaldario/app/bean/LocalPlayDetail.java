/*
 * Serializable copy of one offline play. It holds the sponsor, creation time, a begin/end window,
 * the place (address, city and int coordinates), the capacity, a picture, a description, attendees
 * and replies. totalAttendNum and totalReplyNum are separate fields and are not computed from the
 * sizes of attendUser or reply, so nothing here keeps them equal. Lists are stored by reference,
 * and unset fields stay null, 0 or false.
 */
package com.zaldario.app.bean;

import com.zaldario.protocol.CsProtocol;
import java.io.Serializable;
import java.util.List;

/**
 * Client copy of CsProtocol.PlayDetail: an offline play with sponsor, time, place, attendees and replies.
 */
public class LocalPlayDetail implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String address;
	/**
	 * A single flag, separate from the attendUser list.
	 */
	private boolean attend;
	/**
	 * Attendees as generic records. It may hold fewer entries than totalAttendNum.
	 */
	private List<LocalGeneral> attendUser;
	/**
	 * A long timestamp, paired with endTime to form the play's window. Neither is checked against
	 * the other here.
	 */
	private long beginTime;
	private String cityName;
	private long createTime;
	private long endTime;
	private int latitude;
	private int longitude;
	/**
	 * Capacity as an int, not checked against totalAttendNum.
	 */
	private int maxNum;
	private String picUrl;
	private String playDesc;
	private long playFlag;
	private long playId;
	private String playName;
	/**
	 * Protocol enum, stored as is.
	 */
	private CsProtocol.PlayType playType;
	/**
	 * Replies as LocalReply objects. Their count may differ from totalReplyNum.
	 */
	private List<LocalReply> reply;
	private String sponsorHeadPicUrl;
	private long sponsorId;
	private String sponsorName;
	private int totalAttendNum;
	private int totalReplyNum;

	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public boolean isAttend() { return attend; }
	public void setAttend(boolean attend) { this.attend = attend; }
	public List<LocalGeneral> getAttendUser() { return attendUser; }
	public void setAttendUser(List<LocalGeneral> attendUser) { this.attendUser = attendUser; }
	public long getBeginTime() { return beginTime; }
	public void setBeginTime(long beginTime) { this.beginTime = beginTime; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public long getCreateTime() { return createTime; }
	public void setCreateTime(long createTime) { this.createTime = createTime; }
	public long getEndTime() { return endTime; }
	public void setEndTime(long endTime) { this.endTime = endTime; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public int getMaxNum() { return maxNum; }
	public void setMaxNum(int maxNum) { this.maxNum = maxNum; }
	public String getPicUrl() { return picUrl; }
	public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
	public String getPlayDesc() { return playDesc; }
	public void setPlayDesc(String playDesc) { this.playDesc = playDesc; }
	public void setPlayFlag(long playFlag) { this.playFlag = playFlag; }
	public long getPlayId() { return playId; }
	public void setPlayId(long playId) { this.playId = playId; }
	public String getPlayName() { return playName; }
	public void setPlayName(String playName) { this.playName = playName; }
	public CsProtocol.PlayType getPlayType() { return playType; }
	public void setPlayType(CsProtocol.PlayType playType) { this.playType = playType; }
	public List<LocalReply> getReply() { return reply; }
	public void setReply(List<LocalReply> reply) { this.reply = reply; }
	public String getSponsorHeadPicUrl() { return sponsorHeadPicUrl; }
	public void setSponsorHeadPicUrl(String sponsorHeadPicUrl) { this.sponsorHeadPicUrl = sponsorHeadPicUrl; }
	public long getSponsorId() { return sponsorId; }
	public void setSponsorId(long sponsorId) { this.sponsorId = sponsorId; }
	public String getSponsorName() { return sponsorName; }
	public void setSponsorName(String sponsorName) { this.sponsorName = sponsorName; }
	public int getTotalAttendNum() { return totalAttendNum; }
	public void setTotalAttendNum(int totalAttendNum) { this.totalAttendNum = totalAttendNum; }
	public int getTotalReplyNum() { return totalReplyNum; }
	public void setTotalReplyNum(int totalReplyNum) { this.totalReplyNum = totalReplyNum; }
}
