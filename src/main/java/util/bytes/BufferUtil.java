/*
 * Helpers over e_2 buffers. readUtf8Line picks the index given to U and the count given to a by
 * whether a carriage return precedes the newline index. select walks an int-array trie from
 * r_2.e() across the buffer's ring of segments and returns an option index, -1 for no match, or -2
 * when data ran out and selectChunk is set.
 */
package util.bytes;

import ea.b_2;
import ea.e_2;
import ea.r_2;
import ea.v_2;

import g9.i_2;

public final class BufferUtil {
    private static final byte[] hexBytes = b_2.a("0123456789abcdef");

    public static final byte[] getHexBytes() {
        return hexBytes;
    }

    /**
     * newline is the index of the terminator. Example: newline 5 with byte 13 at index 4 gives
     * U(4) and a(2); without the 13 it gives U(5) and a(1). For newline 0 there is no earlier byte
     * to test, so U(0) and a(1).
     */
    public static final String readUtf8Line(e_2 $this$readUtf8Line, long newline) {
        i_2.e($this$readUtf8Line, "$this$readUtf8Line");
        String result;
        long bytesBeforeNewlineChar = 1L;
        if (newline > 0) {
            long windowsCarriageReturn = newline - 1;
            if ($this$readUtf8Line.y(windowsCarriageReturn) == ((byte) 13)) {
                result = $this$readUtf8Line.U(windowsCarriageReturn);
                bytesBeforeNewlineChar = 1 + 1;
            } else {
                result = $this$readUtf8Line.U(newline);
            }
        } else {
            result = $this$readUtf8Line.U(newline);
        }
        $this$readUtf8Line.a(bytesBeforeNewlineChar);
        return result;
    }

    // Walks the option trie over the buffered segments and returns the matched option index.
    public static final int select(e_2 $this$selectPrefix, r_2 options, boolean selectChunk) {
        i_2.e($this$selectPrefix, "$this$selectPrefix");
        i_2.e(options, "options");
        v_2 head = $this$selectPrefix.e;
        // A missing head answers as if data ran out: -2 with selectChunk, -1 without.
        if (head == null)
            return !selectChunk ? -1 : -2;
        byte[] data = head.a;
        int pos = head.b;
        int limit = head.c;
        int[] trie = options.e();
        v_2 currentSegment = head;
        int currentIndex = 0;
        int possiblePrefixIndex = -1;
        trieLoop:
        while (true) {
            // Each node starts with two ints: a negative scan length or a positive select count,
            // then an option index (or -1) that records whether the bytes consumed so far form a
            // complete option.
            int scanOrSelect = trie[currentIndex++];
            int possibleMatch = trie[currentIndex++];
            if (possibleMatch != -1)
                possiblePrefixIndex = possibleMatch;
            if (currentSegment == null)
                break;
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // scan node: a run of bytes that must all match
                int rangeLimit = currentIndex + scanOrSelect * -1;
                // Example: node [-2, -1, 'a', 'b', 7] at index 0 sets rangeLimit to 4; 'a' and 'b'
                // must match trie[2] and trie[3], and nextStep becomes trie[4] = 7.
                while (true) {
                    nextPos = pos + 1;
                    int byteVal = data[pos] & 0xFF;
                    if (byteVal != trie[currentIndex++])
                        return possiblePrefixIndex;
                    boolean reachedEnd = currentIndex == rangeLimit;
                    // Passing a segment's limit moves on through f; coming back to head means the
                    // data is exhausted, which ends the walk unless this byte completed the scan.
                    if (nextPos == limit) {
                        i_2.b(currentSegment);
                        currentSegment = currentSegment.f;
                        i_2.b(currentSegment);
                        nextPos = currentSegment.b;
                        data = currentSegment.a;
                        limit = currentSegment.c;
                        if (currentSegment == head) {
                            if (!reachedEnd)
                                break trieLoop;
                            currentSegment = null;
                        }
                    }
                    if (reachedEnd) {
                        nextStep = trie[currentIndex];
                        break;
                    }
                    pos = nextPos;
                }
            } else {
                // select node: one of several possible bytes
                nextPos = pos + 1;
                int selection = data[pos] & 0xFF;
                // Candidate bytes come first and their next steps follow, so candidate i's step
                // sits at i + scanOrSelect. Example: [2, -1, 'a', 'b', 5, -10] sends 'b' to
                // trie[5] = -10, a jump to index 10.
                int limit1 = currentIndex + scanOrSelect;
                while (true) {
                    if (currentIndex == limit1)
                        return possiblePrefixIndex;
                    if (selection == trie[currentIndex]) {
                        nextStep = trie[currentIndex + scanOrSelect];
                        if (nextPos == limit) {
                            currentSegment = currentSegment.f;
                            i_2.b(currentSegment);
                            nextPos = currentSegment.b;
                            data = currentSegment.a;
                            limit = currentSegment.c;
                            if (currentSegment == head)
                                currentSegment = null;
                        }
                        break;
                    }
                    currentIndex++;
                }
            }
            // A non-negative step is the final option index; a negative one is the negated array
            // index of the next node.
            if (nextStep >= 0)
                return nextStep;
            currentIndex = -nextStep;
            pos = nextPos;
        }
        // When data runs out mid-walk, this returns -2 if selectChunk is set; otherwise it returns
        // the longest option already matched, or -1.
        if (selectChunk)
            return -2;
        return possiblePrefixIndex;
    }

    /**
     * Bit 0x2 of mask forces selectChunk to false. Example: mask 2 or 3 always calls select with
     * false, while mask 1 keeps the given flag.
     */
    public static int selectDefault(e_2 source, r_2 options, boolean selectChunk, int mask, Object marker) {
        if ((mask & 0x2) != 0)
            selectChunk = false;
        return BufferUtil.select(source, options, selectChunk);
    }
}
