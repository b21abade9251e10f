// Stand-in for the maker's library upm.simsystem.gsm0340: the TP-DCS octet (3GPP TS 23.038).
package upm.simsystem.gsm0340;

public class TpDataCodingScheme {
    public static final TpDataCodingScheme GENERAL_GROUP_DCS_DEFAULT_ALPHABET = new TpDataCodingScheme((byte) 0x00);

    public enum DataCodingSchemeAlphabet {
        DEFAULT_ALPHABIT,
        DATA_8BIT,
        UCS2
    }

    private final byte dcs;

    public TpDataCodingScheme(byte dcs) {
        this.dcs = dcs;
    }

    public byte getDcs() {
        return dcs;
    }

    /**
     * The alphabet by coding group (bits 7..4). Reserved codings count as the default alphabet,
     * as 23.038 says for receivers; so SMPP 0x01 (IA5) and 0x03 (Latin-1) give DEFAULT_ALPHABIT.
     */
    public DataCodingSchemeAlphabet getAlphabet() {
        int group = (dcs >> 4) & 0x0F;
        if (group <= 0x07) {
            // 00xx general data coding, 01xx automatic deletion: bits 3..2 give the alphabet
            switch ((dcs >> 2) & 0x03) {
                case 1:
                    return DataCodingSchemeAlphabet.DATA_8BIT;
                case 2:
                    return DataCodingSchemeAlphabet.UCS2;
                default:
                    return DataCodingSchemeAlphabet.DEFAULT_ALPHABIT;
            }
        }
        if (group == 0x0E) {
            // message waiting indication, UCS2
            return DataCodingSchemeAlphabet.UCS2;
        }
        if (group == 0x0F) {
            // data coding / message class: bit 2 set means 8-bit data
            return (dcs & 0x04) != 0 ? DataCodingSchemeAlphabet.DATA_8BIT : DataCodingSchemeAlphabet.DEFAULT_ALPHABIT;
        }
        // 1100 and 1101 message waiting indication, 1000..1011 reserved
        return DataCodingSchemeAlphabet.DEFAULT_ALPHABIT;
    }
}
