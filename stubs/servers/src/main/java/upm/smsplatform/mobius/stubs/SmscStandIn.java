/*
 * Keeps every message in memory and delivers nothing to a handset: a submit_sm ends up in the list
 * that getSubmits returns. Its only outcome is a receipt carrying the state set by
 * setReceiptState, unlike an SMSC, whose receipt reports the actual delivery.
 */
package upm.smsplatform.mobius.stubs;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;
import com.cloudhopper.commons.util.ByteArrayUtil;
import com.cloudhopper.smpp.SmppConstants;
import com.cloudhopper.smpp.SmppServerConfiguration;
import com.cloudhopper.smpp.SmppServerHandler;
import com.cloudhopper.smpp.SmppServerSession;
import com.cloudhopper.smpp.SmppSessionConfiguration;
import com.cloudhopper.smpp.impl.DefaultSmppServer;
import com.cloudhopper.smpp.impl.DefaultSmppSessionHandler;
import com.cloudhopper.smpp.pdu.BaseBind;
import com.cloudhopper.smpp.pdu.BaseBindResp;
import com.cloudhopper.smpp.pdu.BindTransceiver;
import com.cloudhopper.smpp.pdu.DeliverSm;
import com.cloudhopper.smpp.pdu.PduRequest;
import com.cloudhopper.smpp.pdu.PduResponse;
import com.cloudhopper.smpp.pdu.SubmitSm;
import com.cloudhopper.smpp.pdu.SubmitSmResp;
import com.cloudhopper.smpp.tlv.Tlv;
import com.cloudhopper.smpp.type.Address;
import com.cloudhopper.smpp.type.SmppChannelException;
import com.cloudhopper.smpp.type.SmppProcessingException;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.utils.UPMTlvTag;

/**
 * Stands in for the SMS router (SMSC) the program binds to over SMPP. It accepts transceiver binds
 * with upm/upm and keeps each session under the customer_conn_id TLV of its bind. Every submit_sm
 * is recorded and answered with an id of its own, and gets a delivery receipt after a delay, on the
 * session the connection has then, or once it binds again. Incoming (MO) messages are sent with
 * deliverIncoming.
 */
public class SmscStandIn {
    final Logger logger = LogManager.getLogger(this.getClass().getName());

    /** One submit_sm as received, with the id it was answered with. */
    public record ReceivedSubmit(int connectionId, String source, String destination, byte dataCoding, byte esmClass,
                                 byte[] shortMessage, String text, Integer mobiusCampaignId, String mobiusMessageId,
                                 String messageId) {
    }

    private final int port;
    private final AtomicLong messageIds = new AtomicLong();
    // Bound sessions by customer connection id; a rebind replaces the older session.
    private final Map<Integer, SmppServerSession> sessions = new ConcurrentHashMap<>();
    // Connection ids read from binds, kept until the session is created.
    private final Map<Long, Integer> bindingConnIds = new ConcurrentHashMap<>();
    private final List<ReceivedSubmit> submits = new ArrayList<>();

    private volatile long receiptDelay = 300;
    private volatile byte receiptState = SmppConstants.STATE_DELIVERED;

    private ScheduledExecutorService executor;
    private NioEventLoopGroup bossGroup;
    private NioEventLoopGroup workerGroup;
    private DefaultSmppServer server;

    public SmscStandIn(int port) {
        this.port = port;
    }

