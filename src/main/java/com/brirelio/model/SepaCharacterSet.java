package com.brirelio.model;

import java.util.function.IntPredicate;

/**
 * Advisory checks against the characters SEPA banks are required to accept. None of them makes
 * a value invalid XML; each returns {@code null} when the value (or {@code null}) is fine.
 */
public final class SepaCharacterSet {

    /** The SEPA basic Latin set for identifiers and references, besides letters and digits. */
    private static final String IDENTIFIER_PUNCTUATION = " /-?:().,'+";

    private SepaCharacterSet() {
    }

    /**
     * The first character outside {@code a-z A-Z 0-9 space / - ? : ( ) . , ' +}, as a string, or
     * {@code null}.
     */
    public static String firstUnsupportedIdentifierChar(String value) {
        return firstCodePoint(value, c -> !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || IDENTIFIER_PUNCTUATION.indexOf(c) >= 0));
    }

    /** The first character above U+00FF (outside Latin-1), as a string, or {@code null}. */
    public static String firstUnsupportedTextChar(String value) {
        return firstCodePoint(value, c -> c > 0xFF);
    }

    /** The first code point of the value that matches, as a string, or {@code null}. */
    private static String firstCodePoint(String value, IntPredicate matches) {
        if (value == null) {
            return null;
        }
        return value.codePoints().filter(matches).mapToObj(Character::toString).findFirst().orElse(null);
    }

    /**
     * The first control character that XML 1.0 allows but banks may reject or alter (tab, line
     * feed, carriage return, U+007F to U+009F), as a label such as {@code U+0009 (tab)}, or
     * {@code null}. The control characters XML forbids are reported as errors elsewhere.
     */
    public static String firstProblematicControlChar(String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            String name = null;
            if (c == '\t') {
                name = "tab";
            } else if (c == '\n') {
                name = "line feed";
            } else if (c == '\r') {
                name = "carriage return";
            } else if (c >= 0x7F && c <= 0x9F) {
                name = "control character";
            }
            if (name != null) {
                return String.format("U+%04X (%s)", (int) c, name);
            }
        }
        return null;
    }
}
