package com.zaldario.app.bean;

import com.zaldario.protocol.CsProtocol;
import java.io.Serializable;

/**
 * Client copy of CsProtocol.BlogIdInfo: a blog id and the feed it came from.
 */
public class LocalBlogIdInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private CsProtocol.BlogFromType blogFrom;
	private long blogId;

	public CsProtocol.BlogFromType getBlogFrom() { return blogFrom; }
	public void setBlogFrom(CsProtocol.BlogFromType blogFrom) { this.blogFrom = blogFrom; }
	public long getBlogId() { return blogId; }
	public void setBlogId(long blogId) { this.blogId = blogId; }
}
