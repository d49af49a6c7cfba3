/* Stand-in for the Umeng share SDK's QQShareContent (the share service can't be had here). */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
    public QQShareContent(String content) {
        super(content);
    }
}
