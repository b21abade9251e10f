// Stand-in for the maker's library upm.simsystem.gsm0340: splits user data into header and payload (3GPP TS 23.040).
package upm.simsystem.gsm0340;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PduParser {

    public static class PduParseException extends Exception {
        PduParseException(String message) {
            super(message);
        }
    }

    /**
     * One information element of the user data header: IEI and its data.
     */
    public static class InformationElement {
        private final int identifier;
        private final byte[] data;

        InformationElement(int identifier, byte[] data) {
            this.identifier = identifier;
            this.data = data;
        }

        public int getIdentifier() {
            return identifier;
        }

        public byte[] getData() {
            return data;
        }
    }

    public static class UserData {
        private final List<InformationElement> informationElements;
        private final byte[] data;

        UserData(List<InformationElement> informationElements, byte[] data) {
            this.informationElements = informationElements;
            this.data = data;
        }

        public List<InformationElement> getInformationElements() {
            return informationElements;
        }

        /**
         * The payload after the header.
         */
        public byte[] getData() {
            return data;
        }
    }

    /**
     * Reads user data that starts with a header: UDHL, then IEI / IEDL / data up to UDHL octets,
     * then the payload. The payload is taken octet-aligned (unpacked GSM or UCS-2, no fill bits).
     * A header that overruns the user data throws.
     */
    public static UserData parseBinaryUserData(byte[] shortMessage) throws PduParseException {
        if (shortMessage == null || shortMessage.length == 0) {
            throw new PduParseException("No user data header: the user data is empty");
        }
        int headerEnd = 1 + (shortMessage[0] & 0xFF);
        if (headerEnd > shortMessage.length) {
            throw new PduParseException("UDHL " + (headerEnd - 1) + " exceeds the user data length " + shortMessage.length);
        }
        List<InformationElement> elements = new ArrayList<>();
        int offset = 1;
        while (offset < headerEnd) {
            if (offset + 2 > headerEnd || offset + 2 + (shortMessage[offset + 1] & 0xFF) > headerEnd) {
                throw new PduParseException("Information element at octet " + offset + " overruns the user data header");
            }
            int length = shortMessage[offset + 1] & 0xFF;
            elements.add(new InformationElement(shortMessage[offset] & 0xFF,
                    Arrays.copyOfRange(shortMessage, offset + 2, offset + 2 + length)));
            offset += 2 + length;
        }
        return new UserData(elements, Arrays.copyOfRange(shortMessage, headerEnd, shortMessage.length));
    }
}
