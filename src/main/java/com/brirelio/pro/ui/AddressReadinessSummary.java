package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;

/**
 * Builds the user-facing wording for an {@link AddressReadinessOutcome} and decides which modal
 * type it maps to. The modal type is a projection of the primary signals — Address-format
 * readiness, Official XSD validation, and (when recommended) Migration review. A
 * {@code No postal addresses found} result is an {@linkplain AppDialogs.Kind#INFO info} message,
 * distinct from clean success: zero occurrences is <strong>not</strong> “everything is compliant.”
 */
public final class AddressReadinessSummary {

    /** Dialog title. */
    public static final String TITLE = "SEPA 2026 address readiness";

    /** Shown when the file contains no postal-address occurrences at all. */
    static final String ZERO_OCCURRENCES
            = "No postal-address occurrences were found in the supported party structures analyzed.";

    /** Shown when postal addresses were analyzed and none carry a 2026 format issue. */
    static final String NO_ISSUES = "No 2026 address-format issues were found in the postal addresses analyzed.";

    /** Label preceding the review count. */
    static final String ACTION_RECOMMENDED = "Action recommended";

    /** Fixed user-facing detail for a failed Official XSD validation. */
    static final String XSD_FAILED_DETAIL = "See the detailed report for schema findings.";

    private final AppDialogs.Kind kind;
    private final String body;
    private final boolean canOpenReport;
    private final String reportPath;

    private AddressReadinessSummary(AppDialogs.Kind kind, String body, boolean canOpenReport, String reportPath) {
        this.kind = kind;
        this.body = body;
        this.canOpenReport = canOpenReport;
        this.reportPath = reportPath;
    }

    /** Renders one analysis outcome's modal message. A {@code null} outcome maps to a generic error. */
    public static AddressReadinessSummary of(AddressReadinessOutcome outcome) {
        if (outcome == null) {
            return new AddressReadinessSummary(AppDialogs.Kind.ERROR,
                    "The file could not be analyzed. Please try again.", false, null);
        }
        // For a failure the body is the outcome's own message, and the report is never offered.
        if (outcome.getResult() != AddressReadinessOutcome.Result.COMPLETED) {
            return new AddressReadinessSummary(failureKind(outcome.getResult()), outcome.getMessage(), false, null);
        }
        boolean canOpen = outcome.getHtmlReportPath() != null;
        return new AddressReadinessSummary(completedKind(outcome), completedBody(outcome), canOpen,
                outcome.getHtmlReportPath());
    }

    public AppDialogs.Kind getKind() { return kind; }
    public String getBody() { return body; }
    public boolean canOpenReport() { return canOpenReport; }
    public String getReportPath() { return reportPath; }

    /** Canonical review-count wording. {@code reviewDetail(2, 5)} gives {@code 2 of 5 postal addresses require review.} */
    static String reviewDetail(int issues, int total) {
        return issues + " of " + total + " postal addresses require review.";
    }

    /** Canonical migration-review guidance. */
    static String migrationDetail(String formatLabel) {
        return "This file uses " + formatLabel
                + ". Address remediation for the 2026 EPC address-format requirements may require"
                + " migration to a newer PAIN version.";
    }

    private static AppDialogs.Kind failureKind(AddressReadinessOutcome.Result result) {
        // Only an unsupported namespace is a warning; malformed, unreadable and generic failures
        // are errors.
        return result == AddressReadinessOutcome.Result.UNSUPPORTED_NAMESPACE
                ? AppDialogs.Kind.WARNING : AppDialogs.Kind.ERROR;
    }

    private static AppDialogs.Kind completedKind(AddressReadinessOutcome o) {
        // Any one signal forces a warning: at least one issue, failed XSD validation, or
        // recommended migration. For example, 0 issues with XSD failed is still a warning.
        if (o.getIssueOccurrences() > 0 || !o.isXsdValid() || o.isMigrationReviewRecommended()) {
            return AppDialogs.Kind.WARNING;
        }
        // Zero occurrences is information, distinct from a clean success.
        return o.getAddressOccurrences() == 0 ? AppDialogs.Kind.INFO : AppDialogs.Kind.SUCCESS;
    }

    private static String completedBody(AddressReadinessOutcome o) {
        StringBuilder sb = new StringBuilder();
        sb.append("File: ").append(o.getSourceFileName()).append('\n');
        sb.append("Format: ").append(o.getFormatLabel()).append("\n\n");
        sb.append("Address-format readiness\n");
        sb.append(readinessStatus(o)).append("\n\n");
        sb.append("Official XSD validation\n");
        // Same wording as "Failed" followed by XSD_FAILED_DETAIL; keep both in step with the panel
        // tile.
        sb.append(o.isXsdValid() ? "Passed" : "Failed. See the detailed report for schema findings.");
        if (o.isMigrationReviewRecommended()) {
            sb.append("\n\nMigration review recommended\n");
            sb.append(migrationDetail(o.getFormatLabel()));
        }
        return sb.toString();
    }

    private static String readinessStatus(AddressReadinessOutcome o) {
        // Zero addresses is checked first, so "no issues" is never claimed when nothing was
        // analyzed.
        if (o.getAddressOccurrences() == 0) {
            return ZERO_OCCURRENCES;
        }
        if (o.getIssueOccurrences() == 0) {
            return NO_ISSUES;
        }
        // For example, 2 issues in 5 addresses gives "Action recommended" then "2 of 5 postal
        // addresses require review."
        return ACTION_RECOMMENDED + "\n" + reviewDetail(o.getIssueOccurrences(), o.getAddressOccurrences());
    }
}
