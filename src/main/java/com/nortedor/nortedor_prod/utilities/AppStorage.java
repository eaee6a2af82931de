/*
 * Builds paths under the external storage root for the "GroupMessaging" folder. createAppDirectory
 * makes that folder if it is missing, while getVideosDirectory only returns a path ending in a
 * slash and creates nothing.
 */
package com.nortedor.nortedor_prod.utilities;

import android.os.Environment;

import java.io.File;

public class AppStorage {

    public void createAppDirectory() {
        if (!new File(Environment.getExternalStorageDirectory() + "/GroupMessaging").isDirectory()) {
            new File(Environment.getExternalStorageDirectory() + "/GroupMessaging").mkdirs();
        }
    }

    public String getVideosDirectory() {
        return Environment.getExternalStorageDirectory() + "/GroupMessaging/videos/";
    }
}
