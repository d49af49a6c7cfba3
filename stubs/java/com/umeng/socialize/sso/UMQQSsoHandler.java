/*
 * Stand-in for the Umeng share SDK's UMQQSsoHandler (the share service can't be had here): adding it does
 * nothing.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler {
    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
