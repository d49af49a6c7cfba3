/*
 * Stand-in for the WeChat sign-in service (it can't be had here): asking for an authorization code
 * answers none, unless a test's own call has set one with setAuthCode.
 */
package wechat;

public class WeChatSignIn {
    static String authCode;

    public static void setAuthCode(String code) {
        authCode = code;
    }

    /** The code of an authorization the user granted, or null when none was granted. */
    public static String requestAuthCode() {
        return authCode;
    }
}
