/*
 * Keeps only the TLV entries whose tag appears in a fixed whitelist, then re-encodes them.
 * filterByTags parses the input with TlvParser and converts each entry's hex tag string to an int.
 * It looks that int up in allowedTags and hands each match to a TlvEncoder, whose bytes it
 * returns. Kept entries stay in input order, and anything not listed is dropped.
 */
package app.emv.tlv;

public class TlvTagFilter {
    /**
     * Whitelist of tag numbers, compared against the parsed tag as an int. A two-byte tag is
     * therefore written as one value, such as 0x9F02. Order does not matter, because filterByTags
     * scans the whole array.
     */
    private static final int[] allowedTags = {
            0x42,
            0x4F,
            0x50,
            0x56,
            0x57,
            0x5A,
            0x61,
            0x6F,
            0x70,
            0x71,
            0x72,
            0x73,
            0x77,
            0x80,
            0x81,
            0x82,
            0x83,
            0x84,
            0x86,
            0x87,
            0x88,
            0x89,
            0x8A,
            0x8C,
            0x8D,
            0x8E,
            0x8F,
            0x90,
            0x91,
            0x92,
            0x93,
            0x94,
            0x95,
            0x97,
            0x98,
            0x9A,
            0x9B,
            0x9C,
            0x9D,
            0xA5,
            0x5F20,
            0x5F24,
            0x5F25,
            0x5F28,
            0x5F2A,
            0x5F2D,
            0x5F30,
            0x5F34,
            0x5F36,
            0x5F50,
            0x5F53,
            0x5F54,
            0x5F55,
            0x5F56,
            0x5F57,
            0x9F01,
            0x9F02,
            0x9F03,
            0x9F04,
            0x9F05,
            0x9F06,
            0x9F07,
            0x9F08,
            0x9F09,
            0x9F0A,
            0x9F0B,
            0x9F0D,
            0x9F0E,
            0x9F0F,
            0x9F10,
            0x9F11,
            0x9F12,
            0x9F13,
            0x9F14,
            0x9F15,
            0x9F16,
            0x9F17,
            0x9F18,
            0x9F19,
            0x9F1A,
            0x9F1B,
            0x9F1C,
            0x9F1D,
            0x9F1E,
            0x9F1F,
            0x9F20,
            0x9F21,
            0x9F22,
            0x9F23,
            0x9F24,
            0x9F25,
            0x9F26,
            0x9F27,
            0x9F29,
            0x9F2A,
            0x9F2D,
            0x9F2E,
            0x9F2F,
            0x9F32,
            0x9F33,
            0x9F34,
            0x9F35,
            0x9F36,
            0x9F37,
            0x9F38,
            0x9F39,
            0x9F3A,
            0x9F3B,
            0x9F3C,
            0x9F3D,
            0xDF70,
            0x9F6E,
            0x9F40,
            0x9F41,
            0x9F42,
            0x9F43,
            0x9F44,
            0x9F45,
            0x9F46,
            0x9F47,
            0x9F48,
            0x9F49,
            0x9F4A,
            0x9F4B,
            0x9F4C,
            0x9F4D,
            0x9F4E
    };

    /**
     * 只保留指定的tag
     */
    public static byte[] filterByTags(byte[] data) {
        TlvParser tlvParser = new TlvParser();
        TlvNodeList parsedTlvNodeList = tlvParser.parse(data);
        TlvEncoder tlvEncoder = new TlvEncoder();
        for (TlvEntry node : parsedTlvNodeList.getNodes()) {
            String nodeTagHex = node.getTag().asText();
            // The tag text is read as base 16, so "9F02" becomes 0x9F02 and "5A" becomes 0x5A. A
            // tag string that is not valid hex makes parseInt throw NumberFormatException, which
            // aborts the whole filter.
            int tagInt = Integer.parseInt(nodeTagHex, 16);
            // Linear search. The break stops at the first hit, so a value listed twice still
            // appends the node only once.
            for (int allowedTag : allowedTags) {
                if (tagInt == allowedTag) {
                    tlvEncoder.appendNode(node);
                    break;
                }
            }
        }
        return tlvEncoder.toBytes();
    }
}
