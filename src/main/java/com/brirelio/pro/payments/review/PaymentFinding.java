package com.brirelio.pro.payments.review;

/** One thing the reviewer wants the user to read before exporting. */
public final class PaymentFinding {

    /** How strongly a finding should stop or slow the export. */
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

    /** What produced the finding. */
    public enum Kind {
        VALIDATION,
        POSSIBLE_DUPLICATE,
        CHANGED_BANK_DETAILS,
        AMOUNT_CHANGE,
        BATCH_CHANGE,
        GUIDANCE
    }

    private final Severity severity;
    private final Kind kind;
    private final String lineId;
    private final String message;

    /**
     * The line id identifies the payment a finding is about; this class never checks it.
     */
    public PaymentFinding(Severity severity, Kind kind, String lineId, String message) {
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

    /** The payment line concerned. */
    public String getLineId() {
        return lineId;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Only the severity label and message are shown; kind and line id are left out.
        return severity.getLabel() + ": " + message;
    }
}
