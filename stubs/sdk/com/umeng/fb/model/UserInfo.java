// Stand-in for the Umeng feedback SDK's user info: gender, contact and remark of the sender.
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private String mGender;
    private Map<String, String> mContact;
    private Map<String, String> mRemark;

    public void setGender(String gender) {
        mGender = gender;
    }

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }

    public Map<String, String> getRemark() {
        return mRemark;
    }

    public void setRemark(Map<String, String> remark) {
        mRemark = remark;
    }
}
