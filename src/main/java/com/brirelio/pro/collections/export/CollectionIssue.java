package com.brirelio.pro.collections.export;

/**
 * One problem found by the pre-flight checks of a collection: which line (when applicable) and a message
 * detailing the problem.
 */
public final class CollectionIssue {

    private final String lineId;
    /**
     * The field stays null when the two-argument constructor is used, as in every issue built by
     * CollectionDocumentBuilder.
     */
    private final String field;
    private final String message;

    public CollectionIssue(String lineId, String message) {
        this(lineId, null, message);
    }

    public CollectionIssue(String lineId, String field, String message) {
        this.lineId = lineId;
        this.field = field;
        this.message = message;
    }

    /** The field the issue refers to, or null when none was given. */
    public String getField() {
        return field;
    }

    /** The offending line id, or null for collection-level problems. */
    public String getLineId() {
        return lineId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // toString returns only the message, without the line id or field.
        return message;
    }
}
