/*
 * Stand-in for the Umeng share SDK's share content (the share service can't be had here): it keeps
 * what the app gives for one platform.
 */
package com.umeng.socialize.media;

public class BaseShareContent {
    String shareContent;
    String title;
    String targetUrl;
    UMImage shareImage;

    public BaseShareContent(String content) {
        shareContent = content;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTargetUrl(String url) {
        targetUrl = url;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setShareImage(UMImage image) {
        shareImage = image;
    }

    public UMImage getShareImage() {
        return shareImage;
    }
}
