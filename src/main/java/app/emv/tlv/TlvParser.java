/*
 * Reads BER-TLV bytes (EMV data) into a TlvNodeList: tags of one or more bytes, lengths in the
 * short form or 81/82/83 long forms; an element with a constructed tag whose value is itself
 * well-formed TLV is read into its children, any other element is kept primitive. Filler bytes 00
 * and FF between elements are skipped. parse returns null when the bytes are not well-formed.
 */
package app.emv.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvParser {

    public TlvNodeList parse(byte[] data) {
        List<TlvEntry> nodes = parseList(data, 0, data.length);
        return nodes == null ? null : new TlvNodeList(nodes);
    }

    static List<TlvEntry> parseList(byte[] data, int offset, int end) {
        List<TlvEntry> nodes = new ArrayList<>();
        int pos = offset;
        while (pos < end) {
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < end && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= end) {
                return null;
            }
            TlvTag tag = new TlvTag(data, tagStart, pos - tagStart);
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length - 0x80;
                if (count > 3 || pos + count > end) {
                    return null;
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                return null;
            }
            if (pos + length > end) {
                return null;
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            nodes.add(new TlvEntry(tag, value, tag.isConstructed() ? parseList(value, 0, length) : null));
        }
        return nodes;
    }
}
