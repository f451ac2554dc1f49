/*
 * Immutable result of one validation run: a copy of the diagnostics plus the optional transaction
 * count and formatted total. Error and warning counts and the overall status are derived on demand
 * from each diagnostic's severity.
 */
package com.brirelio.pro.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ValidationReportData {

    private final List<Diagnostic> diagnostics;
    /**
     * Null when the count or total could not be determined.
     */
    private final Integer transactionCount;
    private final String totalAmount;

    public ValidationReportData(List<Diagnostic> diagnostics, Integer transactionCount, String totalAmount) {
        // A null list becomes empty, and copying before wrapping keeps later changes to the
        // caller's list out of the report.
        List<Diagnostic> copy = new ArrayList<>(diagnostics == null ? Collections.emptyList() : diagnostics);
        this.diagnostics = Collections.unmodifiableList(copy);
        this.transactionCount = transactionCount;
        this.totalAmount = totalAmount;
    }

    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    public Integer getTransactionCount() {
        return transactionCount;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public int getErrorCount() {
        return count(Severity.ERROR);
    }

    public int getWarningCount() {
        return count(Severity.WARNING);
    }

    /**
     * Errors take precedence: one error with five warnings gives FAILED.
     */
    public ReportStatus getStatus() {
        if (getErrorCount() > 0) {
            return ReportStatus.FAILED;
        }
        if (getWarningCount() > 0) {
            return ReportStatus.PASSED_WITH_WARNINGS;
        }
        return ReportStatus.PASSED;
    }

    /**
     * Rescans the list on each call, so getStatus may scan it twice.
     */
    private int count(Severity severity) {
        int n = 0;
        for (Diagnostic d : diagnostics) {
            if (d.getSeverity() == severity) {
                n++;
            }
        }
        return n;
    }
}
