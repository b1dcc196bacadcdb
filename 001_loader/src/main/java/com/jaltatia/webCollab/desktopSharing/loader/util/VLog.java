/*
 * Writes timestamped, marked log lines to a daily file under the directory named by the
 * aac.temp.dir system property. The writer is created once in the static initializer. If the
 * property is unset or the file cannot be opened, it stays null and every message is dropped, just
 * as when logging is disabled. The warn and error helpers build the text, including stack traces,
 * and each of them passes it through the synchronized log method.
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class VLog {

    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
    private static final DateFormat logDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static final String LOG_MARKER = "[VPRESENT_LOADER]";

    private static Interceptor interceptor = null;
    private static boolean enabled = true;


    static {
        //
        // Determine if logging enabled, via system property
        //
        try {
            String aacTempDir = System.getProperty("aac.temp.dir");
            if (aacTempDir != null) {
                interceptor = new Interceptor(aacTempDir);
            }
        } catch (Exception e) {
            VLog.error(e);
        }
    }

    private VLog() {
    }


    public static void setEnabled(boolean enabled) {
        VLog.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void warn(String msg) {
        log("[WARN] " + msg);
    }

    public static void warn(String msg, Throwable t) {
        StringBuilder builder = new StringBuilder(msg);
        builder.append("\n");
        addStackTrace(builder, t);
        warn(builder.toString());
    }

    public static void error(String msg, Throwable t) {
        StringBuilder builder = new StringBuilder("[ERROR] ");
        // A null or empty message leaves only the "[ERROR] " prefix ahead of the trace.
        if (msg != null && !msg.isEmpty()) {
            builder.append(msg);
        }
        builder.append("\n");
        addStackTrace(builder, t);

        log(builder.toString());

    }

    public static void error(Throwable t) {
        error(null, t);
    }

    private static void addStackTrace(StringBuilder builder, Throwable t) {
        StringWriter writer = new StringWriter();
        // A null t throws NullPointerException here; the printed trace includes the class,
        // message, frames and causes.
        t.printStackTrace(new PrintWriter(writer));
        String stackTrace = writer.toString();
        builder.append(stackTrace);
    }


    public static void log(String msg) {
        log(msg, null);
    }

    public static synchronized void log(String msg, Throwable t) {
        if (enabled && interceptor != null) {
            // Each line looks like "14:03:07,250 [VPRESENT_LOADER] [WARN] text".
            interceptor.println(dateFormat.format(new Date()) + " " + LOG_MARKER + " " + msg);
            if (t != null) {
                StringBuilder builder = new StringBuilder();
                addStackTrace(builder, t);
                interceptor.print(builder.toString());
            }
        }
    }


    private static class Interceptor {
        private final PrintWriter logWriter;

        Interceptor(String aacTempDir) throws IOException {
            // The name ends with the current day as yyyyMMdd, so each day gets its own file, and
            // append mode keeps earlier lines written on the same day.
            String logFileName = aacTempDir + File.separator + "loader.log." + logDateFormat.format(new Date());
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFileName, true)));
        }

        public void println(String s) {
            logWriter.println(s);
            // Flushing after every write keeps the file current even if the process ends without
            // the writer being closed.
            logWriter.flush();
        }

        public void print(Object obj) {
            logWriter.print(String.valueOf(obj));
            logWriter.flush();
        }

    }

}
