package upm.smsplatform.mobius;

import javax.servlet.MultipartConfigElement;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.services.ConfigurationService;
import upm.smsplatform.mobius.services.MobiusApiService;
import upm.smsplatform.mobius.services.MobiusService;
import upm.smsplatform.mobius.servlet.ApiServlet;

/**
 * Starts the service: the control API (Jersey, under spring.jersey.application-path), the HTTP API
 * servlet under /api/v1 and the STOMP endpoint /stomp.
 */
@SpringBootApplication
public class MobiusApplication {
    public static void main(String[] args) {
        SpringApplication.run(MobiusApplication.class, args);
    }

    // The servlet is registered by hand: asynchronous, because sending answers from another
    // thread, and with the multipart settings, because uploads are read with getParts.
    @Bean
    public ServletRegistrationBean<ApiServlet> apiServlet(@Qualifier("dao") MobiusDAO dao,
                                                          @Qualifier("configuration-service") ConfigurationService configurationService,
                                                          @Qualifier("mobius-service") MobiusService mobiusService,
                                                          @Qualifier("configuration") Configuration configuration,
                                                          @Qualifier("mobius-api-service") MobiusApiService mobiusApiService,
                                                          MultipartConfigElement multipartConfigElement) {
        ServletRegistrationBean<ApiServlet> registration = new ServletRegistrationBean<>(
                new ApiServlet(dao, configurationService, mobiusService, configuration, mobiusApiService), "/api/v1/*");
        registration.setAsyncSupported(true);
        registration.setMultipartConfig(multipartConfigElement);
        return registration;
    }
}
