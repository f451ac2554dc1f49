package com.brirelio.pro.ui;

/**
 * The result of one external-XML validation, returned by
 * {@link ExternalXmlValidationRunner#validateExternalXml}. Branch on {@link #getResult()} in
 * the EDT handoff.
 *
 * <p>{@code INVALID} is a completed validation run, so it carries the report path and finding
 * count, while the failure modes ({@code UNSUPPORTED_NAMESPACE}, {@code MALFORMED},
 * {@code UNREADABLE}, {@code FAILED}) carry only a message. {@code VALID} and {@code INVALID}
 * additionally carry the {@link #getFileName() file name} and the {@link #getFormatLabel()
 * format label} so the result dialog can render its grouped summary.
 */
public final class ExternalXmlValidationOutcome {

    /** Disposition of one validation run. */
    public enum Result { VALID, INVALID, UNSUPPORTED_NAMESPACE, MALFORMED, UNREADABLE, FAILED }

    private final Result result;
    private final String message;
    private final int errorCount;
    private final String htmlReportPath;
    private final String fileName;
    private final String formatLabel;

    private ExternalXmlValidationOutcome(Result result, String message, int errorCount, String htmlReportPath,
            String fileName, String formatLabel) {
        this.result = result;
        this.message = message;
        this.errorCount = errorCount;
        this.htmlReportPath = htmlReportPath;
        this.fileName = fileName;
        this.formatLabel = formatLabel;
    }

    /** A failed validation: a report exists with {@code errorCount} findings. */
    public static ExternalXmlValidationOutcome invalid(String message, int errorCount, String htmlReportPath,
            String fileName, String formatLabel) {
        // INVALID is the only result carrying a report path and a finding count.
        return new ExternalXmlValidationOutcome(Result.INVALID, message, errorCount, htmlReportPath, fileName, formatLabel);
    }

    /** A successful run: schema-valid. */
    public static ExternalXmlValidationOutcome valid(String message, String fileName, String formatLabel) {
        // A valid run has no report path, so a dialog has nothing to open for it.
        return new ExternalXmlValidationOutcome(Result.VALID, message, 0, null, fileName, formatLabel);
    }

    /** Any other result with just a message, e.g. unsupported namespace, malformed or unreadable XML, or a generic failure. */
    public static ExternalXmlValidationOutcome of(Result result, String message) {
        // Counts are zero and file data is null, so panels treat these as plain-message outcomes.
        return new ExternalXmlValidationOutcome(result, message, 0, null, null, null);
    }

    public Result getResult() { return result; }
    public String getMessage() { return message; }
    public int getErrorCount() { return errorCount; }

    /** The generated HTML report for an {@code INVALID} run, otherwise {@code null}. */
    public String getHtmlReportPath() { return htmlReportPath; }

    /** File name of the validated file (set on {@code VALID}/{@code INVALID}). */
    public String getFileName() { return fileName; }

    /** User-facing format label of the validated file (set on {@code VALID}/{@code INVALID}). */
    public String getFormatLabel() { return formatLabel; }
}
