/*
 * An empty subclass that takes all its behavior from WXCallbackActivity.
 */
package com.zaldario.app.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
