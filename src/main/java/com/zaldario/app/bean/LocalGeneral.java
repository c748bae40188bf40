/*
 * Serializable generic record with id, name, picture URL, description, tag, type and flag. It is
 * used wherever the protocol returns this shape. Only accessors, with no logic.
 */
package com.zaldario.app.bean;

import java.io.Serializable;

/**
 * Client copy of CsProtocol.General: a generic id/name/picture record (users, categories, owners).
 */
public class LocalGeneral implements Serializable {
	/**
	 * A fixed version id keeps serialized copies readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String desc;
	private long flag;
	private long id;
	private String name;
	private String picUrl;
	private String tag;
	/**
	 * A long; this class gives no meaning to its values.
	 */
	private long type;

	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public void setFlag(long flag) { this.flag = flag; }
	public long getId() { return id; }
	public void setId(long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPicUrl() { return picUrl; }
	public void setPicUrl(String picUrl) { this.picUrl = picUrl; }
	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }
	public long getType() { return type; }
	public void setType(long type) { this.type = type; }
}
