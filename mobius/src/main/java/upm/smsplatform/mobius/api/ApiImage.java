package upm.smsplatform.mobius.api;

/**
 * An uploaded image: its file name, the MD5 hex of its bytes, and the bytes.
 */
public class ApiImage {
    private final String name;
    private final String md5;
    private final byte[] data;

    public ApiImage(String name, String md5, byte[] data) {
        this.name = name;
        this.md5 = md5;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * The array itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }
}
