package app.errors;

import com.google.android.gms.common.internal.Preconditions;

/**
 * A custom exception that takes a message and a cause, and rejects an empty message.
 */
public final class BlankMessageException extends Exception {
    /**
     * This initializes the message and the cause of the custom exception.
     *
     * @param errorMessage   the message in the exception; must not be empty.
     * @param errorStatement an integer value that is not used.
     * @param cause          the cause of the exception.
     */
    public BlankMessageException(String errorMessage, int errorStatement, Exception cause) {
        super(errorMessage, cause);
        // Java requires the superclass constructor call first, so the message check can only run
        // after super has already stored the message.
        Preconditions.checkNotEmpty(errorMessage, "Provided message must not be empty.");
    }
}
