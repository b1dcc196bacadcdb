/*
 * Resolves message keys to text from the shared "loader" bundle, which starts in English until
 * init replaces it, and fills placeholders with MessageFormat. Lookups never throw: a missing key
 * is logged and comes back as "???key???".
 */
package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class I18NUtil {

    private static final String BUNDLE_BASE_NAME = "loader";
    private static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, Language.EN.getLocale());


    public static void init(Locale locale) {
        try {
            bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale);
        } catch (Exception e) {
            // getBundle throws when no bundle can be found for the locale, so English is used
            // instead.
            bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, Language.EN.getLocale());
        }
    }

    public static String getMessage(String key, Object... args) {
        try {
            String message = bundle.getString(key);
            // The single-argument overload passes null to skip formatting, but a call with no
            // extra arguments gets an empty array and is still formatted; for example, "Hi {0}"
            // with "Bo" gives "Hi Bo".
            if (args != null) {
                message = MessageFormat.format(message, args);
            }
            return message;
        } catch (Exception e) {
            VLog.log("WARN: Missing property for key: " + key);
            return "???" + key + "???";
        }
    }

    public static String getMessage(String key) {
        return getMessage(key, (Object[]) null);
    }

}
