/*
 * Classifies the running OS by the lowercased os.name prefix, read once; a missing property
 * matches neither check.
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

public final class OSHelper {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    private OSHelper() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }
}
