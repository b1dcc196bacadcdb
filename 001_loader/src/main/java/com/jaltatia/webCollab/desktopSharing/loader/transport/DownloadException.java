package com.jaltatia.webCollab.desktopSharing.loader.transport;

import java.io.IOException;

/**
 * A failed HTTP request, with the response code the server gave (-1 when there was none).
 */
public class DownloadException extends IOException {

    private final int httpResponseCode;

    public DownloadException(String message, Throwable cause, int httpResponseCode) {
        super(message, cause);
        this.httpResponseCode = httpResponseCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }
}
