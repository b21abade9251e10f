/*
 * Exposes campaign control as JSON POST endpoints under /campaign/{id}, each handing off to one of
 * three Spring services. Start, stop and update_params go to the campaign service, archiving goes
 * to the API service, and the conversation endpoints go to the incoming-messages service. Each
 * endpoint maps the service's boolean or Optional result to a status string. Service exceptions
 * reach the registered exception mapper, except in setConversationResultItem, which catches them
 * itself.
 */
package upm.smsplatform.mobius.rest;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.rest.model.CampaignJson;
import upm.smsplatform.mobius.rest.model.CampaignResponseJson;
import upm.smsplatform.mobius.rest.model.ConversationMessageJson;
import upm.smsplatform.mobius.rest.model.ConversationResultItemJson;
import upm.smsplatform.mobius.rest.model.ConversationStateJson;
import upm.smsplatform.mobius.rest.model.RestApiResponse;
import upm.smsplatform.mobius.services.MobiusApiService;
import upm.smsplatform.mobius.services.MobiusIncomingMessagesService;
import upm.smsplatform.mobius.services.MobiusService;
import upm.smsplatform.mobius.services.executor.CampaignRunExecutor;

@Path("/campaign")
@Component
public class Mobius {

	public Mobius() {
	}

	final Logger logger = LogManager.getLogger(getClass().getName());

	/**
	 * Each qualifier selects the bean by name, so a bean must be registered under exactly that
	 * name for injection to succeed.
	 */
	@Autowired
	@Qualifier("mobius-service")
	private MobiusService service;

	@Autowired
	@Qualifier("mobius-api-service")
	private MobiusApiService mobiusApiService;

	@Autowired
	@Qualifier("mobius-incoming-messages-service")
	private MobiusIncomingMessagesService mobiusIncomingMessagesService;

	@POST
	@Path("/{id}/start")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CampaignResponseJson start(@PathParam("id") Integer id, CampaignJson submit) {
		// The request body is read only for this debug line and may be absent; the guard skips
		// reading it unless debug logging is enabled.
		if (logger.isDebugEnabled()) {
			logger.debug("Start campaign (ID: {}, WebUserId: {}).", id, submit != null ? submit.getWebUserId() : null);
		}
		MobiusService.StartCampaignResult result = service.startCampaign(id);
		CampaignResponseJson response = new CampaignResponseJson("OK");
		// If the service returns no executor, the reply is still OK but carries no campaign run
		// id.
		if (result.getCampaignRunExecutor().isPresent()) {
			CampaignRunExecutor executor = result.getCampaignRunExecutor().get();
			response.setCampaignRunId(executor.getCampaignRun().getCampaignRunId());
		}
		return response;
	}

	@POST
	@Path("/{id}/stop")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CampaignResponseJson stop(@PathParam("id") Integer id, CampaignJson submit) {
		Optional<Integer> result = service.stopCampaign(id);
		if (result.isPresent()) {
			// The service's integer is passed on as the second argument of the OK response. An
			// empty result yields CAMPAIGN_NOT_RUNNING.
			return new CampaignResponseJson("OK", result.get());
		} else {
			return new CampaignResponseJson("CAMPAIGN_NOT_RUNNING");
		}
	}

	@POST
	@Path("/{id}/update_params")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CampaignResponseJson updateParams(@PathParam("id") Integer id, CampaignJson submit) {
		// The request body is ignored; only the path id reaches the service.
		service.syncCampaignUpdate(id);
		return new CampaignResponseJson("OK");
	}

	@POST
	@Path("/{id}/archive-api-campaign")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public CampaignResponseJson archiveApiCampaign(@PathParam("id") Integer id, CampaignJson submit) {
		if (mobiusApiService.archiveApiCampaign(id)) {
			return new CampaignResponseJson("OK");
		} else {
			return new CampaignResponseJson("ERROR");
		}
	}

	@POST
	@Path("/{id}/send-conversation-message")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RestApiResponse sendConversationMessage(@PathParam("id") Integer campaignId, ConversationMessageJson message) {
		// A missing body leaves message null, so the getter throws and the exception mapper
		// answers SYSTEM_ERROR instead of FAILED.
		if (mobiusIncomingMessagesService.sendConversationMessage(campaignId, message.getConversationId(), message.getPhoneNumber(), message.getMessage())) {
			return new RestApiResponse("OK");
		} else {
			return new RestApiResponse("FAILED");
		}
	}

	@POST
	@Path("/{id}/set-conversation-state")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RestApiResponse setConversationState(@PathParam("id") Integer campaignId, ConversationStateJson state) {
		if (mobiusIncomingMessagesService.setConversationState(campaignId, state.getConversationId(), state.getPhoneNumber(), state.getState())) {
			return new RestApiResponse("OK");
		} else {
			return new RestApiResponse("FAILED");
		}
	}

	@POST
	@Path("/{id}/set-conversation-result-item")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public RestApiResponse setConversationResultItem(@PathParam("id") Integer campaignId, ConversationResultItemJson resultItem) {
		// Runtime errors, including those from a null body, become FAILED with a normal response
		// instead of going to the mapper. A false result from the service becomes
		// VALIDATION_FAILED.
		try {
			boolean valid = mobiusIncomingMessagesService.updateLead(campaignId, resultItem.getConversationId(), resultItem.getPhoneNumber(), resultItem.getPosition(), resultItem.getValue());
			if (valid) {
				return new RestApiResponse("OK");
			} else {
				return new RestApiResponse("VALIDATION_FAILED");
			}
		} catch (RuntimeException ex) {
			logger.error("Error", ex);
			return new RestApiResponse("FAILED");
		}
	}

	public MobiusService getService() {
		return service;
	}

	/**
	 * Replaces the campaign service used by start, stop and update_params, overriding the injected
	 * bean.
	 */
	public void setService(MobiusService service) {
		this.service = service;
	}
}
