package com.sytavik.knxpressoshelly;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the log files into the shared Download folder, under _sytaVik/Logger/, the folder that
 * the older Android versions log into directly.
 */
public class Files_sytaVik_PlugIn {
    private static final String TAG = "Files_sytaVik_PlugIn : ";

    public Files_sytaVik_PlugIn(Context context) {
    }

    /**
     * A copy of the same name is replaced.
     */
    public void copyLoggerFiles(File[] files) {
        if (files == null) {
            MainApplication.Logger.error(TAG + "keine Logdateien zum kopieren");
            return;
        }
        File ziel = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger/");
        if (!ziel.isDirectory() && !ziel.mkdirs()) {
            MainApplication.Logger.error(TAG + "Ordner {} kann nicht angelegt werden", ziel);
            return;
        }
        for (File file : files) {
            if (!file.isFile()) continue;
            try {
                Files.copy(file.toPath(), new File(ziel, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                MainApplication.Logger.info(TAG + "{} nach {} kopiert", file.getName(), ziel);
            } catch (IOException e) {
                MainApplication.Logger.error(TAG + "Fehler beim kopieren von {} e:{}", file.getName(), String.valueOf(e));
            }
        }
    }
}
