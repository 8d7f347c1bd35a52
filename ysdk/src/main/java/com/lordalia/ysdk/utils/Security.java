/*
 * Computes a file's MD5 digest as lowercase hex, streaming the file in 8 KB blocks so memory use
 * doesn't grow with file size.
 */
package com.lordalia.ysdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Security {

    /**
     * 文件的MD5, 32位小写十六进制; 文件不存在或读取失败时为null
     */
    public static String md5(File file) {
        // Directories, missing files and null all return null before any stream is opened.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at end of file; each pass hashes only the len bytes actually read,
            // so a short final block is not padded with stale data.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns negative bytes positive and %02x pads them, so 0x0a
                // becomes "0a" and the 16 digest bytes always give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } finally {
            // in is still null if the failure came before the stream opened, such as a missing MD5
            // algorithm; an error while closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
