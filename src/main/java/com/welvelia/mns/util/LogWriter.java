package com.welvelia.mns.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends debug text to a log file in the temporary directory, which Android points at the app's
 * cache folder.
 */
public class LogWriter {

    public static void write(String text) {
        File file = new File(System.getProperty("java.io.tmpdir"), "mns_log.txt");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(text);
        } catch (IOException ignored) {
        }
    }
}
