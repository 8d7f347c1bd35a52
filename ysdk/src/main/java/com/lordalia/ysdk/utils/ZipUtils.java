/*
 * Extracts the zip entries whose names start with a prefix into a directory and keeps each entry's
 * relative path. Directory entries become folders; for file entries the parent folders are created
 * first, then the data is copied in 8 KB blocks. Any IOException stops extraction, prints the
 * stack trace and returns false, and files already written stay in place. The finally block closes
 * the ZipFile whether extraction succeeded or failed.
 */
package com.lordalia.ysdk.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * 把压缩包中以 prefix 开头的条目解压到 dir 下, 保留条目路径
     */
    public static boolean zipToFile(File zip, String prefix, String dir) {
        ZipFile zf = null;
        try {
            zf = new ZipFile(zip);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Names are matched as plain strings, so the prefix "assets/" keeps "assets/a.png"
                // and skips "lib/x.so".
                if (!entry.getName().startsWith(prefix)) {
                    continue;
                }
                // The full entry name is resolved under dir with the prefix kept, so
                // "assets/img/a.png" lands at dir/assets/img/a.png.
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // A zip can list a file without a directory entry for its folder, so parent
                // folders are created here as well.
                target.getParentFile().mkdirs();
                InputStream in = zf.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                in.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
