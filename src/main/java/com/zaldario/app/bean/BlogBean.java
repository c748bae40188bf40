/*
 * Serializable holder for a blog composed on the device before upload. It holds the text, the
 * creation time, images as local paths plus two id lists, a location (int coordinates, city,
 * point-of-interest name and whether to show the address) and a topic id. It has only accessors
 * and no validation. Lists are stored and returned by reference, and fields keep null, 0 or false
 * until set.
 */
package com.zaldario.app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A locally composed blog waiting for upload (tab_blog_content / tab_blog_image).
 */
public class BlogBean implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String cityName;
	private String content;
	private long createTime;
	/**
	 * Local file paths. This class does not tie them by index to imgIds or picIds.
	 */
	private List<String> imagePaths;
	private List<Long> imgIds;
	private int latitude;
	private int longitude;
	private List<Long> picIds;
	private String poiName;
	/**
	 * Defaults to false, so the address stays hidden unless this is set.
	 */
	private boolean showAddress;
	/**
	 * Defaults to 0 until a topic is set.
	 */
	private long topicId;

	public String getCityName() { return cityName; }
	public void setCityName(String cityName) { this.cityName = cityName; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public long getCreateTime() { return createTime; }
	public void setCreateTime(long createTime) { this.createTime = createTime; }
	public List<String> getImagePaths() { return imagePaths; }
	public void setImagePaths(List<String> imagePaths) { this.imagePaths = imagePaths; }
	public List<Long> getImgIds() { return imgIds; }
	public void setImgIds(List<Long> imgIds) { this.imgIds = imgIds; }
	public int getLatitude() { return latitude; }
	public void setLatitude(int latitude) { this.latitude = latitude; }
	public int getLongitude() { return longitude; }
	public void setLongitude(int longitude) { this.longitude = longitude; }
	public List<Long> getPicIds() { return picIds; }
	public void setPicIds(List<Long> picIds) { this.picIds = picIds; }
	public String getPoiName() { return poiName; }
	public void setPoiName(String poiName) { this.poiName = poiName; }
	public boolean isShowAddress() { return showAddress; }
	public void setShowAddress(boolean showAddress) { this.showAddress = showAddress; }
	public long getTopicId() { return topicId; }
	public void setTopicId(long topicId) { this.topicId = topicId; }
}
