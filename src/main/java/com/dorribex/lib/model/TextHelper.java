package com.dorribex.lib.model;

public class TextHelper {

    /**
     * True for a non-null, non-empty string; whitespace counts as content.
     */
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
