/*
 * Holds one identity in memory (numeric id, session key, display name, logo string and
 * registration step), which LocalData fills from and writes to preferences.
 */
package com.zaldario.app.local;

/**
 * Defines user session information
 */
public class UserProfile {
    private long mUserId = 0;
    private String mUserName = "";
    private String mSkey = "";
    private String mUserLogo = "";
    private int regStep = 0;

    /**
     * Prints only the id and key, so name, logo and step stay out of log output.
     */
    @Override
    public String toString() {
        StringBuilder userSessionToString = new StringBuilder();
        userSessionToString.append("UserSession userId:")
                .append(mUserId)
                .append(" skey:")
                .append(mSkey);

        return userSessionToString.toString();
    }

    /**
     * A session counts as alive only when the id is non-zero and the key is non-empty. A freshly
     * built profile, or one loaded from an empty preference file, is therefore not alive.
     */
    public boolean isSessionAlive() {
        return (0 != mUserId) && !mSkey.isEmpty();
    }

    public long getUserId() {
        return mUserId;
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    public String getSkey() {
        return mSkey;
    }

    public void setSkey(String skey) {
        this.mSkey = skey;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        this.mUserName = userName;
    }

    public String getUserLogo() {
        return mUserLogo;
    }

    public void setUserLogo(String userLogo) {
        this.mUserLogo = userLogo;
    }

    public int getRegStep() {
        return regStep;
    }

    public void setRegStep(int regStep) {
        this.regStep = regStep;
    }
}
