/*
 * Reports whether the app was built debuggable by testing FLAG_DEBUGGABLE in its application
 * flags.
 */
package com.renravia.cameralive.cameraliveapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Util {
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
