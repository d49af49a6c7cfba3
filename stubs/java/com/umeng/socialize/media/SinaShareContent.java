/* Stand-in for the Umeng share SDK's SinaShareContent (the share service can't be had here). */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
    public SinaShareContent(String content) {
        super(content);
    }
}
