/*
 * Stand-in for the Umeng share SDK's UMSocialService (the share service can't be had here): it
 * keeps the text and the content given for each platform and opens nothing outside the app; what
 * was shared is read back through getShareContent and getShareMedia.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.media.BaseShareContent;

import java.util.LinkedHashMap;
import java.util.Map;

public class UMSocialService {
    String shareContent;
    final Map<Class<?>, BaseShareContent> media = new LinkedHashMap<Class<?>, BaseShareContent>();
    boolean shareBoardOpen;

    public void setShareContent(String content) {
        shareContent = content;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareMedia(BaseShareContent content) {
        media.put(content.getClass(), content);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseShareContent> T getShareMedia(Class<T> platform) {
        return (T) media.get(platform);
    }

    public void openShare(Activity activity, boolean forceLogin) {
        shareBoardOpen = true;
    }

    public boolean isShareBoardOpen() {
        return shareBoardOpen;
    }

    public void dismissShareBoard() {
        shareBoardOpen = false;
    }
}
