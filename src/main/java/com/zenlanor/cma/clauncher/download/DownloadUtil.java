/*
 * Static helpers for the download code. They derive temp and config file names from a URL, check a
 * file's MD5, test free space, and read or write the shared download record that DownloadService
 * also keeps. Other helpers read an installed package's version code, compare a version with the
 * one in the properties file, run chmod and test whether a file was modified recently.
 */
package com.zenlanor.cma.clauncher.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenlanor.cma.clauncher.common.Const;
import com.zenlanor.cma.clauncher.common.MD5;
import com.zenlanor.cma.clauncher.common.PropParser;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DownloadUtil {

    public static String getFilenameFromUrl(String url) {
        int pos = url.lastIndexOf('/');
        if (pos > 0) {
            return url.substring(pos);
        } else {
            return url;
        }
    }

    /**
     * Cuts at the last dot, so /theme.apk gives /theme and a.b.c gives a.b; a null or empty name,
     * or one with no dot, is returned as it is.
     */
    public static String getFileBasename(String filename) {
        if (filename != null && filename.length() > 0) {
            int pos = filename.lastIndexOf('.');
            if (pos > -1 && pos < filename.length()) {
                return filename.substring(0, pos);
            }
        }
        return filename;
    }

    /**
     * The temp and config names share the basename and differ only in their suffix.
     */
    public static String getTempFileName(String url) {
        String filename = getFilenameFromUrl(url);
        String basename = getFileBasename(filename);
        return basename + Const.DOWNLOAD_TMP_FILE_SUFFIX;
    }

    public static String getCfgFileName(String url) {
        String filename = getFilenameFromUrl(url);
        String basename = getFileBasename(filename);
        return basename + Const.DOWNLOAD_CFG_FILE_SUFFIX;
    }

    /**
     * Returns false when the file is missing; otherwise the expected digest must equal md5sum's
     * output exactly, letter case included.
     */
    public static boolean checkMd5(File file, String md5) {
        boolean flag = false;
        if (file != null && file.exists()) {
            String md5sum = MD5.md5sum(file);
            flag = md5.equals(md5sum);
        }
        return flag;
    }

    /**
     * Returns 0 when the package is not installed or no package manager is available.
     */
    public static int getPkgVersion(Context context, String pkgName) {
        int defVal = 0;
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            if (packageManager != null) {
                packageInfo = packageManager.getPackageInfo(pkgName, 0);
            }
            if (null != packageInfo) {
                defVal = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return defVal;
    }

    /**
     * Returns true when the properties file has no clauncher_version or the value is empty. A
     * non-numeric value leaves the minimum at 0, so the result is false for any non-negative
     * version. Example: version 12 with a minimum of 15 gives true.
     */
    public static boolean needUpdate(Context context, int version) {
        PropParser parser = new PropParser(context);
        parser.load(Const.PROPERTIES_FILE_NAME);
        int leastVersion = 0;
        try {
            String leastVersionStr = parser.get("clauncher_version");
            if (TextUtils.isEmpty(leastVersionStr)) {
                return true;
            }
            leastVersion = Integer.valueOf(leastVersionStr);
        } catch (NumberFormatException e) {
        }
        return version < leastVersion;
    }

    /**
     * Waits for the external chmod to exit and reports success only for exit status 0; a failed
     * start or an interrupted wait gives false.
     */
    public static boolean chmod(String permissions, String path) {
        int status = -1;
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"chmod", permissions, path});
            status = process.waitFor();
        } catch (IOException | InterruptedException e) {
        }
        return (status == 0);
    }

    /**
     * Returns true when the file was modified less than Const.MODIFIED_INTERVAL milliseconds ago,
     * and false when it is missing.
     */
    public static boolean inUse(File file) {
        boolean flag = false;
        if (file != null && file.exists()) {
            long curTime = System.currentTimeMillis();
            long lastTime = file.lastModified();
            if (curTime - lastTime < Const.MODIFIED_INTERVAL) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The URL and MD5 must both be non-empty and the size must be positive.
     */
    public static boolean validateParams(String downUrl, int fileSize, String fileMd5) {
        return !(TextUtils.isEmpty(downUrl) || fileSize <= 0 || TextUtils.isEmpty(fileMd5));
    }

    public static boolean checkDiskSpace(String dir, int requiredSpace) {
        // Space must be strictly greater than required; the -1 from getAvailableSpace always
        // fails.
        return (getAvailableSpace(dir) - requiredSpace > 0L);
    }

    // usable space minus a 2% reserve of the total space
    private static long getAvailableSpace(String rootName) {
        // Example: 1000 MB usable out of 8000 MB total leaves 1000 - 160 = 840 MB.
        File root = new File(rootName);
        long space = root.getUsableSpace() - root.getTotalSpace() / 50;
        if (space < 0) {
            space = -1L;
        }
        return space;
    }

    /**
     * Uses apply, so the write finishes in the background, unlike the service's commit; each map
     * entry is stored as a string under its own key.
     */
    public static void recordDownload(Context context, int status, Map<String, String> dataMap) {
        SharedPreferences sPref = context.getSharedPreferences(Const.DOWNLOAD_RECORD_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();

        editor.putInt(Const.DOWNLOAD_STATUS, status);
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }

        editor.apply();
    }

    /**
     * Returns the saved destination path only when the status is 4, which DownloadService writes
     * after an MD5-verified download, and the file still exists; otherwise returns an empty
     * string.
     */
    public static String getApkFilePath(Context context) {
        SharedPreferences sPref = context.getSharedPreferences(Const.DOWNLOAD_RECORD_PREF,
                Context.MODE_PRIVATE);
        // status 4: completed
        if (sPref.getInt(Const.DOWNLOAD_STATUS, 0) == 4) {
            String filePath = sPref.getString(Const.DOWNLOAD_DST_FILE, "");
            if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                return filePath;
            }
        }

        return "";
    }

    /**
     * Returns true only for a paused or stopped record whose temp and config files both still
     * exist, which is a task that can be resumed.
     */
    public static boolean hasRecord(Context context) {
        boolean flag = false;
        SharedPreferences sPref = context.getSharedPreferences(Const.DOWNLOAD_RECORD_PREF,
                Context.MODE_PRIVATE);
        int status = sPref.getInt(Const.DOWNLOAD_STATUS, 0);
        // status 2: paused, 5: stopped
        if (status == 2 || status == 5) {
            String tmpFile = sPref.getString(Const.DOWNLOAD_TMP_FILE, "");
            String cfgFile = sPref.getString(Const.DOWNLOAD_CFG_FILE, "");
            if (new File(tmpFile).exists() && new File(cfgFile).exists()) {
                flag = true;
            }
        }
        return flag;
    }
}
