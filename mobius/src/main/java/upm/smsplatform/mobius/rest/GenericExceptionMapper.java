/*
 * Turns any exception that escapes a Jersey resource into a JSON error response. It logs the
 * exception with its stack trace, chooses an HTTP status, and always sends a body with the code
 * SYSTEM_ERROR.
 */
package upm.smsplatform.mobius.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.rest.model.CampaignResponseJson;

@Provider
public class GenericExceptionMapper implements ExceptionMapper<Exception> {
	final Logger logger = LogManager.getLogger(this.getClass().toString());

	@Override
	public Response toResponse(Exception ex) {
		Response.StatusType type = getStatusType(ex);
		logger.error(ex.getMessage(), ex);

		return Response.status(type.getStatusCode())
			.entity(new CampaignResponseJson("SYSTEM_ERROR"))
			.type("application/json")
			.build();
	}

	private Response.StatusType getStatusType(Throwable ex) {
		// A WebApplicationException keeps the status of its own response, and this package's
		// NotFoundException maps to 404. Anything else, such as a NullPointerException, becomes
		// 500.
		if (ex instanceof WebApplicationException)
			return ((WebApplicationException) ex).getResponse().getStatusInfo();
		else if (ex instanceof NotFoundException)
			return Response.Status.NOT_FOUND;
		return Response.Status.INTERNAL_SERVER_ERROR;
	}
}
