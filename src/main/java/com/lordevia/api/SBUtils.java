package com.lordevia.api;

public class SBUtils {
    /**
     * Splits a long into {message, multiplier}, such that multiplier * Integer.MAX_VALUE + message
     * gives it back. Both parts keep the sign of a negative long.
     */
    public static int[] multiplexMessage(long longMessage) {
        return new int[]{(int) (longMessage % Integer.MAX_VALUE), (int) (longMessage / Integer.MAX_VALUE)};
    }
}
