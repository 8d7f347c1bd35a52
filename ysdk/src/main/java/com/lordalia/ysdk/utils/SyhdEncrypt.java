/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding, using the key's UTF-8 bytes
 * directly as the key, and returns Base64 on a single line.
 */
package com.lordalia.ysdk.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SyhdEncrypt {

    /**
     * AES加密, key 为16字节, 结果为Base64文本
     */
    public static String Encrypt(String text, String key) throws Exception {
        // The key's byte length picks the AES size: 16 bytes gives AES-128, and init rejects
        // lengths other than 16, 24 or 32; multibyte characters count as several bytes.
        byte[] raw = key.getBytes("UTF-8");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "AES"));
        byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
