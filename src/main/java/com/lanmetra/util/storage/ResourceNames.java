package com.lanmetra.util.storage;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;

/**
 * Folders of the app's stored resources, one per resource type (e.g. "AudioTrack").
 */
public class ResourceNames {

    /**
     * The absolute path of the type's folder in the app's storage, created when missing.
     */
    public static String getFolderName(String type) {
        File dir = new File(TheChurchApp.getAppContext().getFilesDir(), type);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Downloads can be kept only when the download folder can be written.
     */
    public static boolean isDownloadAvailable() {
        return new File(getFolderName("AudioTrack")).canWrite();
    }
}
