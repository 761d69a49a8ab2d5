/*
 * Static helpers for the error counter stored under "errorTimes", millisecond and second
 * conversion used by the timer classes, asset text reading, byte padding, and the full data reset.
 * The preference helpers read AppPreferences.preferences directly. That field must already be set,
 * which PreferenceStore.getInstance does through getDefaultPreferences. clearAppData first resets
 * several keys and then deletes the direct contents of the app's data folders.
 */
package cn.com.brivotia.mobileotp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.com.brivotia.mobileotp.AppPreferences;
import cn.com.brivotia.mobileotp.MyApplication;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helpers over the app's preferences, assets, files and screen.
 */
public class AppUtils {

    public static int getErrorTimes() {
        // Returns 0 when the counter has never been written.
        return AppPreferences.preferences.getInt("errorTimes",0);
    }

    public static long toSeconds(long time) {
        // Integer division drops the remainder: 1999 ms gives 1 s.
        return time / 1000;
    }
    /**
     * Lines are joined with no separator between them. On an IOException the text read so far is
     * returned, which may be empty.
     */
    public static String readAssetText(String filePath, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(filePath)));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    public static void setErrorTimes(int errorTimes) {
        // Stored as an int, so it must be read back with getInt, as getErrorTimes does.
        AppPreferences.preferences.edit().putInt("errorTimes",errorTimes).apply();
    }

    public static void clearAppData(Context context) {
        // /data/data/packagename
        String appDir = context.getFilesDir().getParent();

        // These keys are reset through the in-memory preferences object first, because deleting
        // the XML files below does not clear that object.
        PreferenceStore.getInstance(context).put("passWord","");
        AppUtils.setErrorTimes(0);
        // The 0 here is an Integer, so unlockingTime is stored as an int, while lockTime's 0L is
        // stored as a long.
        PreferenceStore.getInstance(context).put("unlockingTime",0);
        PreferenceStore.getInstance(context).put("isOpenPrivacyPolicyDescription",Boolean.FALSE);
        PreferenceStore.getInstance(context).put("lockTime",0L);
        PreferenceStore.getInstance(context).put("finger_open",Boolean.FALSE);
        // Each listed folder is emptied of its direct entries only. File.delete returns false,
        // without throwing, for anything it cannot remove.
        File preferenceFiles = new File(appDir+"/shared_prefs");
        if (preferenceFiles.exists()) {
            File[] preferenceFile = preferenceFiles.listFiles();
            for (int i=0;i<preferenceFile.length;i++) {
                preferenceFile[i].delete();
            }
        }

        File cacheFiles = context.getCacheDir();
        if (cacheFiles.exists()) {
            File[] cacheFile = cacheFiles.listFiles();
            for (int i=0;i<cacheFile.length;i++) {
                cacheFile[i].delete();
            }
        }

        File fileFiles = new File(appDir+"/files");
        if (fileFiles.exists()) {
            File[] file = fileFiles.listFiles();
            for (int i=0;i<file.length;i++) {
                file[i].delete();
            }
        }

        File dataFiles = new File(appDir+"/databases");
        if (dataFiles.exists()) {
            File[] data = dataFiles.listFiles();
            for (int i=0;i<data.length;i++) {
                data[i].delete();
            }
        }
        ((MyApplication) context.getApplicationContext()).finishAll();
    }


    /**
     * Copies src into an array of exactly targetLength and fills the remaining slots with 0x01. A
     * longer src is cut off. For example, src {7,8} with targetLength 4 gives {7,8,1,1}.
     */
    public static byte[] padBytes(byte[] src, int targetLength) {
        byte[] target = new byte[targetLength];
        for (int i = 0; i < targetLength; i++) {
            target[i] = (i < src.length) ? src[i] : 0x01;
        }
        return target;
    }

    public static long toMillis(long seconds) {
        // 30 seconds gives 30000 milliseconds.
        return seconds * 1000;
    }

    public static int[] getScreenSize(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        // Returns width then height, in pixels, of the default display.
        return new int[] { displayMetrics.widthPixels, displayMetrics.heightPixels };
    }

    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }



}
