/*
 * Holds one immutable validation-report result, built only through the two factories. success()
 * records the HTML path, the backend status label, the error and warning counts and a message.
 * failure() records only a message, leaving the path and label null and both counts zero. A reader
 * checks isSuccess() before using the path, as ValidationReportAction.present does.
 */
package com.brirelio.pro.ui;

/** Result of a non-destructive validation diagnostics report request. */
public final class ValidationReportOutcome {

    private final boolean success;
    private final String htmlPath;
    private final String statusLabel;
    private final int errorCount;
    private final int warningCount;
    private final String message;

    /**
     * Private, so every instance comes from success() or failure().
     */
    private ValidationReportOutcome(boolean success, String htmlPath, String statusLabel,
                                    int errorCount, int warningCount, String message) {
        this.success = success;
        this.htmlPath = htmlPath;
        this.statusLabel = statusLabel;
        this.errorCount = errorCount;
        this.warningCount = warningCount;
        this.message = message;
    }

    public static ValidationReportOutcome success(String htmlPath, String statusLabel,
                                                 int errorCount, int warningCount, String message) {
        return new ValidationReportOutcome(true, htmlPath, statusLabel, errorCount, warningCount, message);
    }

    /**
     * The message is what the caller shows as the error text of a failed report.
     */
    public static ValidationReportOutcome failure(String message) {
        return new ValidationReportOutcome(false, null, null, 0, 0, message);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Non-null only when the caller of success() supplied a path; always null for a failure.
     */
    public String getHtmlPath() {
        return htmlPath;
    }

    /** Backend result status, or null on failure. */
    public String getStatusLabel() {
        return statusLabel;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public String getMessage() {
        return message;
    }
}
