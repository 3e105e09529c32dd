package com.loopj.android.http;

public class Utils {

    /**
     * Asserts that the specified boolean expression is {@code true}.
     *
     * @param expression a boolean expression
     * @throws AssertionError if {@code expression} is {@code false}
     */
    public static void asserts(final boolean expression, final String failedMessage) {
        // This throws on every JVM, whether or not the -ea flag is set, because it does not use
        // the assert keyword.
        if (!expression) {
            throw new AssertionError(failedMessage);
        }
    }

    /**
     * Asserts that the specified object reference is not {@code null}.
     *
     * @throws IllegalArgumentException if the given argument is {@code null}
     */
    public static <T> T notNull(T obj, String argument) {
        // The argument is returned, so the check can sit inline in an assignment. The message is
        // built as, for example, "client should not be null!".
        if (obj == null) {
            throw new IllegalArgumentException(argument + " should not be null!");
        }
        return obj;
    }

}
