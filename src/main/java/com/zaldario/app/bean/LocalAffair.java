/*
 * Mutable holder for one affair record: its ids, its type, the sending user's id, name and head
 * picture, main and sub ids, a reference description, a picture, content and creation time. Each
 * field has a plain getter and setter. There is no constructor and it does not implement
 * Serializable, unlike the blog and topic beans.
 */
package com.zaldario.app.bean;

public class LocalAffair {

	/**
	 * With no constructor, the numeric fields start at 0 and the strings at null until a setter
	 * runs, so readers must allow for null text.
	 */
	private long affairId;
	private long userId;
	private int affairType;
	private long fromUserId;
	private String fromUserName;
	private String fromUserHeadPicUrl;
	private long mainId;
	private long subId;
	private String referDesc;
	private String picUrl;
	private String affairContent;
	private long createTime;
	
	
	public long getAffairId() {
		return affairId;
	}
	
	public void setAffairId(long affairId) {
		this.affairId = affairId;
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public int getAffairType() {
		return affairType;
	}
	
	public void setAffairType(int affairType) {
		this.affairType = affairType;
	}
	
	public long getFromUserId() {
		return fromUserId;
	}
	
	public void setFromUserId(long fromUserId) {
		this.fromUserId = fromUserId;
	}
	
	public String getFromUserName() {
		return fromUserName;
	}
	
	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	
	public String getFromUserHeadPicUrl() {
		return fromUserHeadPicUrl;
	}
	
	public void setFromUserHeadPicUrl(String fromUserHeadPicUrl) {
		this.fromUserHeadPicUrl = fromUserHeadPicUrl;
	}
	
	public long getMainId() {
		return mainId;
	}
	
	public void setMainId(long mainId) {
		this.mainId = mainId;
	}
	
	public long getSubId() {
		return subId;
	}
	
	public void setSubId(long subId) {
		this.subId = subId;
	}
	
	public String getReferDesc() {
		return referDesc;
	}
	
	public void setReferDesc(String referDesc) {
		this.referDesc = referDesc;
	}
	
	public String getPicUrl() {
		return picUrl;
	}
	
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	
	public String getAffairContent() {
		return affairContent;
	}
	
	public void setAffairContent(String affairContent) {
		this.affairContent = affairContent;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	
}
