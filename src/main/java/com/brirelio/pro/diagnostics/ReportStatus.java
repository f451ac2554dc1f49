package com.brirelio.pro.diagnostics;

/**
 * Overall status of a validation report, derived from its diagnostics (see
 * {@link ValidationReportData#getStatus()}).
 */
public enum ReportStatus {

    PASSED("Passed"),
    PASSED_WITH_WARNINGS("Passed with warnings"),
    FAILED("Failed");

    private final String label;

    ReportStatus(String label) {
        this.label = label;
    }

    /** User-facing label, e.g. shown as "The validation report is ready (Passed)". */
    public String getLabel() {
        return label;
    }
}
