/*
 * Holds one validation finding: a required severity and message plus an optional row, field name
 * and remediation hint. The constructor rejects a null severity or message with
 * IllegalArgumentException, and the error and warning factories only fix the severity before
 * delegating to it.
 */
package com.brirelio.pro.diagnostics;

/** Immutable diagnostic that can describe one row or the whole input file. */
public final class Diagnostic {

    private final Severity severity;

    /**
     * Boxed so that null can mark a finding about the whole file rather than one line.
     */
    private final Integer row;

    /**
     * May be null, as for a CSV line that could not be read at all.
     */
    private final String field;

    private final String message;

    /**
     * May be null when no remediation hint applies.
     */
    private final String suggestion;

    public Diagnostic(Severity severity, Integer row, String field, String message, String suggestion) {
        if (severity == null) {
            throw new IllegalArgumentException("severity is required");
        }
        if (message == null) {
            throw new IllegalArgumentException("message is required");
        }
        this.severity = severity;
        this.row = row;
        this.field = field;
        this.message = message;
        this.suggestion = suggestion;
    }

    public static Diagnostic error(Integer row, String field, String message, String suggestion) {
        return new Diagnostic(Severity.ERROR, row, field, message, suggestion);
    }

    public static Diagnostic warning(Integer row, String field, String message, String suggestion) {
        return new Diagnostic(Severity.WARNING, row, field, message, suggestion);
    }

    public Severity getSeverity() {
        return severity;
    }

    /** Source line when the diagnostic is row-scoped, otherwise {@code null}. */
    public Integer getRow() {
        return row;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }

    public String getSuggestion() {
        return suggestion;
    }
}
