package upm.smsplatform.mobius.utils;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

import upm.simsystem.gsm0340.TpDataCodingScheme;

/**
 * SMPP helpers for data coding. Encoding names go unquoted into CSV, so they hold no commas or
 * quotes.
 */
public class Smpp {
    public static final byte DATA_CODING_UCS2 = 0x08;

    // GSM 7-bit default alphabet when every character of the text has a GSM code (the extension
    // table included), otherwise UCS-2.
    public static byte selectEncoding(String text) {
        if (GSMCharset.canRepresent(text)) {
            return TpDataCodingScheme.GENERAL_GROUP_DCS_DEFAULT_ALPHABET.getDcs();
        }
        return DATA_CODING_UCS2;
    }

    // The name stored in the encoding column, e.g. GSM for 0x00 and UCS2 for 0x08. Other values
    // are named by their hex code, e.g. DCS_F1.
    public static String getEncodingName(byte dataCoding) {
        return switch (dataCoding) {
            case 0x00 -> "GSM";
            case 0x01 -> "IA5";
            case 0x03 -> "LATIN1";
            case 0x04 -> "8BIT";
            case DATA_CODING_UCS2 -> "UCS2";
            default -> String.format("DCS_%02X", dataCoding);
        };
    }
}
