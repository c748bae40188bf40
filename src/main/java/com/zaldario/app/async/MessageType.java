/*
 * Holds integer message-type constants; only one, valued 1, exists.
 */
package com.zaldario.app.async;

public class MessageType {
	/**
	 * 用来传递网络协议信息
	 */
	public final static int MSG_TYPE_CSMESSAGE = 1;

}
