package com.brirelio.pro.payments.imports;

/** The outcome planned for one spreadsheet row. */
public enum ImportKind {
    NEW("New"),
    /**
     * Never set by the beneficiary planner.
     */
    ADD("Add"),
    UPDATE("Update"),
    UNCHANGED("Unchanged"),
    INVALID("Invalid"),
    DUPLICATE("Duplicate"),
    /** Two or more saved beneficiaries share one of the identifiers. */
    AMBIGUOUS("Ambiguous"),
    /** The reference belongs to a different beneficiary than the IBAN. */
    CONFLICT("Conflict");

    private final String label;

    ImportKind(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }

    /** True for the invalid, duplicate, ambiguous and conflicting outcomes. */
    public boolean isBlocked() {
        return this == INVALID || this == DUPLICATE || this == AMBIGUOUS || this == CONFLICT;
    }
}
