/*
 * Unchecked exception signalling that a PDU request expired, keeping that request so a catcher can
 * read it back through getRequest.
 */
package upm.smsplatform.mobius.smpp;

import com.cloudhopper.smpp.pdu.PduRequest;

public class PduRequestExpiredException extends RuntimeException {

    private PduRequest<?>  request;

    public PduRequestExpiredException(PduRequest<?> request) {
        super("PDU request expired.");
        this.request = request;
    }

    public PduRequest<?> getRequest() {
        return request;
    }

}
