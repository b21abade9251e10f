/*
 * JAXB-mapped, serializable request body that carries only an optional web user id.
 */
package upm.smsplatform.mobius.rest.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CampaignJson implements Serializable {
    private static final long serialVersionUID = -7698190655721318280L;

    /**
     * The XML and JSON element name is web_user_id, not the Java field name, so renaming the field
     * does not change the wire format.
     */
    @XmlElement(name = "web_user_id")
    private Integer webUserId;

    public Integer getWebUserId() {
        return webUserId;
    }

    public void setWebUserId(Integer webUserId) {
        this.webUserId = webUserId;
    }
}
