// Stand-in for the maker's library upm.simsystem.gsm0340: reads the concatenation header element.
package upm.simsystem.gsm0340;

import java.util.List;

public class PduUtils {

    public static class ConcatinationHeader {
        private final int concatinationReference;
        private final int totalParts;
        private final int partNumber;

        ConcatinationHeader(int concatinationReference, int totalParts, int partNumber) {
            this.concatinationReference = concatinationReference;
            this.totalParts = totalParts;
            this.partNumber = partNumber;
        }

        public int getConcatinationReference() {
            return concatinationReference;
        }

        public int getTotalParts() {
            return totalParts;
        }

        /**
         * 1-based.
         */
        public int getPartNumber() {
            return partNumber;
        }
    }

    /**
     * Takes the first concatenation element: IEI 0x00 (8-bit reference, 3 octets) or 0x08 (16-bit
     * reference, 4 octets). A header without one throws.
     */
    public static ConcatinationHeader parseConcatinationHeader(List<PduParser.InformationElement> elements)
            throws PduParser.PduParseException {
        for (PduParser.InformationElement element : elements) {
            byte[] data = element.getData();
            if (element.getIdentifier() == 0x00 && data.length == 3) {
                return new ConcatinationHeader(data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF);
            }
            if (element.getIdentifier() == 0x08 && data.length == 4) {
                return new ConcatinationHeader(((data[0] & 0xFF) << 8) | (data[1] & 0xFF), data[2] & 0xFF, data[3] & 0xFF);
            }
        }
        throw new PduParser.PduParseException("No concatenation element in the user data header");
    }
}
