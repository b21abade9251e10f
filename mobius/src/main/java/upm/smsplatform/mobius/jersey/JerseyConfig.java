/*
 * Jersey setup found as a Spring component; it registers Spring's request-context filter, the
 * campaign resource and the mapper that turns uncaught exceptions into JSON errors.
 */
package upm.smsplatform.mobius.jersey;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.spring.scope.RequestContextFilter;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.rest.GenericExceptionMapper;
import upm.smsplatform.mobius.rest.Mobius;

@Component
public class JerseyConfig extends ResourceConfig {
	public JerseyConfig() {
		register(RequestContextFilter.class);
		register(Mobius.class);
		register(GenericExceptionMapper.class);
	}
}
