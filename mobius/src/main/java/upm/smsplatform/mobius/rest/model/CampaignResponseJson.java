/*
 * JAXB-mapped reply made of an error code and an optional campaign run id, each written under a
 * snake_case element name. The three constructors cover an empty object, an error-only reply and a
 * reply that also carries a run id.
 */
package upm.smsplatform.mobius.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CampaignResponseJson {

    @XmlElement(name = "error_code")
    private String errorCode;

    @XmlElement(name = "campaign_run_id")
    private Integer campaignRunId;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields.
     */
    public CampaignResponseJson() {
    }

    /**
     * campaignRunId stays null here, so only the error code is set.
     */
    public CampaignResponseJson(String errorCode) {
        this.errorCode = errorCode;
    }

    public CampaignResponseJson(String errorCode, Integer campaignRunId) {
        this.errorCode = errorCode;
        this.campaignRunId = campaignRunId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Integer getCampaignRunId() {
        return campaignRunId;
    }

    public void setCampaignRunId(Integer campaignRunId) {
        this.campaignRunId = campaignRunId;
    }
}
