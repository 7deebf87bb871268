/*
 * Sets up SLF4J logging at app start: it sets two system properties for the log directory and file
 * name, then fetches the shared Logger and the logback root logger. The root level starts at INFO
 * and can be changed later through setLoggerLevel.
 */
package com.sytavik.knxpressoshelly;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import ch.qos.logback.classic.Level;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication extends Application {
    public static Logger Logger;
    private final static String TAG = "MainApplication : ";
    private static ch.qos.logback.classic.Logger rootLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both properties are set before LoggerFactory is first called below.
        System.setProperty(getString(R.string.key_LogHome), getPfadLogger());
        System.setProperty(getString(R.string.key_Filneme_Log), getString(R.string.app_name) +"_log");
        Logger = LoggerFactory.getLogger("");
        rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

        setLoggerLevel("INFO");
    }

    /**
     * Does nothing until onCreate has set rootLogger, or when given null; logback maps an unknown
     * level name to DEBUG.
     */
    static void setLoggerLevel(String Loggerlevel) {
        if (rootLogger == null || Loggerlevel == null) return;
        // Logged at error level so the change shows under any threshold except OFF.
        MainApplication.Logger.error(TAG + "Loggerlevel nach {} geändert", Loggerlevel);
        rootLogger.setLevel(Level.toLevel(Loggerlevel));
    }

    private String getPfadLogger(){
        // API 29 and up use the app-specific external files directory, older versions a public
        // external storage folder; both paths end with a separator.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return getExternalFilesDir("") + File.separator;
        } else {
            return Environment.getExternalStoragePublicDirectory("_sytaVik/Logger/") + File.separator;
        }
    }
}
