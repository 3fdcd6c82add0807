package app.model.error;

import org.nelbds.nglite.exception.NGLiteException;

/**
 * Raised when a model or a delegate cannot be loaded.
 */
public class ModelLoadException extends NGLiteException {
    public ModelLoadException(String message) {
        super(message);
    }
}
