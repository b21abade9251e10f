// Stand-in for the maker's library upm.simsystem.gsm0340: splits a text into SMS user data (3GPP TS 23.040).
package upm.simsystem.gsm0340;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import com.cloudhopper.commons.charset.CharsetUtil;
import com.cloudhopper.commons.charset.GSMCharset;

/**
 * A text that fits one SMS (160 GSM septets, 70 UCS-2 units) gives one segment without a header.
 * A longer one gives segments of 153 septets / 67 units, each with the concatenation header
 * 05 00 03 ref total seq. An extension character (escape pair) or a surrogate pair is never split.
 */
public class PduGenerator {
    private static final int GSM_SINGLE = 160;
    private static final int GSM_PART = 153;
    private static final int UCS2_SINGLE = 70;
    private static final int UCS2_PART = 67;
    private static final byte GSM_ESCAPE = 0x1B;

    public static class PduGeneratorException extends Exception {
        PduGeneratorException(String message) {
            super(message);
        }
    }

    /**
     * One segment, ready to go as SMPP short_message. With a header, esm_class needs 0x40.
     */
    public static class UserData {
        private final byte[] shortMessage;
        private final boolean udhPresent;

        UserData(byte[] shortMessage, boolean udhPresent) {
            this.shortMessage = shortMessage;
            this.udhPresent = udhPresent;
        }

        /**
         * The header (when present) followed by the payload: unpacked GSM, one septet per octet,
         * or UCS-2 big-endian.
         */
        public byte[] getShortMessage() {
            return shortMessage;
        }

        public boolean isUdhPresent() {
            return udhPresent;
        }
    }

    /**
     * Text that the GSM 7-bit default alphabet (with its extension table) cannot represent throws.
     * Only unpacked user data is provided, so packed must be false.
     */
    public static List<UserData> generateGsm7UserData(int reference, String text, boolean packed) throws PduGeneratorException {
        if (packed) {
            throw new UnsupportedOperationException("Packed GSM 7-bit user data is not provided");
        }
        if (!GSMCharset.canRepresent(text)) {
            throw new PduGeneratorException("Text cannot be represented in the GSM 7-bit default alphabet");
        }
        byte[] septets = CharsetUtil.CHARSET_GSM.encode(text);
        List<int[]> parts = split(septets.length, GSM_SINGLE, GSM_PART, i -> septets[i] == GSM_ESCAPE);
        List<byte[]> payloads = new ArrayList<>();
        for (int[] part : parts) {
            payloads.add(Arrays.copyOfRange(septets, part[0], part[1]));
        }
        return userData(reference, payloads);
    }

    public static List<UserData> generateUcs2UserData(int reference, String text) throws PduGeneratorException {
        List<int[]> parts = split(text.length(), UCS2_SINGLE, UCS2_PART, i -> Character.isHighSurrogate(text.charAt(i)));
        List<byte[]> payloads = new ArrayList<>();
        for (int[] part : parts) {
            payloads.add(CharsetUtil.CHARSET_UCS_2.encode(text.substring(part[0], part[1])));
        }
        return userData(reference, payloads);
    }

    // [start, end) of each segment over length units. pairStart(i) tells that units i and i+1 go
    // together. An empty text gives one empty segment.
    private static List<int[]> split(int length, int single, int part, IntPredicate pairStart) {
        if (length <= single) {
            return List.of(new int[]{0, length});
        }
        List<int[]> parts = new ArrayList<>();
        int start = 0;
        while (start < length) {
            int end = start;
            while (end < length) {
                int unit = (pairStart.test(end) && end + 1 < length) ? 2 : 1;
                if (end + unit - start > part) {
                    break;
                }
                end += unit;
            }
            parts.add(new int[]{start, end});
            start = end;
        }
        return parts;
    }

    private static List<UserData> userData(int reference, List<byte[]> payloads) throws PduGeneratorException {
        int ref = reference & 0xFF;
        int total = payloads.size();
        if (total == 1) {
            return List.of(new UserData(payloads.get(0), false));
        }
        if (total > 255) {
            throw new PduGeneratorException("Text needs " + total + " segments, more than 255");
        }
        List<UserData> result = new ArrayList<>(total);
        for (int i = 0; i < total; i++) {
            byte[] payload = payloads.get(i);
            byte[] shortMessage = new byte[6 + payload.length];
            shortMessage[0] = 0x05;  // UDHL
            shortMessage[1] = 0x00;  // IEI: concatenation, 8-bit reference
            shortMessage[2] = 0x03;  // IEDL
            shortMessage[3] = (byte) ref;
            shortMessage[4] = (byte) total;
            shortMessage[5] = (byte) (i + 1);
            System.arraycopy(payload, 0, shortMessage, 6, payload.length);
            result.add(new UserData(shortMessage, true));
        }
        return result;
    }
}
