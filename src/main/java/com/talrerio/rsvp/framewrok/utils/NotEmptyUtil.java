package com.talrerio.rsvp.framewrok.utils;

public class NotEmptyUtil {

    /**
     * False for null and for "", true otherwise; whitespace counts as content.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
