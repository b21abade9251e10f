/*
 * SMPP client that opens and binds sessions like its parent, but attaches the customer connection
 * id as an optional TLV on each bind request made through the int-taking bind. The inherited bind
 * without the id is still available and sends no such TLV.
 */
package upm.smsplatform.mobius.smpp;

import com.cloudhopper.smpp.SmppSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.SmppSessionHandler;
import com.cloudhopper.smpp.impl.DefaultSmppClient;
import com.cloudhopper.smpp.impl.DefaultSmppSession;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.RecoverablePduException;
import com.cloudhopper.smpp.type.SmppBindException;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppTimeoutException;
import com.cloudhopper.smpp.type.UnrecoverablePduException;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import upm.commons.utils.ByteUtils;
import upm.smsplatform.mobius.utils.UPMTlvTag;

public class DefaultSmppClientWrapper extends DefaultSmppClient {

    /**
     * One scheduler thread shared by all instances, passed to the parent client as its scheduled
     * executor.
     */
    private static ScheduledExecutorService requestTimeoutExecutor = Executors.newScheduledThreadPool(1);


    public DefaultSmppClientWrapper() {
        // A thread count of 0 lets Netty choose its default. The factory makes daemon threads, so
        // they do not keep the JVM alive.
        super(new NioEventLoopGroup(0, new DefaultThreadFactory(com.cloudhopper.smpp.SmppClient.class, true)),
                requestTimeoutExecutor);
    }

    /**
     * Returns a bound session. On any failure the exception propagates after the cleanup below.
     */
    public SmppSession bind(int customerConnectionId, SmppSessionConfiguration config, SmppSessionHandler sessionHandler) throws SmppTimeoutException, SmppChannelException, SmppBindException, UnrecoverablePduException, InterruptedException {
        DefaultSmppSession session = null;
        try {
            // open a new session, then bind it
            session = this.doOpen(config, sessionHandler);
            this.doBind(customerConnectionId, session, config, sessionHandler);
        } finally {
            // if we didn't "bind", then make sure to destroy the "dead" session
            if (session != null && !session.isBound()) {
                try {
                    session.destroy();
                } catch (Exception e) {
                    // ignored, the session is discarded anyway
                }
            }
        }

        return session;
    }

    protected void doBind(int customerConnectionId, DefaultSmppSession session, SmppSessionConfiguration config,
                          SmppSessionHandler sessionHandler) throws SmppTimeoutException, SmppChannelException, SmppBindException, UnrecoverablePduException, InterruptedException {
        // create the bind pdu based upon the type
        BaseBind bindRequest = this.createBindRequest(config);
        // The id is added after createBindRequest, so it goes on whichever bind type the
        // configuration selects, as the bytes from ByteUtils.intToBytes under the custom tag.
        bindRequest.addOptionalParameter(new Tlv(UPMTlvTag.customer_conn_id, ByteUtils.intToBytes(customerConnectionId)));
        try {
            // attempt to bind within the configured timeout
            session.bind(bindRequest, config.getBindTimeout());
        } catch (RecoverablePduException e) {
            // Rewrapped so this method keeps the same declared exceptions as bind, with the
            // original kept as the cause.
            throw new UnrecoverablePduException(e.getMessage(), e);
        }
    }

}
