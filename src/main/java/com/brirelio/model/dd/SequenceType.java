package com.brirelio.model.dd;

import java.util.Locale;

/**
 * The SEPA direct-debit sequence types. The declaration order is the order of the payment
 * information blocks in a generated file.
 */
public enum SequenceType {

    /** First collection of a recurring mandate. */
    FRST,

    /** Recurring collection. */
    RCUR,

    /** One-off collection. */
    OOFF,

    /** Final collection of a recurring mandate. */
    FNAL;

    /** Resolves a code such as {@code " rcur "}, ignoring case and blanks, or {@code null}. */
    public static SequenceType fromCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim().toUpperCase(Locale.ROOT);
        for (SequenceType type : values()) {
            if (type.name().equals(trimmed)) {
                return type;
            }
        }
        return null;
    }
}
