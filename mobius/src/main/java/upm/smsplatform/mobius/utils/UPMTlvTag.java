package upm.smsplatform.mobius.utils;

/**
 * Tags of the vendor-specific SMPP TLVs exchanged with the router (range 0x1400-0x3FFF). The
 * router, and the SMSC stand-in in stubs/servers, use the same numbers. The value types are those
 * of ch-smpp's readers: int is exactly 4 bytes big-endian, string is ISO-8859-1 up to the first 0.
 */
public class UPMTlvTag {
    /** int, in bind: the customer connection the session belongs to. */
    public static final short customer_conn_id = 0x1400;
    /** int, in submit_sm and echoed in deliver_sm. */
    public static final short mobius_campaign_id = 0x1401;
    /** string (MobiusMessageId JSON), in submit_sm and echoed in deliver_sm. */
    public static final short mobius_message_id = 0x1402;
    /** string, in submit_sm and echoed in deliver_sm. */
    public static final short client_message_id = 0x1403;
    /** int, in submit_sm_resp and incoming deliver_sm. */
    public static final short operator_id = 0x1404;
    /** string, in submit_sm_resp. */
    public static final short mccmnc = 0x1405;
    /** int, in submit_sm_resp: the router's reject reason. */
    public static final short smsmaster_message_status = 0x1406;
    /** string, in submit_sm_resp: the SIM number that sent the message. */
    public static final short sim_number = 0x1407;
    /** string (ComplexBilledAmount JSON), in submit_sm_resp and incoming deliver_sm. */
    public static final short router_rate = 0x1408;
    /** string, in submit_sm_resp, present whenever router_rate is. */
    public static final short customer_currency_id = 0x1409;
    /** string, ";"-separated attachment ids, in incoming deliver_sm. */
    public static final short attached_object = 0x140A;
}
