// Stand-in for the old Umeng social SDK's share controller: there is no share panel or social
// platform here, so opening the share logs what it was asked to share.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.util.Log;

public class UMSocialService {
    private String title;
    private String content;
    private String targetUrl;
    private String imageUrl;

    public void setShareTitle(String title) {
        this.title = title;
    }

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setShareImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void openShare(Activity activity, boolean forceShowPanel) {
        Log.i("UMSocialService", "share title=" + title + ", content=" + content + ", url=" + targetUrl + ", image=" + imageUrl);
    }
}
