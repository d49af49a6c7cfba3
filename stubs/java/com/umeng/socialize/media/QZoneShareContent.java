/* Stand-in for the Umeng share SDK's QZoneShareContent (the share service can't be had here). */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
    public QZoneShareContent(String content) {
        super(content);
    }
}
