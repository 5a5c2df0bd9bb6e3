package com.bellerix.playervaultz.util;

import java.util.regex.Pattern;

/**
 * Cleans text that players type before it is used
 */
public final class InputSanitizer {

    private static final int MAX_SEARCH_LENGTH = 64;
    private static final Pattern COLOR_CODES = Pattern.compile("(?i)[§&][0-9a-fk-orx]");
    private static final Pattern SUSPICIOUS = Pattern.compile(
            "(?i)(--|/\\*|\\*/|;|<\\s*/?\\s*script|\\$\\{|\\.\\./|\\b(select|union|drop|insert|update|delete)\\s)");

    private InputSanitizer() {
    }

    /**
     * Removes colour codes and control characters, folds white space and cuts the term to 64
     * characters; null gives an empty term
     */
    public static String sanitizeSearchTerm(String input) {
        if (input == null) {
            return "";
        }
        String cleaned = COLOR_CODES.matcher(input).replaceAll("")
                .replaceAll("\\p{Cntrl}", "")
                .replaceAll("\\s+", " ")
                .trim();
        return cleaned.length() > MAX_SEARCH_LENGTH ? cleaned.substring(0, MAX_SEARCH_LENGTH).trim() : cleaned;
    }

    /**
     * True for text that looks like SQL, script or path injection rather than an item name
     */
    public static boolean containsSuspiciousPatterns(String input) {
        return input != null && SUSPICIOUS.matcher(input).find();
    }
}
