package com.brirelio.pro.collections.imports;

/**
 * One field an import would change: the saved value and the value from the file. Either value
 * may be null when the field is empty.
 */
public final class FieldChange {
    private final String label;
    private final String before;
    private final String after;

    public FieldChange(String label, String before, String after) {
        this.label = label;
        this.before = before;
        this.after = after;
    }

    public String getLabel() {
        return label;
    }

    public String getBefore() {
        return before;
    }

    public String getAfter() {
        return after;
    }

    /**
     * Shown to the user and compared as part of a row's outcome, so it is built from the values
     * alone, e.g. "Amount: 10.00 → 12.50" or "BIC: (empty) → BNPAFRPP".
     */
    @Override
    public String toString() {
        return label + ": " + shown(before) + " \u2192 " + shown(after);
    }

    private static String shown(String value) {
        return value == null || value.isEmpty() ? "(empty)" : value;
    }
}
