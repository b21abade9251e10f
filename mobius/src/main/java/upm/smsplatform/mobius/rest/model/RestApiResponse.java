package upm.smsplatform.mobius.rest.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RestApiResponse {

    /**
     * Serialized as "error_code", the name CampaignResponseJson uses for the same result text.
     */
    @XmlElement(name = "error_code")
    private String status;

    /**
     * JAXB needs this no-argument constructor.
     */
    public RestApiResponse() {
    }

    public RestApiResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
