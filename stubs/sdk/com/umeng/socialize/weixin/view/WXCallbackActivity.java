// Stand-in for the Umeng social SDK's WeChat callback activity: a plain Activity base for the
// app's wxapi.WXEntryActivity (WeChat never calls back here).
package com.umeng.socialize.weixin.view;

import android.app.Activity;

public class WXCallbackActivity extends Activity {
}
