package upm.smsplatform.mobius.commons.shortlink;

/**
 * Turns numeric short-link ids into the text used in URLs and back. shortLinkEncode writes base 62
 * over ALPHABET (digits, then upper-case, then lower-case letters, most significant digit first,
 * 0 gives "0"); the SQL function get_shortlink encodes with the same alphabet, so the two must
 * change together. shortLinkEncodeCi writes base 36 over digits and lower-case letters, which is
 * safe as a case-insensitive host name label.
 */
public class ShortLinkEncoderDecoder {

    public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private static final String ALPHABET_CI = "0123456789abcdefghijklmnopqrstuvwxyz";

    public static String shortLinkEncode(long id) {
        return encode(id, ALPHABET);
    }

    /**
     * Inverse of shortLinkEncode. A character outside ALPHABET throws IllegalArgumentException.
     */
    public static long shortLinkDecode(String linkId) {
        long id = 0;
        for (int i = 0; i < linkId.length(); i++) {
            int digit = ALPHABET.indexOf(linkId.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException(String.format("Invalid short link id: %s", linkId));
            }
            id = id * ALPHABET.length() + digit;
        }
        return id;
    }

    public static String shortLinkEncodeCi(long id) {
        return encode(id, ALPHABET_CI);
    }

    /**
     * Ids are not negative (they come from a sequence).
     */
    private static String encode(long id, String alphabet) {
        StringBuilder result = new StringBuilder();
        do {
            result.append(alphabet.charAt((int) (id % alphabet.length())));
            id /= alphabet.length();
        } while (id > 0);
        return result.reverse().toString();
    }
}
