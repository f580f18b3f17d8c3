/*
 * Holds a TLV tag as its own copy of the raw bytes and compares tags by byte content, so equal
 * tags built from hex text or from byte ranges match and hash alike.
 */
package app.emv.tlv;

import java.util.Arrays;

public class TlvTag {

    public final byte[] bytes;

    public TlvTag(String str) {
        this(HexUtils.hexToBytes(str));
    }

    public TlvTag(byte[] bytes) {
        this.bytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
    }

    public TlvTag(byte[] bytes, int off, int len) {
        this.bytes = new byte[len];
        System.arraycopy(bytes, off, this.bytes, 0, len);
    }

    /**
     * Tests bit 0x20 of the first byte, the BER constructed flag: 6F is constructed and 5A is not.
     * An empty tag throws here.
     */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TlvTag that = (TlvTag) o;

        return Arrays.equals(bytes, that.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /**
     * Prefixes "+ " for constructed tags and "- " for primitive tags before the hex text.
     */
    @Override
    public String toString() {
        return (isConstructed() ? "+ " : "- ") + HexUtils.bytesToHexRange(bytes, 0, bytes.length);
    }

    public String asText() {
        return HexUtils.bytesToHexRange(bytes, 0, bytes.length);
    }
}
