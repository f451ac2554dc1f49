package com.brirelio.pro.ui;

/**
 * The result of one address-readiness analysis, returned by
 * {@link AddressReadinessRunner#analyzeAddressReadiness}. Branch on {@link #getResult()} in the
 * EDT handoff: success exposes the structured counts plus the optional
 * {@link #getHtmlReportPath() HTML report}; every failure mode carries a user-facing
 * {@link #getMessage()} and a {@link Result} for routing (unsupported namespaces → warning,
 * everything else → error).
 */
public final class AddressReadinessOutcome {

    /** Disposition of one analysis run. */
    public enum Result { COMPLETED, UNSUPPORTED_NAMESPACE, MALFORMED, UNREADABLE, FAILED }

    private final Result result;
    private final String message;
    private final String sourceFileName;
    private final String formatLabel;
    private final int addressOccurrences;
    private final int issueOccurrences;
    private final boolean xsdValid;
    private final boolean migrationReviewRecommended;
    private final String htmlReportPath;

    /**
     * Callers go through completed() or failure() so that success and failure fields cannot be
     * mixed.
     */
    private AddressReadinessOutcome(Result result, String message, String sourceFileName, String formatLabel,
            int addressOccurrences, int issueOccurrences, boolean xsdValid, boolean migrationReviewRecommended,
            String htmlReportPath) {
        this.result = result;
        this.message = message;
        this.sourceFileName = sourceFileName;
        this.formatLabel = formatLabel;
        this.addressOccurrences = addressOccurrences;
        this.issueOccurrences = issueOccurrences;
        this.xsdValid = xsdValid;
        this.migrationReviewRecommended = migrationReviewRecommended;
        this.htmlReportPath = htmlReportPath;
    }

    /** A successful run carrying both the grouped signals and the generated HTML report path. */
    public static AddressReadinessOutcome completed(String sourceFileName, String formatLabel,
            int addressOccurrences, int issueOccurrences, boolean xsdValid,
            boolean migrationReviewRecommended, String htmlReportPath) {
        // message is always null on success; the wording is built by AddressReadinessSummary from
        // the counts instead.
        return new AddressReadinessOutcome(Result.COMPLETED, null, sourceFileName, formatLabel,
                addressOccurrences, issueOccurrences, xsdValid, migrationReviewRecommended, htmlReportPath);
    }

    /** Any failure: the user-facing {@code message} plus a {@code result} for dialog routing. */
    public static AddressReadinessOutcome failure(Result result, String message) {
        // Failure zeroes every count and sets xsdValid to false, so these fields are meaningful
        // only when the result is COMPLETED.
        return new AddressReadinessOutcome(result, message, null, null, 0, 0, false, false, null);
    }

    /**
     * Every other result than COMPLETED is a failure with only a message and result set.
     */
    public Result getResult() { return result; }
    public String getMessage() { return message; }
    public String getSourceFileName() { return sourceFileName; }
    public String getFormatLabel() { return formatLabel; }
    public int getAddressOccurrences() { return addressOccurrences; }
    public int getIssueOccurrences() { return issueOccurrences; }
    public boolean isXsdValid() { return xsdValid; }
    public boolean isMigrationReviewRecommended() { return migrationReviewRecommended; }

    /** The generated HTML report, or {@code null} on a failure. */
    public String getHtmlReportPath() { return htmlReportPath; }
}
