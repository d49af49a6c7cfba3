package com.renravia.cameralive.cameralivev3;

/** Automatically generated file. DO NOT MODIFY
 * 
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f06001c;
    }
    public static final class string {
        public static final int app_name=0x7f0b0000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c000b;
        public static final int AppTheme=0x7f0c000c;
    }
}
