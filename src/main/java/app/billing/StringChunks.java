/*
 * Splits a string into consecutive pieces of a given size, so "abcdefg" with size 3 gives "abc",
 * "def", "g", and empty input gives an empty list.
 */
package app.billing;

import java.util.ArrayList;
import java.util.List;

public class StringChunks {
    public static List<String> splitIntoChunks(String input, int size) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < input.length(); i += size) {
            out.add(input.substring(i, Math.min(input.length(), i + size)));
        }
        return out;
    }
}
