// Stand-in for the Umeng feedback SDK's FeedbackAgent: keeps the feedback user info in memory;
// there is no feedback push and no feedback screen, so those calls do nothing.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
    private static UserInfo sUserInfo;

    public FeedbackAgent(Context context) {
    }

    public UserInfo getUserInfo() {
        return sUserInfo;
    }

    public void setUserInfo(UserInfo info) {
        sUserInfo = info;
    }

    public void closeFeedbackPush() {
    }

    public void startFeedbackActivity() {
    }
}
