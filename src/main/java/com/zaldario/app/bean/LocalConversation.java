/*
 * Plain holder for one conversation and its messages. It is not Serializable, unlike the protocol
 * copies beside it. The message list has a setter but no getter in this class.
 */
package com.zaldario.app.bean;

import java.util.List;

/**
 * A locally stored chat conversation with its messages.
 */
public class LocalConversation {
	/**
	 * Stored as an int, not the long used for most ids in these beans.
	 */
	private int conversationId;
	private List<LocalMessage> msgList;
	private String userHeadPic;
	/**
	 * A String here, while the other beans hold user ids as long.
	 */
	private String userId;
	private String userName;

	public int getConversationId() { return conversationId; }
	public void setConversationId(int conversationId) { this.conversationId = conversationId; }
	public void setMsgList(List<LocalMessage> msgList) { this.msgList = msgList; }
	public String getUserHeadPic() { return userHeadPic; }
	public void setUserHeadPic(String userHeadPic) { this.userHeadPic = userHeadPic; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
}
