/*
 * Serializable holder for one blog post: the author, content and pictures, time, location,
 * replies, likes, tags, where it came from, its promotion state and its topic. Its one piece of
 * logic is canPunish, which combines the promotion flags with one bit of blogFlag. Everything else
 * is plain getters and setters.
 */
package com.zaldario.app.bean;

import com.zaldario.util.FlagUtil;

import java.io.Serializable;
import java.util.List;

public class LocalBlogDetail implements Serializable {
	/**
	 * Fixed at 1, so streams written before a compatible field change still read back. Every
	 * non-null object this bean reaches, including LocalReply and LocalBlogLike elements, must
	 * itself be Serializable.
	 */
	private static final long serialVersionUID = 1L;
	private long userId;
	private String userName;
	private String userHeadPicUrl;
	private String userDesc;
	private String blogContent;
	/**
	 * The list setters store the caller's list reference and the getters return that same list, so
	 * changes on either side are shared.
	 */
	private List<String> blogPicUrl;
	private long blogTime;
	/**
	 * Bit field, read through FlagUtil.isFlagSet in canPunish.
	 */
	private long blogFlag;
	private String cityName;
	private int longitude;
	private int latitude;
	private int totalReplyCount;
	private List<LocalReply> staticReply;
	private List<LocalReply> movingReply;
	private List<LocalBlogLike> like;
	private int totalLikeCount;
	private boolean inLikeList;
	private String blogTags;
	private long blogId;
	private String poiName;
	private int blogFrom;
	private boolean inRecommend;
	private boolean inBanner;
	private boolean isTopicAdmin;
	private long topicId;
	private String topicName;
	private String topicPicUrl;
	
	/**
	 * blogFrom starts at -1 rather than 0, and the topic strings start at "" rather than null. The
	 * remaining fields keep Java defaults, so the pictures, reply and like lists, names and
	 * content stay null until set.
	 */
	public LocalBlogDetail() {
		blogFrom = -1;
		topicId = 0L;
		topicName = "";
		topicPicUrl = "";
		inRecommend = false;
		inBanner = false;
		isTopicAdmin = false;
	}
	
	/**
	 * Example: with inRecommend false, inBanner false and FlagUtil.isFlagSet(blogFlag, 7) false,
	 * the result is true. Any one of the three being true makes it false.
	 */
	public boolean canPunish() {
		return !inRecommend && !inBanner && !FlagUtil.isFlagSet(blogFlag, 7);
	}
	
	public long getUserId() {
		return userId;
	}
	
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserHeadPicUrl() {
		return userHeadPicUrl;
	}
	
	public void setUserHeadPicUrl(String userHeadPicUrl) {
		this.userHeadPicUrl = userHeadPicUrl;
	}
	
	public String getUserDesc() {
		return userDesc;
	}
	
	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}
	
	public String getBlogContent() {
		return blogContent;
	}
	
	public void setBlogContent(String blogContent) {
		this.blogContent = blogContent;
	}
	
	public List<String> getBlogPicUrl() {
		return blogPicUrl;
	}
	
	public void setBlogPicUrl(List<String> blogPicUrl) {
		this.blogPicUrl = blogPicUrl;
	}
	
	public long getBlogTime() {
		return blogTime;
	}
	
	public void setBlogTime(long blogTime) {
		this.blogTime = blogTime;
	}
	
	public long getBlogFlag() {
		return blogFlag;
	}

	public void setBlogFlag(long blogFlag) {
		this.blogFlag = blogFlag;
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
	
	public int getTotalReplyCount() {
		return totalReplyCount;
	}
	
	public void setTotalReplyCount(int totalReplyCount) {
		this.totalReplyCount = totalReplyCount;
	}
	
	public List<LocalReply> getStaticReply() {
		return staticReply;
	}
	
	public void setStaticReply(List<LocalReply> staticReply) {
		this.staticReply = staticReply;
	}
	
	public List<LocalReply> getMovingReply() {
		return movingReply;
	}
	
	public void setMovingReply(List<LocalReply> movingReply) {
		this.movingReply = movingReply;
	}
	
	public List<LocalBlogLike> getLike() {
		return like;
	}
	
	public void setLike(List<LocalBlogLike> like) {
		this.like = like;
	}

	public boolean isInLikeList() {
		return inLikeList;
	}

	public String getBlogTags() {
		return blogTags;
	}

	public void setBlogTags(String blogTags) {
		this.blogTags = blogTags;
	}

	/**
	 * The field is inLikeList, with getter isInLikeList.
	 */
	public void setInLikeList(boolean inLikeList) {
		this.inLikeList = inLikeList;
	}

	public int getTotalLikeCount() {
		return totalLikeCount;
	}

	public void setTotalLikeCount(int totalLikeCount) {
		this.totalLikeCount = totalLikeCount;
	}

	public long getBlogId() {
		return blogId;
	}

	public void setBlogId(long blogId) {
		this.blogId = blogId;
	}

	public String getPoiName() {
		return poiName;
	}

	public void setPoiName(String poiName) {
		this.poiName = poiName;
	}

	public int getBlogFrom() {
		return blogFrom;
	}

	public void setBlogFrom(int blogFrom) {
		this.blogFrom = blogFrom;
	}

	public boolean isInRecommend() {
		return inRecommend;
	}

	public void setInRecommend(boolean inRecommend) {
		this.inRecommend = inRecommend;
	}

	public boolean isInBanner() {
		return inBanner;
	}

	public void setInBanner(boolean inBanner) {
		this.inBanner = inBanner;
	}

	/**
	 * The field keeps its "is" prefix, but the accessors drop it from the setter: isTopicAdmin and
	 * setTopicAdmin.
	 */
	public boolean isTopicAdmin() {
		return isTopicAdmin;
	}

	public void setTopicAdmin(boolean isTopicAdmin) {
		this.isTopicAdmin = isTopicAdmin;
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

	public String getTopicPicUrl() {
		return topicPicUrl;
	}

	public void setTopicPicUrl(String topicPicUrl) {
		this.topicPicUrl = topicPicUrl;
	}
}
