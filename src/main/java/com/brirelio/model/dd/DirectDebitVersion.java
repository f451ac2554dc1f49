package com.brirelio.model.dd;

/**
 * The supported SEPA direct-debit pain.008 schema versions.
 *
 * <p>{@link #PAIN_008_001_08} is the default.
 */
public enum DirectDebitVersion {

    /** pain.008.001.08 — the default. */
    PAIN_008_001_08("08", "pain.008.001.08"),

    /** pain.008.001.02. */
    PAIN_008_001_02("02", "pain.008.001.02");

    /** The version used when none is requested explicitly. */
    public static final DirectDebitVersion DEFAULT = PAIN_008_001_08;

    private final String code;

    private final String schemaId;

    DirectDebitVersion(String code, String schemaId) {
        this.code = code;
        this.schemaId = schemaId;
    }

    /** The two-digit code of the version (e.g. {@code 08}). */
    public String getCode() {
        return code;
    }

    /** The full schema identifier (e.g. {@code pain.008.001.08}). */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Resolves a version from either the two-digit {@link #getCode() code} or the full
     * {@link #getSchemaId() schema id}, or {@code null} when the value is not a supported
     * version.
     */
    public static DirectDebitVersion fromCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (DirectDebitVersion version : values()) {
            // The two-digit code must match exactly, while the schema id ignores case;
            // "PAIN.008.001.02" and "02" both resolve.
            if (version.code.equals(trimmed) || version.schemaId.equalsIgnoreCase(trimmed)) {
                return version;
            }
        }
        return null;
    }

    /** Resolves a version from a code, falling back to {@link #DEFAULT} when it is not recognised. */
    public static DirectDebitVersion fromCodeOrDefault(String code) {
        // Null, blank or unknown input silently becomes pain.008.001.08; use fromCode to detect
        // bad input.
        DirectDebitVersion version = fromCode(code);
        return version == null ? DEFAULT : version;
    }

}
