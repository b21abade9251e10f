// Stand-in for the maker's library upm.commons.utils: byte conversions.
package upm.commons.utils;

import java.nio.ByteBuffer;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * 4 bytes, big-endian: 0x01020304 gives {1, 2, 3, 4}. This is what an SMPP int TLV holds.
     */
    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }
}
