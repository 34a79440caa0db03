/*
 * Shared constants for the theme package: network timeouts, buffer and identifier lengths,
 * preference names and keys, broadcast action strings, server endpoints, download file naming, and
 * a copy of the platform's API level numbers. Nothing here holds state. Other classes read these
 * values, for example Util uses them to pick the object id out of a package name or to find the
 * bundled properties file.
 */
package com.zenlanor.cma.clauncher.common;

import android.os.Build;

public class Const {
    // network
    public static final int CONNECTION_TIMEOUT = 30000;
    public static final int READ_TIMEOUT = 30000;

    public static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Length of a package name that carries an object id. The 34-character PROPERTY_PACKAGE_PREFIX
     * plus the 24-character MONGODB_OBJECTID_LENGTH gives 58, and Util.getObjectId accepts only
     * names of exactly this length.
     */
    public static final int NORMAL_PACKAGE_NAME_LENGTH = 58;
    public static final int MONGODB_OBJECTID_LENGTH = 24;

    public static final String AMR_FILE_NAME = "320.amr";
    /**
     * Util.getObjectId requires a package name to start with this prefix, so changing its length
     * means changing NORMAL_PACKAGE_NAME_LENGTH too.
     */
    public static final String PROPERTY_PACKAGE_PREFIX = "com.zenlanor.cma.clauncher.theme.v";

    // sharedpreference
    public static final String THEME_INFO_PREF = "theme_info";
    public static final String UPLOAD_OBJECT_ID = "obj_id";

    /**
     * Util loads this through PropParser when the package name is too short to hold an id, or when
     * no theme details are cached in preferences.
     */
    public static final String PROPERTIES_FILE_NAME = "customize_theme.properties";
    public static final String ASSETS_PREVIEW_DIR_NAME = "preview"; // the
                                                                    // assets
                                                                    // subdir's
                                                                    // name

    public static final int RECORD_ENTRY_NUM = 3;
    /**
     * Integer.SIZE / Byte.SIZE is 32 / 8 = 4, so a record entry of RECORD_ENTRY_NUM integers takes
     * 4 * 3 = 12 bytes.
     */
    public static final int BYTES_PER_INTEGER = Integer.SIZE / Byte.SIZE;
    public static final int RECORD_ENTRY_SIZE = BYTES_PER_INTEGER * RECORD_ENTRY_NUM;

    // getLatestApk
    public static final String GET_LATEST_APK_SERVER_URL = "http://api.themestore.example/client/apk/getLastestApk.do";
    // current theme detail
    public static final String THEME_DETAIL_SERVER_URL = "http://api.themestore.example/client/theme/detail.do";
    public static final String ACTION_GET_DETAIL = "cyou.cma.clauncher.theme.get.detail";
    public static final String ACTION_THEME_DETAIL_CALLBACK = "cyou.cma.clauncher.theme.detail.callback";

    public static final long UPDATE_UI_INTERVAL = 1000;
    public static final long MODIFIED_INTERVAL = 2000;

    public static final String ACTION_APPLY_THEME_REQUEST_ACTIVE = "cyou.cma.clauncher.theme.apply.active";
    public static final String ACTION_CHECK_VERSION = "cyou.cma.clauncher.theme.check.version";
    public static final String ACTION_CHECK_VERSION_CALLBACK = "cyou.cma.clauncher.theme.version.callback";

    /**
     * Util.validateFile treats any path starting with this prefix as app-private storage and makes
     * the file readable before handing it to the installer.
     */
    public static final String INTERNAL_STORAGE_PREFIX = "/data/data";
    /**
     * These two literals equal the platform's Intent.ACTION_PACKAGE_ADDED and
     * Intent.ACTION_PACKAGE_REMOVED strings.
     */
    public static final String ACTION_PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
    public static final String CLAUNCHER_PKG_NAME = "com.zenlanor.cma.clauncher";
    public static final int CLAUNCHER_NOTIFY_ID = 30808;
    /**
     * API level 15, read from the platform's Build.VERSION_CODES rather than from the local copy
     * below.
     */
    public static final int MINIMUM_SDK_VERSION_CODE = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    public static final String REQUEST_APK_TYPE = "CLauncher";

    /**
     * Names for a download's status and for its temporary, configuration and destination files.
     */
    public static final String DOWNLOAD_STATUS = "status";
    public static final String DOWNLOAD_TMP_FILE = "tmp_file";
    public static final String DOWNLOAD_CFG_FILE = "cfg_file";
    public static final String DOWNLOAD_DST_FILE = "dst_file";

    public static final String DOWNLOAD_RECORD_PREF = "download_record";
    public static final int DOWNLOADS_THREAD_NUM = 3;

    public static final String DOWNLOAD_STORAGE_DIR = "Download";
    public static final String DOWNLOAD_TMP_FILE_SUFFIX = ".tmp";
    public static final String DOWNLOAD_CFG_FILE_SUFFIX = ".cfg";

    /**
     * Local copy of the platform's API level numbers, from BASE = 1 up to JELLY_BEAN_MR2 = 18,
     * with the same values as Android's Build.VERSION_CODES.
     */
    public static class VERSION_CODES {

        public static final int BASE = 1;

        public static final int BASE_1_1 = 2;

        public static final int CUPCAKE = 3;

        public static final int DONUT = 4;

        public static final int ECLAIR = 5;

        public static final int ECLAIR_0_1 = 6;

        public static final int ECLAIR_MR1 = 7;

        public static final int FROYO = 8;

        public static final int GINGERBREAD = 9;

        public static final int GINGERBREAD_MR1 = 10;

        public static final int HONEYCOMB = 11;

        public static final int HONEYCOMB_MR1 = 12;

        public static final int HONEYCOMB_MR2 = 13;

        public static final int ICE_CREAM_SANDWICH = 14;

        public static final int ICE_CREAM_SANDWICH_MR1 = 15;

        public static final int JELLY_BEAN = 16;

        public static final int JELLY_BEAN_MR1 = 17;

        public static final int JELLY_BEAN_MR2 = 18;

        /**
         * Magic version number for a current development build, which has not
         * yet turned into an official release.
         */
        public static final int CUR_DEVELOPMENT = 10000;
    }

}
