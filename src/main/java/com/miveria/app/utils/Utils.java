/*
 * Formats elapsed time and appends text lines to a log file in external storage.
 */
package com.miveria.app.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {
    private static final String TIME_FORMAT = "HH:mm";
    /**
     * Built once with the locale current at class load.
     */
    public static final SimpleDateFormat sTimeFormat =
            new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());

    /**
     * Takes milliseconds; 125000 gives 125 s, shown as "02:05". Minutes are not capped, so 3600000
     * gives "60:00".
     */
    public static String timestampToString(long timestamp) {
        long elapsedTimeSeconds = timestamp / 1000;
        return String.format("%02d:%02d", elapsedTimeSeconds / 60,
                (elapsedTimeSeconds % 60));
    }

    /**
     * Appends the message plus a line break. Any failure is caught and dropped, so this method
     * never throws and callers get no signal.
     */
    public static void writeToFile(String msg) {
        try {
            File myFile = new File(Environment.getExternalStorageDirectory().toString()
                    + "/log.txt");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            try (BufferedWriter bW = new BufferedWriter(new FileWriter(myFile, true))) {
                bW.append(msg);
                bW.newLine();
                bW.flush();
            }
        } catch (Exception e) {
        }
    }
}
