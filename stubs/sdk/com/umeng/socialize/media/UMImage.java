// Stand-in for the Umeng social SDK's UMImage: a share image given by its URL.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {
    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }
}
