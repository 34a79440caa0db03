/*
 * Static helpers used across the theme package: they check external storage and network state,
 * read screen metrics, and load preview images from the assets. Theme details flow two ways.
 * updateProperties caches a ThemeModel in the theme_info preferences and sets a valid flag, and
 * getThemeDetail returns that cache as a Bundle, falling back to the bundled properties file until
 * the flag is set. getObjectId takes the object id from the package name or, for a short name,
 * from the properties file. installApk launches the package installer only after validateFile has
 * checked the file and made internal-storage files readable.
 */
package com.zenlanor.cma.clauncher.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenlanor.cma.clauncher.download.DownloadUtil;
import com.zenlanor.cma.clauncher.theme.ThemeModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Util {

    /**
     * A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable here.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns false when there is no ConnectivityManager, no active network, or an active network
     * that is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if ((networkInfo != null) && networkInfo.isConnected()) {

                return true;
            }
        }

        return false;
    }

    /**
     * A name shorter than 58 characters is replaced by the "package" property from the bundled
     * file. Only a 58-character name starting with the prefix yields an id, which is the last 24
     * characters: substring(34, 58), just what follows the 34-character prefix. Any other name
     * gives the empty string.
     */
    public static String getObjectId(Context context) {
        String pkgName = context.getPackageName();
        if (pkgName.length() < Const.NORMAL_PACKAGE_NAME_LENGTH) {
            PropParser parser = new PropParser(context);
            parser.load(Const.PROPERTIES_FILE_NAME);
            pkgName = parser.get("package");
        }

        String objectId = "";
        if (pkgName.length() == Const.NORMAL_PACKAGE_NAME_LENGTH
                && pkgName.startsWith(Const.PROPERTY_PACKAGE_PREFIX)) {
            int len = pkgName.length();
            objectId = pkgName.substring(len - Const.MONGODB_OBJECTID_LENGTH, len);
        }
        return objectId;
    }

    /**
     * Chooses the external storage root when it is mounted, otherwise an app-private directory
     * from getDir. Returns null when the directory is missing and cannot be created. The returned
     * File itself is not created, so callers create or write it.
     */
    public static File makeStoreFile(Context ctx, String relativePath, String fileName) {
        File fileDir = null;
        if (Util.isExternalStorageAvailable()) {
            fileDir = new File(Environment.getExternalStorageDirectory(), relativePath);
        } else {
            fileDir = ctx.getDir(relativePath, Context.MODE_PRIVATE);
        }

        if (!fileDir.isDirectory() && !fileDir.mkdirs()) {
            return null;
        }

        return new File(fileDir, fileName);
    }

    /**
     * Returns null when listing fails, because the IOException is swallowed. The names come back
     * relative to the preview subdirectory.
     */
    public static String[] getAssetsImageArray(Context context) {
        String[] prevImgArr = null;
        try {
            prevImgArr = context.getAssets().list(Const.ASSETS_PREVIEW_DIR_NAME);
        } catch (IOException e) {
        }
        return prevImgArr;
    }

    /**
     * Returns null for a null context, an empty path, an asset that cannot be opened, or data that
     * BitmapFactory cannot decode.
     */
    public static Bitmap getBitmapFromAssets(Context context, String filePath) {
        Bitmap bitmap = null;
        if (context == null || TextUtils.isEmpty(filePath)) {
            return null;
        }

        AssetManager am = context.getAssets();
        InputStream in = null;
        try {
            in = am.open(filePath);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
        }

        return bitmap;
    }

    /**
     * This method and the two below return 0 for a null context instead of throwing.
     */
    public static int getScreenWidth(Context context) {
        if (context == null)
            return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        if (context == null)
            return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static float getScreenDensity(Context context) {
        if (context == null)
            return 0;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    /**
     * Strips braces and double quotes, then keeps the text between the first and second colon. For
     * example, {"name":"Cute"} becomes name:Cute and then Cute, while {"a":"b","c":"d"} gives
     * "b,c". A null argument throws NullPointerException.
     */
    public static String formatCategory(String rawStr) {
        String retStr = rawStr.replaceAll("\\{|\"|\\}", "");
        if (retStr.contains(":"))
            retStr = retStr.split(":")[1];
        return retStr;
    }

    /**
     * Setting "valid" makes getThemeDetail read these values instead of the properties file.
     * apply() writes to disk asynchronously.
     */
    public static void updateProperties(Context context, ThemeModel model) {
        SharedPreferences sPref = context.getSharedPreferences(Const.THEME_INFO_PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("title", model.getTitle());
        editor.putString("author", model.getAuthor());
        editor.putString("category", model.getCategory());
        editor.putString("date", model.getDate());
        editor.putString("description", model.getDescription());
        editor.putInt("downloads", model.getDownloads());
        editor.putBoolean("valid", true);
        editor.apply();
    }

    /**
     * "type" is always "text". Cached keys that are missing fall back to defaults such as
     * "Unknown" and "Anonymous". The properties path always reports 0 downloads and passes the
     * category through formatCategory.
     */
    public static Bundle getThemeDetail(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("type", "text");

        SharedPreferences sPref = context.getSharedPreferences(Const.THEME_INFO_PREF,
                Context.MODE_PRIVATE);
        if (sPref.getBoolean("valid", false)) {
            bundle.putString("title",
                    sPref.getString("title", "Unknown"));
            bundle.putString("author",
                    sPref.getString("author", "Anonymous"));
            bundle.putString("category",
                    sPref.getString("category", ""));
            bundle.putString("date",
                    sPref.getString("date", ""));
            bundle.putInt("downloads",
                    sPref.getInt("downloads", 0));
            bundle.putString("description",
                    sPref.getString("description", ""));
        } else {
            PropParser parser = new PropParser(context);
            parser.load(Const.PROPERTIES_FILE_NAME);
            bundle.putString("title", parser.get("title"));
            bundle.putString("author", parser.get("author"));
            bundle.putString("category",
                    Util.formatCategory(parser.get("category")));
            bundle.putString("date", parser.get("date"));
            bundle.putInt("downloads", 0);
            bundle.putString("description", parser.get("description"));
        }
        return bundle;
    }

    /**
     * Does nothing if validation fails. FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a
     * non-Activity context.
     */
    public static void installApk(Context ctx, File file) {
        if (validateFile(ctx, file)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(Uri.fromFile(file), type);
            ctx.startActivity(intent);
        }
    }

    /**
     * Returns false for a null or missing file. Paths under /data/data get chmod 644 up to three
     * times: retryTime goes 2, 1, 0, -1, and the loop stops at -1 or at the first success. The
     * last chmod result is returned, and other paths return true.
     */
    private static boolean validateFile(Context ctx, File file) {
        if (file == null || !file.exists()) {
            return false;
        }

        boolean result = true;
        String filePath = file.getPath();
        // files in internal storage must be made readable for the package installer
        if (filePath.startsWith(Const.INTERNAL_STORAGE_PREFIX)) {
            int retryTime = 2;
            do {
                result = DownloadUtil.chmod("644", filePath);
                retryTime--;
            } while (!result && retryTime >= 0);
        }

        return result;
    }
}
