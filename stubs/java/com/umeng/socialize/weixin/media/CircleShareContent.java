/* Stand-in for the Umeng share SDK's CircleShareContent (the share service can't be had here). */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
    public CircleShareContent(String content) {
        super(content);
    }
}
