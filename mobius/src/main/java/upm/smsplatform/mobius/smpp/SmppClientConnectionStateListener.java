/*
 * Callback that SmppClient calls with the customer and connection ids each time it sets one of the
 * four connection states.
 */
package upm.smsplatform.mobius.smpp;

/**
 * Interface for smpp connection state listener.
 */
public interface SmppClientConnectionStateListener {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        FAILED,
        CLOSED
    }

    void smppConnectionStateChanged(int customerId, int customerConnectionId, ConnectionState connectionState);
}
