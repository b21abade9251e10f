/*
 * Gives request-validation failures their own ApiException subtype to catch; the constructors just
 * hand message and cause to the parent.
 */
package upm.smsplatform.mobius.api;

public class ApiRequestValidationException extends ApiException {

    public ApiRequestValidationException() {
    }

    public ApiRequestValidationException(String message) {
        super(message);
    }

    public ApiRequestValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiRequestValidationException(Throwable cause) {
        super(cause);
    }
}
