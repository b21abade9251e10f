/*
 * Keeps one SMPP transceiver session per customer connection, binding, watching and rebinding it
 * on a shared scheduler. start() builds the session configuration and queues a bind attempt, which
 * retries every five seconds until it succeeds, until five bind rejections in a row end in FAILED,
 * or until close() clears the running flag. Once bound, enquire links run at a fixed rate. A
 * failed send, a failed enquire link or a lost channel closes the session and starts a new bind
 * chain. Each submit's result travels back through the CompletableFuture in the PDU's
 * MessageProcessingContext, and listeners hear of every state change.
 */
package upm.smsplatform.mobius.smpp;

import com.cloudhopper.smpp.PduAsyncResponse;
import com.cloudhopper.smpp.SmppBindType;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.EnquireLink;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.type.SmppBindException;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.services.context.MessageProcessingContext;

/**
 * SMPP transceiver client that binds to an SMSC, keeps the link alive with
 * enquire link requests and rebinds when the connection is lost.
 */
public class SmppClient extends DefaultSmppSessionHandler {
    static final Logger logger = LogManager.getLogger(SmppClient.class.getName());

    /**
     * Static, so every client instance shares these three threads for bind attempts, retry delays
     * and enquire links.
     */
    private static final ScheduledExecutorService executor
            = Executors.newScheduledThreadPool(3);

    private int windowSize = 10000000;
    private String connectionName = "SMPP";
    private String host = "127.0.0.1";
    private int port = 2776;
    private long connectionTimeout = 10000;
    private String systemId = "upm";
    private String password = "upm";
    private long requestTimeout = 30000;
    /**
     * Both ids go to every listener and request callback, and customerConnectionId also goes to
     * the bind call.
     */
    final private int customerId;
    final private int customerConnectionId;
    private boolean billCampaignsOnDelivery;
    private DefaultSmppClientWrapper clientBootstrap = new DefaultSmppClientWrapper();
    private SmppSessionConfiguration config;
    private SmppSession session;
    private SmppClientRequestCallback requestCallback;
    /**
     * forEach on this synchronized list holds its lock, so a listener added or removed from
     * another thread waits until the current notification ends.
     */
    private List<SmppClientConnectionStateListener> connectionStateListeners = Collections.synchronizedList(new LinkedList<>());
    private long enquireLinkInterval = 10000;
    /**
     * Not read by enquireLink, which waits up to requestTimeout for each enquire link response.
     */
    private long enquireLogTimeout = 10000;
    /**
     * Set by start() and cleared by close(); volatile because bind tasks read it on executor
     * threads.
     */
    private volatile boolean running = false;
    /**
     * Guards startBindTask so at most one bind-and-retry chain runs at a time.
     */
    private volatile boolean bindTaskRunning = false;
    private ScheduledFuture<?> enquireLinkFuture = null;
    private ScheduledFuture<?> bindScheduleFuture = null;
    private SmppClientConnectionStateListener.ConnectionState connectionState = SmppClientConnectionStateListener.ConnectionState.DISCONNECTED;

    public SmppClient(String host, int port, int customerId, int customerConnectionId, boolean billCampaignsOnDelivery, SmppClientRequestCallback requestCallback) {
        this.host = host;
        this.port = port;
        this.customerId = customerId;
        this.customerConnectionId = customerConnectionId;
        this.billCampaignsOnDelivery = billCampaignsOnDelivery;
        this.requestCallback = requestCallback;
    }

    public SmppClient(int customerId, int customerConnectionId, boolean billCampaignsOnDelivery) {
        this.customerId = customerId;
        this.customerConnectionId = customerConnectionId;
        this.billCampaignsOnDelivery = billCampaignsOnDelivery;
    }

    // Getters and Setters
    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public long getEnquireLinkInterval() {
        return enquireLinkInterval;
    }

    public void setEnquireLinkInterval(long enquireLinkInterval) {
        this.enquireLinkInterval = enquireLinkInterval;
    }

    public long getEnquireLogTimeout() {
        return enquireLogTimeout;
    }

    public void setEnquireLogTimeout(long enquireLogTimeout) {
        this.enquireLogTimeout = enquireLogTimeout;
    }

