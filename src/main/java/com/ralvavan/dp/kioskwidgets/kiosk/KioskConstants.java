/*
 * Resolves three static directory paths (covers, issues and a legacy root) and joins file names
 * onto them. Each build method initializes its directory on first use from the Context's external
 * cache or files directory, creating it with mkdirs. When Android reports no external directory,
 * it falls back to a fixed mnt/sdcard path. The fields are public and static, so once set they are
 * shared by every caller until an init method runs again.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import java.io.File;

public class KioskConstants {

    public static String PATH_DIR;
    public static String COVERS_DIR;
    public static String LEGACY_PATH_DIR;

	public static String buildCoverFilePath(Context context, String filename) {
        if (COVERS_DIR == null) {
            initCoversDir(context);
        }
        // Each directory string already ends with File.separator, so the joined path holds two
        // separators before the file name.
        return COVERS_DIR + File.separator + filename;
	}

    public static String buildIssueFilePath(Context context, String filename) {
        if (PATH_DIR == null) {
            initPathDir(context);
        }
        return PATH_DIR + File.separator + filename;
    }

    public static String buildLegacyIssueFilePath(Context context, String filename) {
        if (LEGACY_PATH_DIR == null) {
            initLegacyPathDir(context);
        }
        return LEGACY_PATH_DIR + File.separator + filename;
    }

    public static void initCoversDir(Context context) {
        if (context.getExternalCacheDir() != null) {
            COVERS_DIR = context.getExternalCacheDir().getAbsolutePath() + File.separator + "covers" + File.separator;
            new File(COVERS_DIR).mkdirs();
        } else {
            COVERS_DIR = "mnt" + File.separator + "sdcard" + File.separator;
        }
    }

    public static void initPathDir(Context context) {
        if (context.getExternalFilesDir(null) != null) {
            PATH_DIR = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "issues" + File.separator;
            new File(PATH_DIR).mkdirs();
        } else {
            PATH_DIR = "mnt" + File.separator + "sdcard" + File.separator;
        }
    }

    public static void initLegacyPathDir(Context context) {
        if (context.getExternalCacheDir() != null) {
            LEGACY_PATH_DIR = context.getExternalCacheDir().getAbsolutePath() + File.separator;
            if (PATH_DIR == null) {
                initPathDir(context);
            }
            // This creates the issues directory, not LEGACY_PATH_DIR, which is why PATH_DIR is
            // initialized first when still null.
            new File(PATH_DIR).mkdirs();
        } else {
            LEGACY_PATH_DIR = "mnt" + File.separator + "sdcard" + File.separator;
        }
    }
}
