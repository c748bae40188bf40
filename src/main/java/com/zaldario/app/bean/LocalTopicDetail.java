/*
 * Serializable holder for one topic: its id, name, pictures, owner, description, time, location,
 * flag and tag, blog count and blog list, like-user count, like/banner/recommend state, and
 * new-blog count. Only plain getters and setters sit over these fields. The constructor gives most
 * scalars and strings explicit empty values.
 */
package com.zaldario.app.bean;

import java.io.Serializable;
import java.util.List;

public class LocalTopicDetail implements Serializable {
	/**
	 * Serializing a topic also serializes its owner and its list of blogs, so any non-null
	 * ownerUser must be a Serializable LocalGeneral.
	 */
	private static final long serialVersionUID = 1L;
	private long topicId;
	private String topicName;
	private List<String> picUrl;
	private LocalGeneral ownerUser;
	private String topicDesc;
	private long createTime;
	private String cityName;
	private int longitude;
	private int latitude;
	private String poiName;
	private long topicFlag;
	private String topicTag;
	private int totalBlogCount;
	private List<LocalBlogDetail> blog;
	private int totalLikeUserCount;
	private boolean inLikeList;
	private boolean inBanner;
	private boolean inRecommend;
	private int newBlogCount;
	
	/**
	 * Strings are set to "" so callers can read them without null checks. The constructor does not
	 * set picUrl, ownerUser, blog or newBlogCount, so the first three stay null and newBlogCount
	 * stays 0.
	 */
	public LocalTopicDetail() {
		topicId = 0L;
		topicName = "";
		topicDesc = "";
		createTime = 0L;
		cityName = "";
		longitude = 0;
		latitude = 0;
		poiName = "";
		topicFlag = 0L;
		topicTag = "";
		totalBlogCount = 0;
		totalLikeUserCount = 0;
		inLikeList = false;
		inBanner = false;
		inRecommend = false;
	}
	
	public long getTopicId() {
		return topicId;
	}
	
	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}
	
	public String getTopicName() {
		return topicName;
	}
	
	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public List<String> getPicUrl() {
		return picUrl;
	}

	/**
	 * Stores the caller's list itself, not a copy, and the blog setter does the same.
	 */
	public void setPicUrl(List<String> picUrl) {
		this.picUrl = picUrl;
	}

	public LocalGeneral getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(LocalGeneral ownerUser) {
		this.ownerUser = ownerUser;
	}

	public String getTopicDesc() {
		return topicDesc;
	}

	public void setTopicDesc(String topicDesc) {
		this.topicDesc = topicDesc;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public long getTopicFlag() {
		return topicFlag;
	}

	public void setTopicFlag(long topicFlag) {
		this.topicFlag = topicFlag;
	}

	public String getTopicTag() {
		return topicTag;
	}

	public void setTopicTag(String topicTag) {
		this.topicTag = topicTag;
	}

	public int getTotalBlogCount() {
		return totalBlogCount;
	}

	public void setTotalBlogCount(int totalBlogCount) {
		this.totalBlogCount = totalBlogCount;
	}

	public List<LocalBlogDetail> getBlog() {
		return blog;
	}

	public void setBlog(List<LocalBlogDetail> blog) {
		this.blog = blog;
	}

	public int getTotalLikeUserCount() {
		return totalLikeUserCount;
	}

	public void setTotalLikeUserCount(int totalLikeUserCount) {
		this.totalLikeUserCount = totalLikeUserCount;
	}

	public boolean isInLikeList() {
		return inLikeList;
	}

	public void setInLikeList(boolean inLikeList) {
		this.inLikeList = inLikeList;
	}

	public boolean isInBanner() {
		return inBanner;
	}

	public void setInBanner(boolean inBanner) {
		this.inBanner = inBanner;
	}

	public boolean isInRecommend() {
		return inRecommend;
	}

	public void setInRecommend(boolean inRecommend) {
		this.inRecommend = inRecommend;
	}

	public int getNewBlogCount() {
		return newBlogCount;
	}

	public void setNewBlogCount(int newBlogCount) {
		this.newBlogCount = newBlogCount;
	}

}