    public int getCustomerId() {
        return customerId;
    }

    public boolean isBillCampaignsOnDelivery() {
        return billCampaignsOnDelivery;
    }

    public void setBillCampaignsOnDelivery(boolean billCampaignsOnDelivery) {
        this.billCampaignsOnDelivery = billCampaignsOnDelivery;
    }

    public SmppClientRequestCallback getRequestCallback() {
        return requestCallback;
    }

    public void setRequestCallback(SmppClientRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    public void addConnectionStateListener(SmppClientConnectionStateListener listener) {
        connectionStateListeners.add(listener);
    }

    public void removeConnectionStateListener(SmppClientConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    private void fireConnectionStateChanged(int customerId, int customerConnectionId, SmppClientConnectionStateListener.ConnectionState state) {
        if (logger.isTraceEnabled()) {
            logger.trace("Connection (Customer Id: {}, Connection Id: {}) state changed to {}",
                    customerId, customerConnectionId, state);
        }
        connectionStateListeners.forEach(l -> l.smppConnectionStateChanged(customerId, customerConnectionId, state));
    }

    /**
     * Called by the session when a request gets no response within requestTimeout. Only submit_sm
     * requests are resolved, by failing their future with PduRequestExpiredException, so callers
     * waiting on sendSubmitSm's result stop waiting. A reference object that is null or not a
     * MessageProcessingContext lands in the catch and is only logged.
     */
    public void firePduRequestExpired(PduRequest pduRequest) {
        logger.warn("PDU request expired: {}", pduRequest);
        try {
            if (pduRequest.getCommandId() == SmppConstants.CMD_ID_SUBMIT_SM) {
                MessageProcessingContext messageProcessingContext = (MessageProcessingContext) pduRequest.getReferenceObject();
                CompletableFuture<SubmitSmResp> future = messageProcessingContext.getSubmitSmCompletableFuture();
                future.completeExceptionally(new PduRequestExpiredException(pduRequest));
            }
        } catch (Exception ex) {
            logger.error("Error timed out PDU {} processing.", pduRequest, ex);
        }
    }

    /**
     * The callback's return value picks the reply: STATUS_OK gives the request's normal response,
     * while any other value, such as STATUS_SYSERR, gives a generic_nack carrying that code. With
     * no callback set, every request is answered with a generic_nack of STATUS_SYSERR.
     */
    public PduResponse firePduRequestReceived(PduRequest pduRequest) {
        if (logger.isTraceEnabled()) {
            logger.trace("Request Received: {}", pduRequest);
        }
        if (requestCallback != null) {
            int code = requestCallback.handle(customerId, customerConnectionId, pduRequest);
            PduResponse response = null;
            if (code != SmppConstants.STATUS_OK) {
                response = pduRequest.createGenericNack(code);
            } else {
                response = pduRequest.createResponse();
            }
            return response;
        }
        return pduRequest.createGenericNack(SmppConstants.STATUS_SYSERR);
    }

    public void fireExpectedPduResponseReceived(PduAsyncResponse pduAsyncResponse) {
        PduResponse response = pduAsyncResponse.getResponse();
        try {
            // Only submit_sm_resp completes a future, the one in the matched request's context;
            // other response types are ignored here. complete() runs non-async stages chained on
            // the future on this session thread.
            if (response.getCommandId() == SmppConstants.CMD_ID_SUBMIT_SM_RESP) {
                SubmitSmResp submitSmResp = (SubmitSmResp) response;
                if (logger.isTraceEnabled()) {
                    logger.trace("Recv SubmitSmResp: {}", submitSmResp);
                }
                MessageProcessingContext messageProcessingContext = (MessageProcessingContext) pduAsyncResponse.getRequest().getReferenceObject();
                CompletableFuture<SubmitSmResp> future = messageProcessingContext.getSubmitSmCompletableFuture();
                future.complete(submitSmResp);
            }
        } catch (Exception ex) {
            logger.error("Error expected PDU {} processing.", response, ex);
        }
    }

    public void fireUnexpectedPduResponseReceived(PduResponse pduResponse) {
        logger.warn("Unexpected PDU {} response received.", pduResponse);
    }

    /**
     * Must run before bind(), which passes config on. start() rebuilds it on each call, so setter
     * changes made before start() take effect. The window monitor checks every 5000 ms for
     * requests older than requestTimeout, which then reach firePduRequestExpired.
     */
    private void configure() {
        // create a client configuration
        config = new SmppSessionConfiguration();
        config.setWindowSize(windowSize);
        config.setName(connectionName);
        config.setType(SmppBindType.TRANSCEIVER);
        config.setHost(host);
        config.setPort(port);
        config.setConnectTimeout(connectionTimeout);
        config.setSystemId(systemId);
        config.setPassword(password);
        config.getLoggingOptions().setLogBytes(true);

        config.setRequestExpiryTimeout(requestTimeout);
        config.setWindowMonitorInterval(5000);
        config.setCountersEnabled(true);
    }

    /**
     * Logs and rethrows, so doBind can tell a bind rejection from other failures by the exception
     * type.
     */
    private void bind() throws SmppTimeoutException, SmppChannelException, SmppBindException, UnrecoverablePduException, InterruptedException {
        try {
            // attempt to bind - this creates an implicit "Session" object - we also supply
            // a default SessionHandler implementation - how one can receive notifications
            // and messages from the SMSC
            session = clientBootstrap.bind(customerConnectionId, config, this);
        } catch (Exception ex) {
            logger.error("(Customer ID: {}, System ID: {}, Customer Connection ID: {}): Cannot bind smpp session to {}:{}.",
                    customerId, systemId, customerConnectionId, host, port, ex);
            throw ex;
        }
    }

    /**
     * Counts back-to-back bind rejections; it is reset by success and by any failure other than
     * SmppBindException.
     */
    private int bindTry = 0;

    /**
     * Runs on an executor thread, either from startBindTask or from its own five-second retry.
     */
    private void doBind() {
        // close() clears running, so a retry scheduled before or during close() binds no more.
        if (!running) {
            return;
        }
        boolean error = false;
        // Example: rejections on tries 1 to 4 each schedule a retry, and the fifth sets FAILED and
        // ends the chain. A timeout or channel error resets the count, so those failures retry
        // every five seconds with no limit.
        bindTry++;
        try {
            bind();
        } catch (SmppBindException ex) {
            if (bindTry >= 5) {
                // Clearing the flag here lets a later startBindTask begin a fresh chain.
                bindTaskRunning = false;
                connectionState= SmppClientConnectionStateListener.ConnectionState.FAILED;
                fireConnectionStateChanged(customerId, customerConnectionId, connectionState);
                return;
            }
            error = true;
        } catch (Exception ex) {
            bindTry = 0;
            error = true;
        }

        if (error) {
            // The retry is a new task, and bindTaskRunning stays true meanwhile, so calls to
            // startBindTask during the gap start no second chain.
            bindScheduleFuture = executor.schedule(() -> doBind(), 5, TimeUnit.SECONDS);
            try {
                synchronized (this) {
                    // Holds this executor thread for up to one second after scheduling the retry;
                    // close() calls notifyAll on the same monitor, which ends the wait early.
                    wait(1000);
                }
            } catch (InterruptedException e) {
                logger.error(e);
            }
        } else if (!running) {
            // close() came while the bind was in progress, so the new session is not kept.
            closeSession(false);
            // No event is fired here because close() fires CLOSED itself.
            connectionState = SmppClientConnectionStateListener.ConnectionState.CLOSED;
        } else {
            // Schedule enquire link at the fixed rate
            enquireLinkFuture = executor.scheduleAtFixedRate(this::enquireLink, 0, enquireLinkInterval, TimeUnit.MILLISECONDS);
            bindTaskRunning = false;
            bindTry = 0;
            // Reached only when bind() returned a session and running is still set.
            connectionState = SmppClientConnectionStateListener.ConnectionState.CONNECTED;
            fireConnectionStateChanged(customerId, customerConnectionId, connectionState);
        }
    }

    /**
     * Does nothing while a bind chain is in progress. The flag is cleared only on success, on the
     * final rejection, or by close(). Synchronized, so threads that see the connection lost at the
     * same time start one chain.
     */
    private synchronized void startBindTask() {
        if (bindTaskRunning) {
            return;
        }
        bindTaskRunning = true;
        // The task checks running again because close() may come between queuing and execution.
        executor.execute(() -> {
            if (running) {
                doBind();
            }
        });
    }

    public boolean isConnected() {
        if (session == null) {
            return false;
        }
        return session.isBound();
    }

    public SmppClientConnectionStateListener.ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Fires DISCONNECTED, cancels the enquire link task with interruption, then closes and
     * destroys the session. session is set to null even if teardown throws, so isConnected()
     * reports false afterwards and the next bind creates a new session.
     */
    private void closeSession(boolean fireEvent) {
        if (session != null) {
            try {
                connectionState = SmppClientConnectionStateListener.ConnectionState.DISCONNECTED;
                fireConnectionStateChanged(customerId, customerConnectionId, connectionState);

                if (enquireLinkFuture != null) {
                    enquireLinkFuture.cancel(true);
                    enquireLinkFuture = null;
                }
                session.close();
                session.destroy();
            } catch (Exception ex) {
                logger.error("Error closing session.", ex);
            }
            session = null;
        }
    }

    /**
     * running is cleared first so a bind in progress or a queued retry keeps no new session. A
     * scheduled retry is then cancelled, the session and bootstrap are torn down, CLOSED is fired,
     * and notifyAll wakes any doBind waiting after a failed attempt.
     */
    public void close() {
        running = false;
        bindTaskRunning = false;
        if (bindScheduleFuture != null) {
            bindScheduleFuture.cancel(true);
        }
        if (session != null) {
            closeSession(false);
        }
        clientBootstrap.destroy();
        connectionState = SmppClientConnectionStateListener.ConnectionState.CLOSED;
        fireConnectionStateChanged(customerId, customerConnectionId, connectionState);
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * running must be set before startBindTask, since the bind task and doBind both return at once
     * when it is false.
     */
    public void start() {
        running = true;
        configure();
        startBindTask();
    }

    /**
     * Skipped while unbound. An enquire link that throws or times out within requestTimeout is
     * treated as a lost link: the session is closed and a new bind chain begins.
     */
    public void enquireLink() {
        if (!isConnected()) {
            return;
        }
        try {
            session.enquireLink(new EnquireLink(), requestTimeout);
        } catch (Exception ex) {
            logger.error("Cannot send enquire link request to {}:{}", host, port, ex);
            closeSession(true);
            startBindTask();
        }
    }

    /**
     * The PDU's reference object must be a MessageProcessingContext, since its future is the one
     * returned. When unbound, the future fails at once. Otherwise the PDU is sent without waiting,
     * and the future completes later through fireExpectedPduResponseReceived or
     * firePduRequestExpired.
     */
    public CompletableFuture<SubmitSmResp> sendSubmitSm(SubmitSm pdu) {
        MessageProcessingContext ctx = (MessageProcessingContext) pdu.getReferenceObject();
        CompletableFuture<SubmitSmResp> future = ctx.getSubmitSmCompletableFuture();
        if (!isConnected()) {
            future.completeExceptionally(new RuntimeException("Session closed."));
        } else {
            try {
                session.sendRequestPdu(pdu, requestTimeout, false);
                if (logger.isTraceEnabled()) {
                    logger.trace("Sent SubmitSM: {}", pdu);
                }
            } catch (Exception ex) {
                logger.error("Cannot send submit sm request to {}:{}", host, port, ex);
                // A send error is treated as a lost link: the session is dropped, this caller's
                // future fails with the error, and rebinding starts.
                closeSession(true);
                future.completeExceptionally(ex);
                startBindTask();
            }
        }

        return future;
    }

    /**
     * Called by the session when its channel closes without close(); the session is dropped and a
     * new bind chain starts.
     */
    public void fireChannelUnexpectedlyClosed() {
        logger.error("Smpp connection {} channel unexpectedly closed.", customerConnectionId);
        closeSession(true);
        startBindTask();
    }
}