    public void start() throws SmppChannelException {
        SmppServerConfiguration config = new SmppServerConfiguration();
        config.setName("SmscStandIn");
        config.setHost("0.0.0.0");
        config.setPort(port);
        config.setSystemId("smsc");
        config.setReuseAddress(true);
        // A modest window: the stand-in only has receipts and MO messages in flight.
        config.setDefaultWindowSize(1000);

        executor = Executors.newScheduledThreadPool(2, new DefaultThreadFactory("smsc-stand-in", true));
        bossGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("smsc-stand-in-boss", true));
        workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("smsc-stand-in-worker", true));
        server = new DefaultSmppServer(config, new ServerHandler(), executor, bossGroup, workerGroup);
        try {
            server.start();
        } catch (SmppChannelException ex) {
            stop();
            throw ex;
        }
    }

    /**
     * Closes the listening socket and every session before returning; the event loops are shut
     * down without a quiet period.
     */
    public void stop() {
        if (server == null) {
            return;
        }
        server.stop();
        bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        server.destroy();
        executor.shutdownNow();
        sessions.clear();
        server = null;
    }

    public int getPort() {
        return port;
    }

    public void setReceiptDelay(long millis) {
        this.receiptDelay = millis;
    }

    /** message_state of the receipts, e.g. 2 DELIVERED, 5 UNDELIVERABLE, 8 REJECTED. */
    public void setReceiptState(int messageState) {
        this.receiptState = (byte) messageState;
    }

    public List<ReceivedSubmit> getSubmits() {
        synchronized (submits) {
            return new ArrayList<>(submits);
        }
    }

    public boolean isBound(int customerConnId) {
        SmppServerSession session = sessions.get(customerConnId);
        return session != null && session.isBound();
    }

    /**
     * Sends an incoming message to the session of the connection and waits for its response. The
     * text goes as GSM when it can, otherwise as UCS-2; the TLVs only when given.
     */
    public void deliverIncoming(int customerConnId, String from, String to, String text, Integer mobiusCampaignId,
                                String mobiusMessageId) {
        SmppServerSession session = sessions.get(customerConnId);
        if (session == null || !session.isBound()) {
            throw new IllegalStateException("Connection " + customerConnId + " is not bound.");
        }
        try {
            DeliverSm pdu = new DeliverSm();
            pdu.setSourceAddress(new Address((byte) 0x01, (byte) 0x01, from));
            pdu.setDestAddress(new Address((byte) 0x01, (byte) 0x01, to));
            if (GSMCharset.canRepresent(text)) {
                pdu.setDataCoding(SmppConstants.DATA_CODING_DEFAULT);
                pdu.setShortMessage(CharsetUtil.encode(text, CharsetUtil.CHARSET_GSM8));
            } else {
                pdu.setDataCoding(SmppConstants.DATA_CODING_UCS2);
                pdu.setShortMessage(CharsetUtil.encode(text, CharsetUtil.CHARSET_UCS_2));
            }
            if (mobiusCampaignId != null) {
                pdu.addOptionalParameter(new Tlv(UPMTlvTag.mobius_campaign_id, ByteArrayUtil.toByteArray(mobiusCampaignId)));
            }
            if (mobiusMessageId != null) {
                pdu.addOptionalParameter(new Tlv(UPMTlvTag.mobius_message_id, mobiusMessageId.getBytes(StandardCharsets.ISO_8859_1)));
            }
            var future = session.sendRequestPdu(pdu, 10000, true);
            if (!future.await() || !future.isSuccess()) {
                throw new IllegalStateException("deliver_sm got no response.", future.getCause());
            }
        } catch (IllegalStateException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot send deliver_sm.", ex);
        }
    }

    private class ServerHandler implements SmppServerHandler {
        @Override
        public void sessionBindRequested(Long sessionId, SmppSessionConfiguration sessionConfiguration, BaseBind bindRequest)
                throws SmppProcessingException {
            // Transmitter and receiver binds, which SMPP 3.4 also defines, are refused; only
            // transceiver binds with the fixed system_id and password upm get through.
            if (!(bindRequest instanceof BindTransceiver)) {
                throw new SmppProcessingException(SmppConstants.STATUS_INVBNDSTS);
            }
            if (!"upm".equals(sessionConfiguration.getSystemId())) {
                throw new SmppProcessingException(SmppConstants.STATUS_INVSYSID);
            }
            if (!"upm".equals(sessionConfiguration.getPassword())) {
                throw new SmppProcessingException(SmppConstants.STATUS_INVPASWD);
            }
            Tlv tlv = bindRequest.getOptionalParameter(UPMTlvTag.customer_conn_id);
            try {
                bindingConnIds.put(sessionId, tlv.getValueAsInt());
            } catch (Exception ex) {
                throw new SmppProcessingException(SmppConstants.STATUS_BINDFAIL);
            }
        }

        @Override
        public void sessionCreated(Long sessionId, SmppServerSession session, BaseBindResp preparedBindResponse) {
            int connId = bindingConnIds.remove(sessionId);
            sessions.put(connId, session);
            session.serverReady(new SessionHandler(connId, session));
            logger.info("Connection {} bound (session {}).", connId, sessionId);
        }

        @Override
        public void sessionDestroyed(Long sessionId, SmppServerSession session) {
            sessions.values().remove(session);
            session.destroy();
        }
    }

    private class SessionHandler extends DefaultSmppSessionHandler {
        private final int connId;
        private final SmppServerSession session;

        SessionHandler(int connId, SmppServerSession session) {
            this.connId = connId;
            this.session = session;
        }

        @Override
        public PduResponse firePduRequestReceived(PduRequest pduRequest) {
            if (pduRequest.getCommandId() != SmppConstants.CMD_ID_SUBMIT_SM) {
                // enquire_link, unbind and anything else get their normal response
                return pduRequest.createResponse();
            }
            SubmitSm submit = (SubmitSm) pduRequest;
            String messageId = String.valueOf(messageIds.incrementAndGet());

            // No field of the submit is checked: each one gets status 0 and a new decimal id,
            // where an SMSC would reject, for example, an invalid destination address.
            SubmitSmResp resp = submit.createResponse();
            resp.setMessageId(messageId);

            synchronized (submits) {
                submits.add(record(submit, messageId));
            }
            DeliverSm receipt = receipt(submit, messageId);
            // A receipt is scheduled for every submit regardless of registered_delivery, which in
            // SMPP decides whether a receipt is wanted at all.
            executor.schedule(() -> sendReceipt(receipt, 1), receiptDelay, TimeUnit.MILLISECONDS);
            return resp;
        }

        private ReceivedSubmit record(SubmitSm submit, String messageId) {
            byte[] data = submit.getShortMessage() != null ? submit.getShortMessage() : new byte[0];
            byte[] textData = data;
            // With the UDH indicator the first octet is the header length.
            if ((submit.getEsmClass() & SmppConstants.ESM_CLASS_UDHI_MASK) != 0 && data.length > 0) {
                textData = Arrays.copyOfRange(data, Math.min(data.length, 1 + (data[0] & 0xFF)), data.length);
            }
            String text = submit.getDataCoding() == SmppConstants.DATA_CODING_UCS2
                    ? CharsetUtil.decode(textData, CharsetUtil.CHARSET_UCS_2)
                    : CharsetUtil.decode(textData, CharsetUtil.CHARSET_GSM8);
            Integer campaignId = null;
            String mobiusMessageId = null;
            try {
                Tlv tlv = submit.getOptionalParameter(UPMTlvTag.mobius_campaign_id);
                if (tlv != null) {
                    campaignId = tlv.getValueAsInt();
                }
                tlv = submit.getOptionalParameter(UPMTlvTag.mobius_message_id);
                if (tlv != null) {
                    mobiusMessageId = tlv.getValueAsString();
                }
            } catch (Exception ex) {
                logger.error("Cannot read the TLVs of {}.", submit, ex);
            }
            return new ReceivedSubmit(connId, submit.getSourceAddress().getAddress(), submit.getDestAddress().getAddress(),
                    submit.getDataCoding(), submit.getEsmClass(), data, text, campaignId, mobiusMessageId, messageId);
        }

        /** The receipt goes back from the handset to the sender and echoes the mobius TLVs. */
        private DeliverSm receipt(SubmitSm submit, String messageId) {
            // The receipt's short_message stays empty, without the id/stat/done text that SMSCs
            // usually put there, so the id and state arrive only in the receipted_message_id and
            // message_state TLVs.
            DeliverSm receipt = new DeliverSm();
            receipt.setEsmClass(SmppConstants.ESM_CLASS_MT_SMSC_DELIVERY_RECEIPT);
            receipt.setSourceAddress(submit.getDestAddress());
            receipt.setDestAddress(submit.getSourceAddress());
            byte[] id = messageId.getBytes(StandardCharsets.ISO_8859_1);
            receipt.addOptionalParameter(new Tlv(SmppConstants.TAG_RECEIPTED_MSG_ID, Arrays.copyOf(id, id.length + 1)));
            receipt.addOptionalParameter(new Tlv(SmppConstants.TAG_MSG_STATE, new byte[]{receiptState}));
            for (short tag : new short[]{UPMTlvTag.mobius_campaign_id, UPMTlvTag.mobius_message_id, UPMTlvTag.client_message_id}) {
                Tlv tlv = submit.getOptionalParameter(tag);
                if (tlv != null) {
                    receipt.addOptionalParameter(new Tlv(tag, tlv.getValue()));
                }
            }
            return receipt;
        }

        // The receipt goes to the connection's session bound at that time, as a router does after
        // a rebind; one that cannot be sent is tried again every second for a minute.
        private void sendReceipt(DeliverSm receipt, int attempt) {
            try {
                receipt.removeSequenceNumber();
                // With synchronous false the deliver_sm_resp is not awaited, so only a failure to
                // send is retried; a response carrying an error status leaves the receipt dropped,
                // whereas an SMSC normally retries such a deliver_sm.
                sessions.getOrDefault(connId, session).sendRequestPdu(receipt, 10000, false);
            } catch (Exception ex) {
                if (attempt < 60) {
                    executor.schedule(() -> sendReceipt(receipt, attempt + 1), 1, TimeUnit.SECONDS);
                } else {
                    logger.warn("Connection {}: cannot send receipt.", connId, ex);
                }
            }
        }
    }
}
