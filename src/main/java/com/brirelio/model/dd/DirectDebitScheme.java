package com.brirelio.model.dd;

/**
 * The direct-debit schemes supported by the library: SDD Core and B2B.
 */
public enum DirectDebitScheme {

    /** The Core direct-debit scheme. */
    CORE,

    /** The Business-to-Business direct-debit scheme. */
    B2B;

    /**
     * Resolves a scheme from a case-insensitive name, or {@code null} when the value is not
     * one of the supported schemes.
     */
    public static DirectDebitScheme fromCode(String code) {
        if (code == null) {
            return null;
        }
        // toUpperCase() uses the default locale, unlike InitiatingPartyIdentifier; " b2b " still
        // resolves to B2B.
        String cleaned = code.trim().toUpperCase();
        for (DirectDebitScheme scheme : values()) {
            if (scheme.name().equals(cleaned)) {
                return scheme;
            }
        }
        return null;
    }

}
