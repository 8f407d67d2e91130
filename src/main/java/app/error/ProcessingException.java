/*
 * Checked exception with no behaviour beyond Exception's message-and-cause constructors.
 */
package app.error;

public class ProcessingException extends Exception {

    public ProcessingException() {
        super();
    }

    public ProcessingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
