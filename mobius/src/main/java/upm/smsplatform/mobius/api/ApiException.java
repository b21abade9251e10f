package upm.smsplatform.mobius.api;

/**
 * Checked base of the HTTP API failures; subclasses tell request validation and low balance
 * apart.
 */
public class ApiException extends Exception {

    /**
     * Leaves the message and cause null.
     */
    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
