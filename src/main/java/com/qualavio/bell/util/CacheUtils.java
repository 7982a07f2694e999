/*
 * Measures and deletes the app's internal cache directory, and also its external one when external
 * storage is mounted. Sizes are summed recursively in bytes and turned into a short text with two
 * decimals in KB, MB, GB or TB.
 */
package com.qualavio.bell.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * Description :缓存大小统计与清理
 */

public class CacheUtils {
    /**
     * 获取缓存的大小，返回一个字符串型的大小
     *
     * @param context
     *            上下文对象
     * @return 一个字符串，代表应用缓存的大小
     * @throws Exception
     */
    public static String getTotalCacheSize(Context context) throws Exception {
        // The external directory is only counted when storage reports MEDIA_MOUNTED, because
        // otherwise it cannot be read.
        long cacheSize = getFolderSize(context.getCacheDir());
        // 因为用到了getExternalCacheDir()所以用判断语句
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return formatFileSize(cacheSize);

    }

    /**
     * 清除缓存的方法
     *
     * @param context
     *            上下文对象
     */
    public static void clearAllCache(Context context) {
        deleteDirectory(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteDirectory(context.getExternalCacheDir());
        }

    }

    /**
     * 删除存储的文件，返回一个boolean
     *
     * @param dir
     *            代表将要删除的文件
     */
    private static boolean deleteDirectory(File dir) {
        // Contents are deleted depth-first because File.delete cannot remove a directory that
        // still has files in it; the first failure stops the walk and returns false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // A null directory returns false; a plain file reaches here directly and is deleted.
        return dir != null && dir.delete();
    }

    /**
     * Any exception is caught inside, so the method returns the bytes summed so far. A null file,
     * or listFiles returning null for a non-directory or unreadable path, therefore counts as 0.
     */
    public static long getFolderSize(File file) throws Exception {
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Each step divides by 1024 and rounds half-up to two places. For example, 1536 bytes gives
     * 1.5 KB, below 1 MB, so the result is "1.50KB". Anything under 1024 bytes gives "0K".
     */
    public static String formatFileSize(double fileSize) {
        double kiloByte = fileSize / 1024;
        // 如果不足1KB
        if (kiloByte < 1) {
            return "0K";
        } else {
            double megaByte = kiloByte / 1024;
            // 如果元素小于1024KB(也就是1MB)
            if (megaByte < 1) {
                // 将其转换成以KB为单位的字符串
                return new BigDecimal(Double.toString(kiloByte)).setScale(2,
                        BigDecimal.ROUND_HALF_UP).toPlainString()
                        + "KB";

            } else {
                double gigaByte = megaByte / 1024;
                // 如果元素小于1024MB(也就是1GB)
                if (gigaByte < 1) {
                    // 将其转换成以MB为单位的字符串
                    return new BigDecimal(Double.toString(megaByte)).setScale(2,
                            BigDecimal.ROUND_HALF_UP).toPlainString()
                            + "MB";

                } else {
                    double teraByte = gigaByte / 1024;
                    // 如果元素小于1024GB(也就是1TB)
                    if (teraByte < 1) {
                        // 将其转换成以GB为单位的字符串
                        return new BigDecimal(Double.toString(gigaByte)).setScale(2,
                                BigDecimal.ROUND_HALF_UP).toPlainString()
                                + "GB";

                    } else {
                        // At 1 TB and above the value has no further upper bound and is always
                        // shown in TB.
                        return new BigDecimal(teraByte).setScale(2,
                                BigDecimal.ROUND_HALF_UP).toPlainString()
                                + "TB";
                    }
                }
            }
        }

    }
}
