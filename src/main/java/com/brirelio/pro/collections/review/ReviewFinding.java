package com.brirelio.pro.collections.review;

/**
 * One finding on a collection about to be generated.
 *
 * <p>Findings come in three severities. Errors and warnings describe the
 * collection itself (validation problems, a likely double collection, an
 * end-of-sequence trap); informations are contextual guidance (what the
 * comparison found, what this step does not send, …).</p>
 */
public final class ReviewFinding {

    /**
     * The report lists findings in this order: errors, then warnings, then information.
     */
    public enum Severity {
        ERROR("Error"),
        WARNING("Warning"),
        INFO("Information");

        private final String label;

        Severity(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Gives the reason behind a finding; CHANGED_DETAILS can be a warning or information depending
     * on which details changed.
     */
    public enum Kind {
        /** A validation error. */
        VALIDATION,
        /** The same collection date was already generated for this creditor. */
        POSSIBLE_DUPLICATE,
        /** A collection in the same month, but not on the same date, was generated. */
        POSSIBLE_OVERLAP,
        /** Noticeable amount change on a line compared with the source batch. */
        AMOUNT_CHANGE,
        /** Drastic change in the number of payments or in the total. */
        BATCH_CHANGE,
        /** End of sequence (FNAL/OOFF) or a FRST for a mandate already generated. */
        SEQUENCE,
        /** IBAN, mandate reference, signature date… different from the source. */
        CHANGED_DETAILS,
        /** General guidance, such as: generating is not sending. */
        GUIDANCE
    }

    private final Severity severity;
    private final Kind kind;
    /**
     * Matches a batch line id when set; for NOT_INCLUDED-style context nothing here carries a
     * line.
     */
    private final String lineId; // null when the finding is not tied to one payment
    private final String message;

    /**
     * No checks are made; a null severity makes toString throw.
     */
    public ReviewFinding(Severity severity, Kind kind, String lineId, String message) {
        this.severity = severity;
        this.kind = kind;
        this.lineId = lineId;
        this.message = message;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Kind getKind() {
        return kind;
    }

    public String getLineId() {
        return lineId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return severity.getLabel() + ": " + message;
    }
}
