package com.jaltatia.webCollab.desktopSharing.loader.exception;

/**
 * The application descriptor could not be read or is not a valid descriptor.
 */
public class AppDescriptorException extends Exception {

    public AppDescriptorException(String message) {
        super(message);
    }

    public AppDescriptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
