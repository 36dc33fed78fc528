/*
 * Scans link syntax in a character sequence from a given index and returns the index where the
 * construct ends, or -1 when the text there does not match. Every method walks one character at a
 * time. When Parsing.isEscapable accepts the character after a backslash, both are skipped, so an
 * escaped delimiter never ends a scan. parseLinkDestination handles the angle-bracket form itself
 * and passes bare destinations to parseRawLinkDestination. parseLinkTitle picks the closing
 * character from the opener and delegates to findClosingDelimiter.
 */
package markdown;

import org.commonmark.internal.util.Parsing;

public class LinkScanner {
    /**
     * For a '<' opener the result is the index just past the first unescaped '>'. A newline, a
     * second '<' or the end of input first gives -1. Example: for "<a b>x" from 0, '>' sits at 4,
     * so 5 is returned; spaces are allowed in this form.
     */
    public static int parseLinkDestination(CharSequence src, int start) {
        if (start >= src.length()) {
            return -1;
        } else if (src.charAt(start) == '<') {
            for (int pos = start + 1; pos < src.length(); pos++) {
                switch (src.charAt(pos)) {
                    case '\\':
                        if (Parsing.isEscapable(src, pos + 1)) {
                            // Skips the escaped character so that "\>" does not close the
                            // destination.
                            pos++;
                        }
                        break;
                    case '\n':
                    case '<':
                        return -1;
                    case '>':
                        return pos + 1;
                }
            }

            return -1;
        } else {
            return parseRawLinkDestination(src, start);
        }
    }

    /**
     * Returns the exclusive end of an unbracketed destination. It stops at a NUL, a space, a
     * control character or an unbalanced ')'. Example: "a(b)c d" from 0 raises the depth to 1 at
     * index 1, drops it to 0 at index 3 and returns 5 at the space.
     */
    private static int parseRawLinkDestination(CharSequence src, int start) {
        int parens = 0;

        int pos;
        for (pos = start; pos < src.length(); ++pos) {
            char ch = src.charAt(pos);
            if (ch == 0 || ch == ' ') {
                // An empty destination is rejected for space or NUL, but a ')' at start returns
                // start itself.
                if (pos == start) {
                    return -1;
                }

                return pos;
            }

            switch (ch) {
                case '\\':
                    if (Parsing.isEscapable(src, pos + 1)) {
                        ++pos;
                    }
                    continue;
                case '(':
                    // More than 32 nested open parentheses reject the whole destination.
                    if (++parens > 32) {
                        return -1;
                    }
                    continue;
                case ')':
                    // An unmatched ')' ends the destination without being included; it belongs to
                    // the enclosing link syntax.
                    if (parens == 0) {
                        return pos;
                    }
                    --parens;
                    continue;
            }

            // Control characters such as newline or tab end the destination just like a space.
            if (Character.isISOControl(ch)) {
                if (pos == start) {
                    return -1;
                }

                return pos;
            }
        }

        // Input ran out: the rest of the text is the destination, even with '(' still open.
        return src.length();
    }

    /**
     * Returns the index of the first unescaped ']' itself, not past it. An unescaped '[' first
     * gives -1, and no bracket at all gives src.length(), so callers must check the character
     * there. Example: for "ab\]c]" the escaped ']' at 3 is skipped and 5 is returned.
     */
    public static int findLinkLabelEnd(CharSequence src, int start) {
        int pos = start;

        while (pos < src.length()) {
            switch (src.charAt(pos)) {
                case '\\':
                    if (Parsing.isEscapable(src, pos + 1)) {
                        ++pos;
                    }
                    break;
                case ']':
                    return pos;
                case '[':
                    return -1;
            }
            ++pos;
        }

        return src.length();
    }

    public static int parseLinkTitle(CharSequence src, int start) {
        if (start >= src.length()) {
            return -1;
        } else {
            char opener = src.charAt(start);
            char closer;
            // The closer is the same quote for '"' and '\'', and ')' for '('; the numeric codes
            // 34, 39 and 41 are those characters.
            switch (opener) {
                case '"':
                    closer = 34;
                    break;
                case '\'':
                    closer = 39;
                    break;
                case '(':
                    closer = 41;
                    break;
                default:
                    return -1;
            }

            // Example: for "'hi' x" from 0 the search starts at 1, finds the quote at 3, and 4 is
            // returned.
            int end = findClosingDelimiter(src, start + 1, closer);
            if (end == -1) {
                return -1;
            } else if (end < src.length() && src.charAt(end) == closer) {
                return end + 1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Returns the delimiter's index, src.length() if it never appears, or -1 when searching for
     * ')' and an unescaped '(' comes first. 92 is backslash, 40 and 41 are the parentheses, so
     * parenthesized titles cannot nest.
     */
    public static int findClosingDelimiter(CharSequence src, int start, char delimiter) {
        int pos = start;

        while (pos < src.length()) {
            char ch = src.charAt(pos);
            if (ch == 92 && Parsing.isEscapable(src, pos + 1)) {
                ++pos;
            } else {
                if (ch == delimiter) {
                    return pos;
                }

                if (delimiter == 41 && ch == 40) {
                    return -1;
                }
            }

            ++pos;
        }

        return src.length();
    }
}
