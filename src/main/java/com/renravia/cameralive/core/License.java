/*
 * Keeps process-wide license state in static flags. check decodes a license string locally to set
 * license_valid, and checkLicenseExpired sends an MD5 of the string to a server and sets
 * license_expired from the reply. valid() combines the two flags. The constructor sets the server
 * address and the service object, so the instance checks need an instance first.
 * cacheLicenseString keeps the last string passed in, so the one-argument overload can reuse it.
 */
package com.renravia.cameralive.core;

import android.util.Base64;

import com.renravia.cameralive.service.ServerAPI;
import com.renravia.cameralive.service.ServerAPIService;
import com.renravia.cameralive.service.model.server.ValidSDKLicenseRequest;
import com.renravia.cameralive.service.model.server.ValidSDKLicenseResponse;
import com.renravia.cameralive.service.model.server.base.Const;

import java.security.MessageDigest;

public class License {

    static String License_Server;

    static boolean license_expired;
    static boolean license_valid;

    ServerAPIService apiService;
    static String cacheLicenseString;

    public License() {
        License_Server = "http://license-server.example/";
        apiService = new ServerAPIService(new ServerAPI(License_Server));
    }

    /**
     * Hashes the string's default-charset bytes and returns the 16-byte digest as 32 uppercase hex
     * characters, or null if anything throws.
     */
    public static final String MD5(String s) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A',
                'B', 'C', 'D', 'E', 'F'};
        try {
            byte[] btInput = s.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // >>> on a byte first widens it to int with sign extension, so & 0xf is needed to
                // keep only the high nibble; byte 0xFF gives 15 ('F') for both characters.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void checkLicenseExpired(boolean token, final Runnable callback) {
        checkLicenseExpired(cacheLicenseString, token, callback);
    }

    /**
     * Asynchronous: the callback runs from the service's completion handler. The counter flag is 1
     * when token is false and 0 when it is true. If no instance has set the server yet, nothing is
     * sent and the callback never runs.
     */
    public void checkLicenseExpired(String licString, boolean token, final Runnable callback) {
        cacheLicenseString = licString;

        if (License_Server == null) {
            return;
        }
        ValidSDKLicenseRequest req = new ValidSDKLicenseRequest();
        req.setCounterFlag(!token ? 1 : 0);
        req.setLicense(MD5(licString));
        apiService.invokeService("validSDKLicense", req,
                ValidSDKLicenseResponse.class,
                new ServerAPIService.ServerAPICallback<ValidSDKLicenseResponse>() {

                    @Override
                    public void complete(ValidSDKLicenseResponse res, CallbackStatus callbackStatus,
                                         String message) {
                        // A null response or a result of -1 leaves license_expired unchanged; any
                        // other result marks the license expired unless it equals the success
                        // ordinal.
                        if (res != null && res.getResult() != -1)
                            license_expired = res.getResult() != Const.ServiceResult.Succed.ordinal();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }
        );

    }

    public static Boolean expired() {
        return license_expired;
    }

    /**
     * Purely local check: license_valid is true only when the decoded byte sum equals the
     * character constant 'P'.
     */
    public static Boolean check(String licString) {
        cacheLicenseString = licString;
        int code = decode(licString);
        license_valid = code == 'P';
        return license_valid;
    }

    public static Boolean valid() {
        return license_valid && !license_expired;
    }

    //无加密
    public static int decode(String licString) {
        //0-16位 每 间隔＊8 筛选8位
        byte[] data = Base64.decode(licString, Base64.DEFAULT);
        // Returns 0 for any input that decodes to fewer than 16 bytes; malformed Base64 makes
        // Base64.decode throw instead.
        if (data.length < 16) return 0;

        // The spacing between sampled bytes grows with the extra length past 16; with 24 bytes,
        // stepAll is 8 and stepItem is 2.
        int stepAll = (data.length - 16);
        int stepItem = stepAll / 8 + 1;
        int code = 0;
        for (int i = 0; i < 8; i++) {
            // Samples index i*(stepItem+1), so for 24 bytes the indices are 0, 3, 6 and so on up
            // to 21. Bytes are signed, so the sum can be negative.
            int item = data[i * stepItem + i];
            code += item;
        }

        return code;
    }
}
