// Stand-in for the Umeng feedback SDK's FeedbackAgent: keeps the feedback user info and the sent
// feedback in memory; startFeedbackActivity() opens the stand-in's feedback screen
// (ConversationActivity). There is no feedback push, so closeFeedbackPush() does nothing.
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.umeng.fb.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackAgent {
    private static UserInfo sUserInfo;
    /** What was sent, oldest first. */
    static final List<Sent> sSent = new ArrayList<Sent>();
    private final Context mContext;

    /** One sent text with the contact and remark of the user info at the time it was sent. */
    static final class Sent {
        final String mText;
        final Map<String, String> mContact;
        final Map<String, String> mRemark;

        Sent(String text) {
            mText = text;
            mContact = sUserInfo == null || sUserInfo.getContact() == null ? null
                    : new HashMap<String, String>(sUserInfo.getContact());
            mRemark = sUserInfo == null || sUserInfo.getRemark() == null ? null
                    : new HashMap<String, String>(sUserInfo.getRemark());
        }

        @Override
        public String toString() {
            return mContact == null ? mText : mText + "\n联系方式：" + TextUtils.join("，", mContact.values());
        }
    }

    public FeedbackAgent(Context context) {
        mContext = context;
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
        mContext.startActivity(new Intent(mContext, ConversationActivity.class));
    }
}
