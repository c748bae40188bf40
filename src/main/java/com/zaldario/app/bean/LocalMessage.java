/*
 * Holder for one chat message: text, time and an int state whose values this class does not
 * define.
 */
package com.zaldario.app.bean;

/**
 * One locally stored chat message.
 */
public class LocalMessage {
	private String msgContent;
	private long msgTime;
	private int state;

	public String getMsgContent() { return msgContent; }
	public void setMsgContent(String msgContent) { this.msgContent = msgContent; }
	public long getMsgTime() { return msgTime; }
	public void setMsgTime(long msgTime) { this.msgTime = msgTime; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
}
