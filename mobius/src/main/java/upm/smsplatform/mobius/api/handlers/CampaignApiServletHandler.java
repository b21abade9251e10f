/*
 * Handles the campaign API: listing a customer's API campaigns, creating a campaign after a chain
 * of checks, and archiving a campaign by an ID taken from the URL. Creation parses the request
 * into a Campaign, then rejects it if any of its hashtags already names a template for this
 * customer. It also needs a country capability for the country and connection pair, a connection
 * owned by the same customer, and, when an attachment is named, a record in the DAO, a file in the
 * store folder and a size within the capability's limit. Each failed check sends a 400 and returns
 * before anything is stored.
 */
package upm.smsplatform.mobius.api.handlers;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;

import upm.smsplatform.mobius.Configuration;
import upm.smsplatform.mobius.api.ApiRequestValidationException;
import upm.smsplatform.mobius.api.serialization.ApiCampaignParser;
import upm.smsplatform.mobius.api.serialization.CampaignsToJsonConverter;
import upm.smsplatform.mobius.dao.MobiusDAO;
import upm.smsplatform.mobius.entities.AttachmentInfo;
import upm.smsplatform.mobius.entities.Campaign;
import upm.smsplatform.mobius.entities.WebUser;
import upm.smsplatform.mobius.services.ConfigurationService;
import upm.smsplatform.mobius.services.MobiusApiService;
import upm.smsplatform.mobius.services.MobiusService;
import upm.smsplatform.mobius.smpp.SmppClient;

public class CampaignApiServletHandler {

    public static final String CAMPAIGN_API_URI = "/api/v1/campaign";
    public static final String CAMPAIGN_LIST_API_URI = "/api/v1/campaign/list";
    /**
     * Kept with its trailing slash because processArchiveCampaign reads the campaign ID as
     * everything after it, so "/api/v1/campaign/archive/42" yields 42.
     */
    public static final String CAMPAIGN_ARCHIVE_API_URI = "/api/v1/campaign/archive/";

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    private final MobiusDAO dao;
    private final ConfigurationService configurationService;

    private final MobiusService mobiusService;

    private final Configuration configuration;

    private MobiusApiService apiService;

    public CampaignApiServletHandler(MobiusDAO dao, ConfigurationService configurationService,
                                     MobiusService mobiusService, Configuration configuration, MobiusApiService apiService) {
        this.dao = dao;
        this.configurationService = configurationService;
        this.mobiusService = mobiusService;
        this.configuration = configuration;
        this.apiService = apiService;
    }

