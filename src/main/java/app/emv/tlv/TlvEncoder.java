/*
 * Builds BER-TLV encodings in a preallocated byte array: the value-appending methods write a tag,
 * a length header and value bytes at the current position and return the encoder for chaining.
 * When the encoder has a tag, totalLength (which toBytes calls) wraps everything appended so far
 * in that tag once, by shifting the content right and writing the header in front. Constructed
 * entries are encoded recursively: encodeNode builds a tagged encoder holding a constructed
 * entry's children, and appendNode copies that encoder's finished bytes in through appendEncoder.
 */
package app.emv.tlv;

import java.nio.charset.Charset;

public class TlvEncoder {

    /**
     * Default capacity of 30 * 1024 bytes; an append that runs past the end of the buffer throws
     * from System.arraycopy or from the array store.
     */
    private static int defaultBufferSize = 30 * 1024;
    private static final Charset ASCII = Charset.forName("US-ASCII");


    private final TlvTag tag; // null when encoding without an enclosing tag
    private final byte[] buffer;
    /**
     * Offset where this encoder's content begins; totalLength inserts the tag header at this
     * offset.
     */
    private final int start;
    private int position;
    /**
     * Set by the first totalLength call so the tag header is written only once; anything appended
     * later lands after the wrapped block and is not counted in its length.
     */
    private boolean wrapped;

    public TlvEncoder() {
        this(null);
    }

    public TlvEncoder(TlvTag tag) {
        this(tag, new byte[defaultBufferSize], 0, defaultBufferSize);
    }

    /**
     * The position argument sets both the write cursor and start, so an encoder can write into a
     * region of a buffer it is given.
     */
    public TlvEncoder(TlvTag tag, byte[] buffer, int position, int constraintLength) {
        this.tag = tag;
        this.buffer = buffer;
        this.position = position;
        this.start = position;
    }

    /**
     * Size of the header that writeLength produces: one byte below 0x80, otherwise a 0x81, 0x82 or
     * 0x83 prefix plus one to three bytes; lengths of 0x1000000 and above throw.
     */
    private int lengthByteCount(int length) {
        if (length < 0x80) {
            return 1;
        } else if (length < 0x100) {
            return 2;
        } else if (length < 0x10000) {
            return 3;
        } else if (length < 0x1000000) {
            return 4;
        } else {
            throw new IllegalStateException("length [" + length + "] out of range (0x1000000)");
        }
    }

    /**
     * Short form for lengths under 0x80, otherwise long form with big-endian bytes after the
     * prefix; for example 300 gives 300 / 0x100 = 1 and 300 % 0x100 = 0x2C, so the bytes are 82 01
     * 2C.
     */
    private void writeLength(byte[] dst, int start, int length) {
        if (length < 0x80) {
            dst[start] = (byte) length;
        } else if (length < 0x100) {
            dst[start + 0] = (byte) 0x81;
            dst[start + 1] = (byte) length;
        } else if (length < 0x10000) {
            dst[start + 0] = (byte) 0x82;
            dst[start + 1] = (byte) (length / 0x100);
            dst[start + 2] = (byte) (length % 0x100);
        } else if (length < 0x1000000) {
            dst[start + 0] = (byte) 0x83;
            dst[start + 1] = (byte) (length / 0x10000);
            dst[start + 2] = (byte) (length / 0x100);
            dst[start + 3] = (byte) (length % 0x100);
        } else {
            throw new IllegalStateException("length [" + length + "] out of range (0x1000000)");
        }
    }

    /**
     * A constructed entry gets its own tagged encoder holding its children, so the tag wraps them
     * when the bytes are taken; a primitive entry is written into an untagged encoder.
     */
    public static TlvEncoder encodeNode(TlvEntry node) {
        if (node.isConstructed()) {
            TlvEncoder enc = forTag(node.getTag());
            for (TlvEntry child : node.children) {
                enc.appendNode(child);
            }
            return enc;
        } else {
            return new TlvEncoder().appendNode(node);
        }
    }

