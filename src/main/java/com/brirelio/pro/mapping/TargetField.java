package com.brirelio.pro.mapping;

/**
 * One target field of the generation model that an import mapping may be asked to fill.
 *
 * <p>The {@link #getId() identifier} is the canonical CSV column name (e.g.
 * {@code "IBAN"}, {@code "end_to_end_id"}, {@code "mandate_signature_date"}).
 */
public final class TargetField {

    private final String id;
    private final String canonicalHeader;
    private final String displayLabel;
    private final boolean required;

    TargetField(String id, String canonicalHeader, String displayLabel, boolean required) {
        this.id = id;
        this.canonicalHeader = canonicalHeader;
        this.displayLabel = displayLabel;
        this.required = required;
    }

    /** Stable identifier stored as a mapping value. */
    public String getId() {
        return id;
    }

    /** Canonical CSV column name. Equals the id for every current field. */
    public String getCanonicalHeader() {
        return canonicalHeader;
    }

    /** Label shown to the user. */
    public String getDisplayLabel() {
        return displayLabel;
    }

    /** Whether a mapping must assign a source column to this field. */
    public boolean isRequired() {
        return required;
    }

    @Override
    public String toString() {
        // Used in debugging output, for example "IBAN (required)".
        return id + (required ? " (required)" : " (optional)");
    }
}
