package upm.smsplatform.mobius.smpp;

import com.cloudhopper.smpp.pdu.PduRequest;

/**
 * Interface for handling incoming SMPP PDU requests.
 */
public interface SmppClientRequestCallback {
    /**
     * Call this method to handle incoming SmppRequest.
     * @param customerId  Customer ID
     * @param customerConnectionId  Customer Connection ID
     * @param pduRequest  PDU request to handle
     * @return Return 0 to send response with {@code ok} status. Return STATUS_ code to send negative acknowledge (NACK).
     */
    int handle(int customerId, int customerConnectionId, PduRequest<?> pduRequest);
}
