/*
 * Checks that the copylogs command copies the app's current log file into
 * Download/_sytaVik/Logger, and that the title of the notification's action switches to its OK
 * text and then back. Logback is set up again first, so that its file appender writes into this
 * test's app folders. The test reads the folder and file name back from system properties whose
 * keys are string resources.
 */
package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/** The notification's action copies the log files. */
public class LogFilesTest extends AppTestBase {

    @Test
    public void copyActionCopiesTheLogFileAndRestoresItsLabel() throws Exception {
        // Logback reads its configuration once a process; each test's app has its own folders.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        // autoConfig reloads the configuration, which resolves the log folder and file name again
        // for this run.
        new ContextInitializer(context).autoConfig();
        launch();
        ServiceFramework service = start.service.get();
        File log = new File(System.getProperty(service.getString(R.string.key_LogHome)),
                System.getProperty(service.getString(R.string.key_Filneme_Log)) + ".log");
        assertTrue(log.getPath(), log.isFile());

        start.command("copylogs");

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "_sytaVik/Logger/" + log.getName());
        String copied = Files.readString(copy.toPath());
        assertTrue(copied.contains("Starte Service"));
        // The copy only has to be a prefix of the log, because logging goes on after the copy is
        // made.
        assertTrue(Files.readString(log.toPath()).startsWith(copied));
        assertEquals(service.getString(R.string.notification_text_copy_Logger_Files_OK), start.notification().actions[0].title);
        // After start.pass(1000) the label must be back to the plain copy text.
        start.pass(1000);
        assertEquals(service.getString(R.string.notification_text_copy_Logger_Files), start.notification().actions[0].title);
    }
}
