package org.nelbds.nglite.exception;

/**
 * Raised when an operation is not supported for a tensor or model.
 */
public class NGLiteException extends Exception {
    public NGLiteException(String message) {
        super(message);
    }
}
