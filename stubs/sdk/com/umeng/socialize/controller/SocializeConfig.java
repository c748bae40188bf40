// Stand-in for the Umeng social SDK's share configuration. The stand-in never starts an SSO
// authorisation screen, so no activity result belongs to an SSO handler.
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    public void setSsoHandler(UMSsoHandler handler) {
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
