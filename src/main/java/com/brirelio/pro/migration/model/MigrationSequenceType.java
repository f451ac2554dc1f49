package com.brirelio.pro.migration.model;

/** SEPA sequence type (pain.008 {@code PmtTpInf/SeqTp}). */
public enum MigrationSequenceType {
    FRST, RCUR, OOFF, FNAL;

    /** Parses a trimmed code value; returns null for null input or an unknown code. */
    public static MigrationSequenceType fromCode(String code) {
        if (code == null) {
            return null;
        }
        // Surrounding whitespace is ignored, but the match is case-sensitive, so "rcur" returns
        // null.
        String trimmed = code.trim();
        for (MigrationSequenceType t : values()) {
            if (t.name().equals(trimmed)) {
                return t;
            }
        }
        return null;
    }
}
