package com.brirelio.model;

import java.util.Locale;

/**
 * Brings IBAN and BIC input to the form they are checked, compared and written in. Both give
 * {@code null} for null or blank input.
 */
public final class SepaFieldNormalizer {

    private SepaFieldNormalizer() {
    }

    /** Removes every whitespace and upper-cases, e.g. "fr76 3000 6000" becomes "FR7630006000". */
    public static String iban(String raw) {
        return raw == null || raw.trim().isEmpty() ? null : raw.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
    }

    /** Trims and upper-cases, e.g. " bnpafrpp " becomes "BNPAFRPP". */
    public static String bic(String raw) {
        return raw == null || raw.trim().isEmpty() ? null : raw.trim().toUpperCase(Locale.ROOT);
    }
}
