/*
 * Unchecked exception that the exception mapper turns into an HTTP 404 response.
 */
package upm.smsplatform.mobius.rest;

public class NotFoundException extends RuntimeException {

	private static final long serialVersionUID = -8651280070648868590L;

	public NotFoundException() {
	}

	public NotFoundException(String message) {
		super(message);
	}
}
