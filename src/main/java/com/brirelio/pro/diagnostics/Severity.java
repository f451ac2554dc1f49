package com.brirelio.pro.diagnostics;

/**
 * Severity of a diagnostic or schema finding. Only {@link #ERROR} makes a report fail;
 * {@link #WARNING} only advises.
 */
public enum Severity {

    ERROR("Error"),
    WARNING("Warning");

    private final String label;

    Severity(String label) {
        this.label = label;
    }

    /** User-facing label, shown in report badges. */
    public String getLabel() {
        return label;
    }
}