    public void processGetCampaignList(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {

        // Only campaigns for the caller's customer ID are requested.
        List<Campaign> campaigns = dao.getApiCampaigns(webUser.getCustomerId());

        resp.setContentType("application/json");
        // getBytes() encodes with the platform default charset.
        resp.getOutputStream().write(CampaignsToJsonConverter.toJsonString(campaigns).getBytes());
    }

    public void processCampaignCreate(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException, SQLException {
        try {
            // A parse failure throws ApiRequestValidationException, which the catch at the end
            // turns into a 400 carrying its message.
            Campaign campaign = ApiCampaignParser.parseApiCampaign(req, webUser);

            // Validate by product_type
            Set<String> product_types = MobiusApiService.extractProductType(campaign.getCampaignName());
            // Set only when the name carries no hashtags, and passed to createCampaign once every
            // check has passed.
            boolean generateProductType = false;
            if (!product_types.isEmpty()) {
                // One existing hashtag is enough to reject the whole request: a name with #promo
                // and #sale fails if either already has a template for this customer.
                for (String product_type : product_types) {
                    Campaign c = dao.findApiCampaignTemplate(webUser.getCustomerId(), product_type);
                    if (c != null) {
                        logger.warn("Campaign with hashtag #{} already exists.", product_type);
                        resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Campaign with hashtag #%s already exists.", product_type));
                        return;
                    }
                }
            } else {
                generateProductType = true;
            }

            // The capability is found by the country and connection pair; it is needed later for
            // the attachment size limit.
            Optional<ConfigurationService.CountryCapabilityHolder> countryCapabilityOpt = configurationService.getCountryCapabilities(campaign.getCountryId(),
                    campaign.getConnectionId());
            if (countryCapabilityOpt.isEmpty()) {
                logger.error("No capability found for country (ID: {}).", campaign.getCountryId());
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No capability found for country (ID: %d).", campaign.getCountryId()));
                return;
            }
            ConfigurationService.CountryCapabilityHolder countryCapability = countryCapabilityOpt.get();

            // check connection id
            SmppClient connection = mobiusService.getMobiusConnection(campaign.getConnectionId());
            // A connection that belongs to another customer gets the same "not found" answer as a
            // missing one.
            if (connection == null || connection.getCustomerId() != webUser.getCustomerId()) {
                logger.error("No route (ID: {}) found.", campaign.getConnectionId());
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("No route (ID: %d) found.", campaign.getConnectionId()));
                return;
            }

            // Get attachment info
            if (Strings.isNotEmpty(campaign.getAttachment())) {
                Optional<AttachmentInfo> attachmentInfoOpt = dao.getAttachmentInfo(webUser.getCustomerId(), campaign.getAttachment());
                if (!attachmentInfoOpt.isPresent()) {
                    logger.warn("Attachment with ID: {} not found for customer id {}.", campaign.getAttachment(), webUser.getCustomerId());
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Attachment with ID: %s not found.", campaign.getAttachment()));
                    return;
                }
                AttachmentInfo attachmentInfo = attachmentInfoOpt.get();
                // The stored file is named by the attachment info's ID inside the configured store
                // folder.
                String fileName = configuration.getAttachmentStoreFolder() + "/" + attachmentInfo.getId();
                File file = new File(fileName);
                if (!file.exists()) {
                    logger.error("Attachment file with ID: {} not found in store.", campaign.getAttachment());
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Attachment file with ID: %s not found in store.", campaign.getAttachment()));
                    return;
                }
                // check attachment size
                long file_size = file.length();
                // Rejects only when the file is strictly larger than the limit: with a limit of
                // 1000 bytes, a 1000-byte file passes and a 1001-byte file fails.
                if (countryCapability.getCountryCapability().getMaxAttachmentSize() < file_size) {
                    logger.warn("Max attachment size in capabilities: {}, your file is {}.",
                            countryCapability.getCountryCapability().getMaxAttachmentSize(), file_size);
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, String.format("Max attachment size in capabilities: %d, your file is %d.",
                            countryCapability.getCountryCapability().getMaxAttachmentSize(), file_size));
                    return;
                }
            }

            // Reached only after every check above has passed.
            dao.createCampaign(campaign, generateProductType);

            resp.setContentType("application/json");
            // The response echoes the campaign back as JSON.
            resp.getOutputStream().write(CampaignsToJsonConverter.toJsonString(campaign).getBytes());
        } catch (ApiRequestValidationException vex) {
            logger.warn("API request validation error.", vex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, vex.getMessage());
        }
    }

    /**
     * Ownership is checked first, and because && short-circuits, archiveApiCampaign runs only for
     * a campaign owned by the caller's customer.
     */
    public void processArchiveCampaign(HttpServletRequest req, HttpServletResponse resp, WebUser webUser) throws IOException {
        try {
            String uri = req.getRequestURI();
            // Anything after the prefix that is not a plain integer, such as "42/" or "abc",
            // throws NumberFormatException and is answered with a 400.
            int campaignId = Integer.parseInt(uri.substring(CAMPAIGN_ARCHIVE_API_URI.length()));

            // Only the user's own customer's campaigns are archived; another's counts as not found.
            boolean success = dao.getCampaign(campaignId).filter(c -> c.getCustomerId() == webUser.getCustomerId()).isPresent()
                    && apiService.archiveApiCampaign(campaignId);
            // False covers three cases with one message: no such campaign, a campaign owned by
            // another customer, or archiveApiCampaign returning false.
            if (success) {
                resp.setContentType("application/json");
                resp.getOutputStream().write("{\"success\": true}".getBytes());
            } else {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Campaign type is incorrect or campaign not found.");
            }
        } catch (NumberFormatException ex) {
            logger.warn("Incorrect campaign id.", ex);
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
        }
    }
}
