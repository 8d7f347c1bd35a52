/*
 * Recursively deletes a file or a whole directory tree.
 */
package com.lordalia.ysdk.utils;

import java.io.File;

public class FileUtil {

    /**
     * 删除文件或目录(含子目录)
     *
     * @return 删除后不再存在时为true
     */
    public static boolean delete(File file) {
        // listFiles returns null for plain files, which ends the recursion; children go first
        // because File.delete only removes empty directories.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // A path that was already gone also counts as success.
        return file.delete() || !file.exists();
    }
}
