// Stand-in for the Umeng social SDK's WeChat platform handler: there is no WeChat to register
// with, so adding it changes nothing (shares still report failure).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {
    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void setToCircle(boolean toCircle) {
    }

    public void addToSocialSDK() {
    }
}
