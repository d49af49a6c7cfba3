package com.renravia.cameralive.cameraliveapp.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * XXTEA (Corrected Block TEA) decryption. The cipher text travels as Base64; the plain text's byte length is
 * kept in the last word of the block, and the key is the first 16 bytes of the hex-given key,
 * padded with zeros.
 */
public class XXTea {
    static final int DELTA = 0x9E3779B9;

    public static String decrypt(String data, String charset, String keyHex) throws UnsupportedEncodingException {
        int[] v = toInts(Base64.decode(data, Base64.DEFAULT));
        byte[] plain = toBytes(decrypt(v, key(keyHex)));
        return plain == null ? null : new String(plain, charset);
    }

    static int[] key(String keyHex) {
        byte[] k = new byte[16];
        for (int i = 0; i < k.length && i * 2 + 1 < keyHex.length(); i++)
            k[i] = (byte) Integer.parseInt(keyHex.substring(i * 2, i * 2 + 2), 16);
        return toInts(k);
    }

    static int mx(int sum, int y, int z, int p, int e, int[] k) {
        return (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
    }

    static int[] decrypt(int[] v, int[] k) {
        int n = v.length - 1;
        if (n < 1)
            return v;
        int z, y = v[0], e, p;
        int sum = (6 + 52 / (n + 1)) * DELTA;
        while (sum != 0) {
            e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = v[p - 1];
                y = v[p] -= mx(sum, y, z, p, e, k);
            }
            z = v[n];
            y = v[0] -= mx(sum, y, z, p, e, k);
            sum -= DELTA;
        }
        return v;
    }

    static int[] toInts(byte[] data) {
        int[] result = new int[(data.length + 3) >>> 2];
        for (int i = 0; i < data.length; i++)
            result[i >>> 2] |= (0xff & data[i]) << ((i & 3) << 3);
        return result;
    }

    /** The plain bytes, whose length is the last word; null when that length can't be. */
    static byte[] toBytes(int[] data) {
        int n = data[data.length - 1];
        if (n < 0 || n > (data.length << 2) - 4)
            return null;
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++)
            result[i] = (byte) (data[i >>> 2] >>> ((i & 3) << 3));
        return result;
    }
}
