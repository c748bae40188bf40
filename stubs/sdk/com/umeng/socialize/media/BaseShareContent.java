// Part of the Umeng social SDK stand-ins (shared base of the platform share contents): title,
// text, image and link of a share.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {
    private String mTitle;
    private String mContent;
    private UMImage mImage;
    private String mTargetUrl;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setShareImage(UMImage image) {
        mImage = image;
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }
}
