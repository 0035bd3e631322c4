/*
 * String helpers.
 */
package text;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    // Splits at each delimiter, keeping empty parts: "a,,b" gives ["a", "", "b"].
    public static List<String> splitBy(String s, char delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(delimiter); i >= 0; i = s.indexOf(delimiter, start)) {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts;
    }

    // Drops leading and trailing whitespace.
    public static CharSequence trim(String s) {
        return s.strip();
    }

    // The part after the last delimiter, or missing when there is none.
    public static String substringByLast(String s, char delimiter, String missing) {
        int i = s.lastIndexOf(delimiter);
        return i < 0 ? missing : s.substring(i + 1);
    }

    // Replaces each occurrence of the character with a space.
    public static String replaceChar(String s, char c) {
        return s.replace(c, ' ');
    }
}
