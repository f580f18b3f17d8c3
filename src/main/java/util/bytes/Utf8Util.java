/*
 * Holds UTF-8 and hex helpers. utf8Size runs one forward pass that decodes a code point at a time
 * and checks lead and continuation bytes. That pass rejects overlong forms, surrogates, values
 * past U+10FFFF and most control characters, and sums UTF-16 lengths until a code-point limit.
 * hexValue converts one hex digit to 0–15, and writeRange forwards offset and byteCount unchanged.
 */
package util.bytes;

import ea.e_2;
import ea.h_2;

import g9.i_2;

public final class Utf8Util {
    private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static final char[] getHexDigits() {
        return hexDigits;
    }

    /**
     * beginIndex is used as the code-point limit, not as a starting offset; scanning always begins
     * at byte 0.
     */
    public static final int utf8Size(byte[] $this$utf8Size, int beginIndex) {
        return countValidCodePoints($this$utf8Size, beginIndex);
    }

    // Returns the number of UTF-16 chars taken by the first endExclusive code points,
    // or -1 for malformed bytes or control characters other than CR and LF.
    private static final int countValidCodePoints(byte[] $this$utf8Size, int endExclusive) {
        int length = $this$utf8Size.length;
        int index = 0;
        int result = 0;
        // The limit is checked before each code point is added. A negative limit, or one above the
        // count, never stops the walk and yields the total for the whole array; a limit of 0
        // returns 0.
        int codePoints = 0;
        outer:
        while (index < length) {
            byte first = $this$utf8Size[index];
            if (first >= 0) {
                // a run of single-byte code points
                int nextCount = codePoints + 1;
                if (codePoints == endExclusive) {
                    return result;
                }
                // For a single byte, only 0–31 other than LF (10) and CR (13), plus 127, can fail
                // this test; the 127–159 and 65533 parts matter only for decoded multi-byte
                // values.
                if (first != 10 && first != 13 && (first >= 0 && 31 >= first || 127 <= first && 159 >= first)
                        || first == 65533) {
                    return -1;
                }
                result += first < 65536 ? 1 : 2;
                index++;
                // Stays in this inner loop while bytes stay non-negative, so ASCII text never
                // returns to the lead-byte dispatch; the first negative byte hands control back to
                // outer.
                while (true) {
                    codePoints = nextCount;
                    if (index >= length || $this$utf8Size[index] < 0) {
                        continue outer;
                    }
                    int following = index + 1;
                    byte single = $this$utf8Size[index];
                    nextCount = codePoints + 1;
                    if (codePoints == endExclusive) {
                        return result;
                    }
                    if (single != 10 && single != 13 && (single >= 0 && 31 >= single || 127 <= single && 159 >= single)
                            || single == 65533) {
                        return -1;
                    }
                    result += single < 65536 ? 1 : 2;
                    index = following;
                }
            }
            int nextCount;
            // The shifts are arithmetic on a signed byte, so -2 after >> 5 means 110xxxxx, after
            // >> 4 means 1110xxxx, and after >> 3 means 11110xxx. Any other negative byte, such as
            // a stray 10xxxxxx, takes the final -1 path.
            if (first >> 5 == -2) {
                // two-byte sequence
                int last = index + 1;
                // A broken sequence is an error only if the limit is still ahead. Example: "ab"
                // followed by a lone 0xC3 returns 2 for endExclusive 2 but -1 for 3.
                if (length <= last) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte second = $this$utf8Size[last];
                if ((second & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                // The XOR constants strip the marker bits and cancel sign extension. For C3 A9,
                // (byte)0xA9 ^ 0xF80 ^ ((byte)0xC3 << 6) yields 0xE9, U+00E9, with no masking
                // needed.
                int codePoint = second ^ 0xf80 ^ first << 6;
                // A value under 128 in two bytes is an overlong encoding of ASCII and counts as
                // malformed.
                if (codePoint < 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                nextCount = codePoints + 1;
                if (codePoints == endExclusive) {
                    return result;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint)
                        || codePoint == 65533) {
                    return -1;
                }
                result += codePoint < 65536 ? 1 : 2;
                index += 2;
            } else if (first >> 4 == -2) {
                // three-byte sequence
                int last = index + 2;
                if (length <= last) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte second = $this$utf8Size[index + 1];
                if ((second & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte third = $this$utf8Size[last];
                if ((third & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                int codePoint = third ^ 0xfffe1f80 ^ second << 6 ^ first << 12;
                // A value below 2048 would fit in two bytes, so it is overlong.
                if (codePoint < 2048) {
                    return codePoints == endExclusive ? result : -1;
                }
                // 55296–57343 is the surrogate range U+D800–U+DFFF, which UTF-8 may not encode.
                if (55296 <= codePoint && 57343 >= codePoint) {
                    return codePoints == endExclusive ? result : -1;
                }
                nextCount = codePoints + 1;
                if (codePoints == endExclusive) {
                    return result;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint)
                        || codePoint == 65533) {
                    return -1;
                }
                result += codePoint < 65536 ? 1 : 2;
                index += 3;
            } else {
                if (first >> 3 != -2) {
                    return codePoints == endExclusive ? result : -1;
                }
                // four-byte sequence
                int last = index + 3;
                if (length <= last) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte second = $this$utf8Size[index + 1];
                if ((second & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte third = $this$utf8Size[index + 2];
                if ((third & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                byte fourth = $this$utf8Size[last];
                if ((fourth & 0xc0) != 128) {
                    return codePoints == endExclusive ? result : -1;
                }
                int codePoint = fourth ^ 0x381f80 ^ third << 6 ^ second << 12 ^ first << 18;
                // 1114111 is U+10FFFF, the highest code point; values under 65536 in four bytes
                // are overlong.
                if (codePoint > 1114111) {
                    return codePoints == endExclusive ? result : -1;
                }
                if (55296 <= codePoint && 57343 >= codePoint) {
                    return codePoints == endExclusive ? result : -1;
                }
                if (codePoint < 65536) {
                    return codePoints == endExclusive ? result : -1;
                }
                nextCount = codePoints + 1;
                if (codePoints == endExclusive) {
                    return result;
                }
                if (codePoint != 10 && codePoint != 13
                        && (codePoint >= 0 && 31 >= codePoint || 127 <= codePoint && 159 >= codePoint)
                        || codePoint == 65533) {
                    return -1;
                }
                // After the checks above, four-byte values are always at least 65536, so this adds
                // 2, a surrogate pair. Example: "a" plus U+1F600 totals 3.
                result += codePoint < 65536 ? 1 : 2;
                index += 4;
            }
            codePoints = nextCount;
        }
        // Reached only when the array ends before the limit, giving the UTF-16 length of the whole
        // input.
        return result;
    }

    public static final void writeRange(h_2 $this$commonWrite, e_2 buffer, int offset, int byteCount) {
        i_2.e($this$commonWrite, "$this$commonWrite");
        i_2.e(buffer, "buffer");
        buffer.e($this$commonWrite.e(), offset, byteCount);
    }

    public static final int hexValue(char $this$hexValue) {
        return Utf8Util.parseHexDigit($this$hexValue);
    }

    /**
     * Maps '0'–'9' to 0–9 and either case of 'a'–'f' to 10–15; for example, 'c' and 'C' both give
     * 12. Anything else throws IllegalArgumentException.
     */
    private static final int parseHexDigit(char c) {
        int result;
        if ('0' <= c && c <= '9') {
            result = c - '0';
        } else if ('a' <= c && c <= 'f') {
            result = c - 'a' + 10;
        } else if ('A' <= c && c <= 'F') {
            result = c - 'A' + 10;
        } else {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
        return result;
    }
}
