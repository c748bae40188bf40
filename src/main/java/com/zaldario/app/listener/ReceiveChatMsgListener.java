/*
 * Callback invoked with an incoming RongIMClient chat message.
 */
package com.zaldario.app.listener;

import io.rong.imlib.RongIMClient;

public interface ReceiveChatMsgListener {

    public void onReceiveChatMsg(RongIMClient.Message msg);
}
