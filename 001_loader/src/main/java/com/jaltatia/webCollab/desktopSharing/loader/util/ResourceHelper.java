package com.jaltatia.webCollab.desktopSharing.loader.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * Returns the value of a query parameter of the url, e.g. "de_DE" for "lang" in ".../app.jnlp?lang=de_DE",
     * or null when the url has no such parameter.
     */
    public static String getParameter(URL url, String name) {
        String query = url.getQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                int separatorIdx = param.indexOf('=');
                if (separatorIdx > 0 && param.substring(0, separatorIdx).equals(name)) {
                    return param.substring(separatorIdx + 1);
                }
            }
        }
        return null;
    }

    public static String readFileAsString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
