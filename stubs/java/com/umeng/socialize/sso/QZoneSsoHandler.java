/*
 * Stand-in for the Umeng share SDK's QZoneSsoHandler (the share service can't be had here): adding it does
 * nothing.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler {
    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
