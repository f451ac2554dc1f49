package com.brirelio.pro.schema;

import com.brirelio.pro.diagnostics.Severity;

/**
 * One finding reported while validating an XML file against its XSD: severity, parser
 * message and, when known, the line and column it points at.
 */
public final class SchemaFinding {

    private final Severity severity;
    private final String message;
    private final Integer line;
    private final Integer column;

    /**
     * Severity and message are mandatory, so {@link #getMessage()} is never null. Line and
     * column may be null when the location is unknown.
     */
    public SchemaFinding(Severity severity, String message, Integer line, Integer column) {
        if (severity == null) {
            throw new IllegalArgumentException("severity is required");
        }
        if (message == null) {
            throw new IllegalArgumentException("message is required");
        }
        this.severity = severity;
        this.message = message;
        this.line = line;
        this.column = column;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }

    /** 1-based line, or {@code null} when unknown. */
    public Integer getLine() {
        return line;
    }

    /** 1-based column, or {@code null} when unknown. */
    public Integer getColumn() {
        return column;
    }
}
