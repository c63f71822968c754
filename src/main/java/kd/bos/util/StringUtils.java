/*
 * Null-safe string tests. Empty means null or zero length, so whitespace-only text counts as not
 * empty.
 */
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Digits only; an empty text is not numeric.
     */
    public static boolean isNumeric(String str) {
        // Character.isDigit accepts any Unicode decimal digit, not just ASCII 0-9.
        return isNotEmpty(str) && str.chars().allMatch(Character::isDigit);
    }
}
