// Stand-in for the Umeng social SDK's single-sign-on handler: no authorisation is ever started,
// so there is no result to take.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
