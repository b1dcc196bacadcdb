/*
 * Writes timestamped lines tagged with the thread name to a day-named file under the directory in
 * the "aac.temp.dir" system property. Every level method passes its text to the synchronized
 * log(msg, t). That method does nothing unless logging is enabled and the file was opened when the
 * class loaded.
 */
package com.jaltatia.webCollab.desktopSharing.tunnel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple tunnel logger writing into a log file in the directory given by the "aac.temp.dir" system property.
 *
 */
public final class VLog {

	/**
	 * Dates format
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
	/**
	 * The file name's date is taken once, when the class loads, so a long run keeps writing to
	 * that one file.
	 */
	private static final DateFormat logDateFormat = new SimpleDateFormat("yyyyMMdd");
	private static final String LOG_MARKER = "[VPRESENT_TUNNEL]";
	private static Interceptor interceptor = null;

	static {
		try {
			// Without this property no file is opened, interceptor stays null, and every log call
			// becomes a no-op.
			String aacTempDir = System.getProperty("aac.temp.dir");
			if (aacTempDir != null) {
				// If opening the file throws, interceptor stays null and logging stays off for the
				// whole run.
				interceptor = new Interceptor(aacTempDir);
			}
		} 
		catch (Exception e) {
			error(e);
		}
	}

	private VLog() {}

	private static boolean enabled = true;

	public static void setEnabled(boolean enabled) {
		VLog.enabled = enabled;
	}
		
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void debug(String msg) {
		log("[DEBUG] " + msg);
	}

	public static void info(String msg) {
		log("[INFO] " + msg);
	}
	
	public static void warn(String msg) {
		log("[WARN] " + msg);
	}

	public static void warn(String msg, Throwable t) {
		// The "[WARN] " prefix is added by warn(String), so the entry reads "[WARN] msg", then a
		// newline, then the stack trace.
		StringBuilder builder = new StringBuilder(msg);
		builder.append("\n");
		addStackTrace(builder, t);
		warn(builder.toString());
	}
	
    public static void error(String msg, Throwable t) {
    	StringBuilder builder = new StringBuilder("[ERROR] ");
        // A null or empty message leaves just "[ERROR] ", a newline and the trace;
        // error(Throwable) relies on this.
        if(msg != null && !msg.isEmpty()) {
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
        // t must not be null here, or this line throws NullPointerException.
        t.printStackTrace(new PrintWriter(writer));
        String stackTrace = writer.toString();
        builder.append(stackTrace);
	}
    
    public static void log(String msg) {
        log(msg, null);
    }

    /**
     * Logs message into the tunnel log file
     *
     * @param msg message
     */
    public static synchronized void log(String msg, Throwable t) {
    	// Being synchronized serializes use of the shared SimpleDateFormat, which is not
    	// thread-safe, and of the writer, so lines from different threads never interleave.
    	if (enabled && interceptor != null) {
	        // For example, info("x") on thread "main" writes "[main][HH:mm:ss,SSS]
	        // [VPRESENT_TUNNEL] [INFO] x".
	        interceptor.println("[" + Thread.currentThread().getName() + "][" + dateFormat.format(new Date()) + "] " + LOG_MARKER + " " + msg);
	        if(t != null) {
	        	StringBuilder builder = new StringBuilder();
	        	addStackTrace(builder, t);
	        	interceptor.print(builder.toString());
	        }
    	}
    }

    private static class Interceptor {
        private final PrintWriter logWriter;
        
        Interceptor(String aacTempDir) throws IOException {
        	String logFileName = aacTempDir + File.separator + "tunnel.log." + logDateFormat.format(new Date());
            // The file is opened in append mode, so a restart on the same day adds to the existing
            // file.
            logWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFileName, true)));
        }

        public void println(String s){
            // Flushing after each write puts every line on disk at once, even when the process
            // then ends through System.exit.
            logWriter.println(s);
            logWriter.flush();
        }

        public void print(Object obj){
            logWriter.print(String.valueOf(obj));
            logWriter.flush();
        }
    }
}
