/*
 * Holds build-time settings as public static fields that other classes read directly, such as the
 * server address for default settings and the SDK licence passed at setup. ServerAddress reads its
 * system property once, when the class is initialized, so later property changes do not reach it.
 */
package com.renravia.cameralive.cameraliveapp;

/**
 * 编译期配置
 */
public class _BuildConfig {
    // 注册邀请码，空为不使用
    public static String InviteCode = "";

    // 业务服务器地址，默认为本机；系统属性 cameralive.serverAddress 可改
    public static String ServerAddress = System.getProperty("cameralive.serverAddress", "http://127.0.0.1:8080/");

    // SDK授权码，发布时填写
    public static String SDKLicense = "";

    // 功能开关
    public static class Switch {
        /**
         * These flags are non-final, so code can change them at run time.
         */
        public static boolean EnablePayment = true;
        public static boolean ShowPaymentInfo = true;
        public static boolean EnableNotice = true;
        public static boolean EnableStreamStransfer = true;
        public static boolean EnableRoomEdit = true;
        public static boolean EnableShare = true;
        public static boolean EnablePortraitLive = true;
        public static boolean Only16x9Resolution = false;
        public static boolean DisabledLowQualityPreset = false;
    }
}
