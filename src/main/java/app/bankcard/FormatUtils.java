/*
 * Text and byte conversions of the switch protocol (not the screen formatting of
 * ui.format.FormatUtils). The message builders work on hex text of the binary frame body; frame()
 * (also toBytes/stringToBytes/encode) turns that text into the bytes sent, with the two-byte length
 * header in front (layout: Iso8583Frame). A reply is turned back into hex text as received,
 * header included, by bytesToHex (also toText/bytesToString/fromBytes/decode(byte[])). Sub-field
 * values inside a reply are hex of text; hexToString (also hexToAscii/decode(String)/unwrap) reads
 * them back as text.
 */
package app.bankcard;

import com.koushikdutta.async.ByteBufferList;

import java.nio.charset.StandardCharsets;

import util.codec.HexCodec;
import util.codec.HexUtils;

public class FormatUtils {

    // hex text of a frame body -> bytes on the wire: 2-byte big-endian length, then the body
    public static byte[] frame(String message) {
        byte[] body = HexCodec.decode(message);
        byte[] data = new byte[body.length + 2];
        data[0] = (byte) (body.length >> 8);
        data[1] = (byte) body.length;
        System.arraycopy(body, 0, data, 2, body.length);
        return data;
    }

    public static byte[] toBytes(String message) { return frame(message); }
    public static byte[] stringToBytes(String message) { return frame(message); }
    public static byte[] encode(String message) { return frame(message); }

    // bytes as received -> uppercase hex text
    public static String bytesToHex(byte[] data) {
        return HexCodec.encode(data);
    }

    public static String toText(byte[] data) { return bytesToHex(data); }
    public static String bytesToString(byte[] data) { return bytesToHex(data); }
    public static String fromBytes(byte[] data) { return bytesToHex(data); }
    public static String decode(byte[] data) { return bytesToHex(data); }

    // a reply that TCP may deliver in pieces: moves event's bytes into received; once received
    // holds the length header and the count of bytes it gives, moves them all back into event and
    // returns true
    public static boolean isWholeFrame(ByteBufferList received, ByteBufferList event) {
        event.get(received);
        if (received.remaining() < 2 || received.remaining() < 2 + (received.peekShort() & 0xFFFF))
            return false;
        received.get(event);
        return true;
    }

    // bytes from index from up to (not including) to
    public static String bytesToHex(byte[] data, int from, int to) {
        return HexCodec.encodeRange(data, from, to - from);
    }

    public static String toHexString(byte[] data, int offset, int length) {
        return HexCodec.encodeRange(data, offset, length);
    }

    public static byte[] hexToBytes(String hex) {
        return HexCodec.decode(hex);
    }

    // hex of UTF-8 text -> the text
    public static String hexToString(String hex) {
        return new String(HexCodec.decode(hex), StandardCharsets.UTF_8);
    }

    public static String hexToAscii(String hex) { return hexToString(hex); }
    public static String decode(String hex) { return hexToString(hex); }
    public static String unwrap(String hex) { return hexToString(hex); }

    // text -> hex of its UTF-8 bytes
    public static String stringToHex(String text) {
        return HexCodec.encode(text.getBytes(StandardCharsets.UTF_8));
    }

    // a sub-field of the configuration payload: hex of space-padded text -> trimmed text
    public static String formatField(String hex) {
        return hexToString(hex).trim();
    }

    // bytes -> hex with a one-byte length in front, e.g. a 33-byte EC point -> "21" + 66 hex digits
    public static String toLengthPrefixed(byte[] data) {
        return HexUtils.padLeft(Integer.toHexString(data.length).toUpperCase(), 2) + HexCodec.encode(data);
    }

    // digits carried like a PIN block, padded with F to whole bytes -> the digits
    public static String toReadable(String hex) {
        return hex.toUpperCase().replaceAll("F+$", "");
    }

    // zero-padded on the left to length characters; longer input is returned unchanged
    public static String padLeft(String input, int length) {
        return HexUtils.padLeft(input, length);
    }

    public static String padToLength(String input, int length) { return padLeft(input, length); }
}
