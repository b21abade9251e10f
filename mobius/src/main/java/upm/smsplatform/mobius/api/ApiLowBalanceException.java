/*
 * Declares a distinct ApiException subtype that callers can catch separately; each constructor
 * only forwards its message and cause upward.
 */
package upm.smsplatform.mobius.api;

public class ApiLowBalanceException extends ApiException {

    public ApiLowBalanceException() {
    }

    public ApiLowBalanceException(String message) {
        super(message);
    }

    public ApiLowBalanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApiLowBalanceException(Throwable cause) {
        super(cause);
    }
}
