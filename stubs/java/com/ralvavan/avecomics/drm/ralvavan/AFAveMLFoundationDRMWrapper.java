// Stand-in for the release-folder DRM wrapper of the AVE comics DRM (not served). It opens no
// protected release: a release folder that holds an unencrypted comic (its comicInfo.proj
// readable as XML) is used as it is, any other folder is refused with null.
package com.ralvavan.avecomics.drm.ralvavan;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;

public class AFAveMLFoundationDRMWrapper {

    /**
     * Folder of the comic files of a release, or null when none can be opened.
     */
    public String loadZavePathFromRelease(Context context, String app, String usr, String key, String releaseFolder) {
        if (releaseFolder == null)
            return null;
        String path = releaseFolder.startsWith("file://") ? releaseFolder.substring(7) : releaseFolder;
        File info = new File(path, "comicInfo.proj");
        byte[] head = new byte[1];
        try {
            FileInputStream in = new FileInputStream(info);
            try {
                if (in.read(head) != 1 || head[0] != '<')
                    return null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
        return releaseFolder;
    }
}
