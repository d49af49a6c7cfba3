/* Stand-in for the Umeng share SDK's WeiXinShareContent (the share service can't be had here). */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
    public WeiXinShareContent(String content) {
        super(content);
    }
}
