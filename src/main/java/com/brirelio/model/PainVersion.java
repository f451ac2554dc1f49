package com.brirelio.model;

/**
 * The supported SEPA credit-transfer pain.001 schema versions.
 *
 * <p>{@link #PAIN_001_001_02} is the default.
 */
public enum PainVersion {

    /** pain.001.001.02 — the default. */
    PAIN_001_001_02("02", "pain.001.001.02"),

    /** pain.001.001.03. */
    PAIN_001_001_03("03", "pain.001.001.03"),

    /** pain.001.001.09. */
    PAIN_001_001_09("09", "pain.001.001.09");

    /** The version used when none is requested explicitly. */
    public static final PainVersion DEFAULT = PAIN_001_001_02;

    private final String code;

    private final String schemaId;

    PainVersion(String code, String schemaId) {
        this.code = code;
        this.schemaId = schemaId;
    }

    /** The two-digit code of the version (e.g. {@code 09}). */
    public String getCode() {
        return code;
    }

    /** The full schema identifier (e.g. {@code pain.001.001.09}). */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * Resolves a version from either the two-digit {@link #getCode() code} or the full
     * {@link #getSchemaId() schema id}, or {@code null} when the value is not a supported
     * version.
     */
    public static PainVersion fromCode(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        for (PainVersion version : values()) {
            if (version.code.equals(trimmed) || version.schemaId.equalsIgnoreCase(trimmed)) {
                return version;
            }
        }
        return null;
    }
}