    public static TlvEncoder forTag(TlvTag tag) {
        return new TlvEncoder(tag);
    }


    /**
     * toBytes on the other encoder first wraps its content in that encoder's tag, if it has one;
     * the finished bytes are then copied in at the cursor.
     */
    public TlvEncoder appendEncoder(TlvEncoder encoder) {
        byte[] buf = encoder.toBytes();
        System.arraycopy(buf, 0, buffer, position, buf.length);
        position += buf.length;
        return this;
    }

    public TlvEncoder appendNode(TlvEntry node) {
        if (node.isConstructed()) {
            TlvEncoder enc = encodeNode(node);
            return this.appendEncoder(enc);
        } else {
            return appendValue(node.getTag(), node.getRawValue());
        }
    }

    public TlvEncoder appendByteValue(TlvTag tag, byte value) {
        byte[] tagBytes = tag.bytes;
        int tagLen = tagBytes.length;
        System.arraycopy(tagBytes, 0, buffer, position, tagLen);
        position += tagLen;
        // A length of 1 fits the one-byte short form, so this path writes the length byte directly
        // without lengthByteCount.
        buffer[position++] = 1;
        buffer[position++] = value;
        return this;
    }

    public TlvEncoder appendValue(TlvTag tag, byte[] value) {
        return appendRange(tag, value, 0, value.length);
    }

    public TlvEncoder appendRange(TlvTag tag, byte[] value, int start, int length) {
        int tagLen = tag.bytes.length;
        // The header size is computed before anything is written, so lengths of 0x1000000 and
        // above throw before the tag is copied and position can step past the header afterwards.
        int lenLen = lengthByteCount(length);

        System.arraycopy(tag.bytes, 0, buffer, position, tagLen);
        position += tagLen;

        writeLength(buffer, position, length);
        position += lenLen;

        System.arraycopy(value, start, buffer, position, length);
        position += length;

        return this;
    }

    public TlvEncoder appendEmpty(TlvTag tag) {
        return appendRange(tag, new byte[0], 0, 0);
    }

    public TlvEncoder appendText(TlvTag tag, String valueHex) {
        byte[] bytes = HexUtils.hexToBytes(valueHex);
        return appendRange(tag, bytes, 0, bytes.length);
    }

    /**
     * The decimal digits are handed on as hex text, so each digit pair becomes one byte: 123
     * becomes "0123" and the bytes 01 23, and 5 becomes "05" and the byte 05.
     */
    public TlvEncoder appendInt(TlvTag tag, int value) {
        String text = value + "";
        if (text.length() % 2 != 0) {
            text = "0" + text;
        }
        return appendText(tag, text);
    }

    // Wraps the buffered content in this encoder's tag and length header
    public int totalLength() {
        if (tag != null && !wrapped) {
            wrapped = true;
            int tagLength = tag.bytes.length;
            int contentLength = position - start;
            int lengthLength = lengthByteCount(contentLength);
            // Example with a 1-byte tag and 200 content bytes at start 0: lengthLength is 2, the
            // content moves to offset 3, the tag goes to offset 0, 81 C8 goes to offsets 1 and 2,
            // and position becomes 203. The content is moved before the header is written so the
            // header does not overwrite it; System.arraycopy copies overlapping ranges correctly.
            System.arraycopy(buffer, start, buffer, start + tagLength + lengthLength, contentLength);
            System.arraycopy(tag.bytes, 0, buffer, start, tag.bytes.length);
            writeLength(buffer, start + tagLength, contentLength);
            position += tagLength + lengthLength;
        }

        return position;
    }

    public byte[] toBytes() {
        int len = totalLength();
        byte[] buf = new byte[len];
        // Copies from index 0, not from start, up to the end position after wrapping.
        System.arraycopy(buffer, 0, buf, 0, len);
        return buf;
    }
}
