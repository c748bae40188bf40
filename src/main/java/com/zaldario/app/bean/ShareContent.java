/*
 * Serializable share payload: a title name, text, a UMImage picture and a link. shareUrl has no
 * setter in this class, so it keeps its default of null.
 */
package com.zaldario.app.bean;

import com.umeng.socialize.media.UMImage;
import java.io.Serializable;

/**
 * Share payload (title, text, image, link) handed to ShareToFriendActivity.
 */
public class ShareContent implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String content;
	private String name;
	/**
	 * The social SDK's image object, stored as is.
	 */
	private UMImage pic;
	private String shareUrl;

	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public UMImage getPic() { return pic; }
	public void setPic(UMImage pic) { this.pic = pic; }
	public String getShareUrl() { return shareUrl; }
}
