/*
 * Binary search over a sorted int range, which segmentIndex uses to place offset + 1 among the
 * entries of w(), searching only the first x().length of them.
 */
package util.bytes;

import ea.x_2;

import g9.i_2;

public final class SegmentUtil {
    public static final int binarySearchInts(int[] $this$binarySearch, int element, int fromIndex, int toIndex) {
        i_2.e($this$binarySearch, "$this$binarySearch");
        int x = fromIndex;
        int y = toIndex - 1;
        // From here toIndex serves as the low bound and y as the inclusive high bound.
        fromIndex = toIndex = x;
        while (toIndex <= y) {
            int mid = toIndex + y >>> 1;
            int i = $this$binarySearch[mid];
            if (i < element) {
                toIndex = mid + 1;
                continue;
            }
            if (i <= element) {
                return mid;
            }
            y = mid - 1;
        }
        // A miss returns -(insertion point) - 1. Example: [0, 4, 9] with element 5 moves low to 2
        // and high to 1, giving -3.
        return -toIndex - 1;
    }

    public static final int segmentIndex(x_2 $this$segment, int offset) {
        i_2.e($this$segment, "$this$segment");
        int result2 = binarySearchInts($this$segment.w(), offset + 1, 0, $this$segment.x().length);
        // ~ turns -3 back into insertion point 2, so a hit and a miss both yield a non-negative
        // index.
        if (result2 < 0) {
            result2 = ~result2;
        }
        return result2;
    }
}
