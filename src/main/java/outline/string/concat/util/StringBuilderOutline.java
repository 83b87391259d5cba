/*
 * Joins two strings with +, so a null argument appears as "null"; it can also start a builder from
 * given text.
 */
package outline.string.concat.util;

/**
 * Plain string joining helpers.
 */
public class StringBuilderOutline {

    public static String concat(String first, String second) {
        return first + second;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }
}
