/*
 * Carries the result of one migration run to the UI as an immutable value. Every field is final
 * and is set once from a Builder, which is created with the mandatory State and filled through
 * chained setters before build(). Boxed Boolean and Integer fields use null for "not determined",
 * and the summary panel renders that differently from false or zero. dialogKind maps each State to
 * a dialog severity, while canOpenOutput and canOpenReport return the wroteOutput and
 * reportAvailable flags under second names.
 */
package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;

public final class MigrationOutcome {
    /**
     * State is the only value the builder requires. dialogKind must map every constant, while the
     * summary panel's tile check falls back to plain text for any constant it does not list.
     */
    public enum State {
        COMPLETED,
        COMPLETED_WITH_NOTES,
        COMPLETED_WITH_REVIEW_ITEMS,
        BLOCKED,
        ALREADY_CURRENT,
        UNSUPPORTED,
        NOT_SEPA,
        SOURCE_INVALID,
        MALFORMED,
        UNREADABLE,
        TARGET_GENERATION_FAILED,
        TARGET_SCHEMA_INVALID,
        OUTPUT_FAILED,
        FAILED,
    }

    /**
     * Fixed when the builder is created; a null here makes dialogKind throw NullPointerException,
     * because switching on a null enum does.
     */
    private final State state;
    private final String headline;
    private final String message;
    private final String sourceFileName;
    private final String detectedFormatLabel;
    private final String targetFormatLabel;
    private final String directDebitScheme;
    /**
     * Null means the source was not schema-checked, and the summary panel shows that as "Not
     * validated" rather than as Valid or Invalid.
     */
    private final Boolean sourceXsdValid;
    /**
     * Null leaves out the target-schema tile entirely; true or false shows it as Valid or Failed.
     */
    private final Boolean targetXsdValid;
    /**
     * Also returned by canOpenOutput, and combined with reportAvailable to decide whether the
     * panel warns that the report was not saved.
     */
    private final boolean wroteOutput;
    private final String outputFileName;
    /**
     * Null leaves the transaction count out of the panel's header line instead of printing zero.
     */
    private final Integer transactionCount;
    private final String controlSum;
    private final boolean aosReviewRequired;
    /**
     * Defaults to 0 when unset; the completed-with-notes detail appends a notes line only when
     * this is positive.
     */
    private final int informationalNoteCount;
    private final int reviewItemCount;
    /**
     * Drives the optional Data review tile, which appears only when this is above zero.
     */
    private final int findingReviewCount;
    /**
     * When false, the summary panel shows no address tile and ignores addressOccurrences,
     * addressIssues and addressXsdValid.
     */
    private final boolean addressReadinessAttempted;
    private final int addressOccurrences;
    private final int addressIssues;
    private final Boolean addressXsdValid;
    private final boolean reportAvailable;

    /**
     * Copies each builder field into a final field, so changing the builder after build() does not
     * alter an outcome already built.
     */
    private MigrationOutcome(Builder builder) {
        state = builder.state;
        headline = builder.headline;
        message = builder.message;
        sourceFileName = builder.sourceFileName;
        detectedFormatLabel = builder.detectedFormatLabel;
        targetFormatLabel = builder.targetFormatLabel;
        directDebitScheme = builder.directDebitScheme;
        sourceXsdValid = builder.sourceXsdValid;
        targetXsdValid = builder.targetXsdValid;
        wroteOutput = builder.wroteOutput;
        outputFileName = builder.outputFileName;
        transactionCount = builder.transactionCount;
        controlSum = builder.controlSum;
        aosReviewRequired = builder.aosReviewRequired;
        informationalNoteCount = builder.informationalNoteCount;
        reviewItemCount = builder.reviewItemCount;
        findingReviewCount = builder.findingReviewCount;
        addressReadinessAttempted = builder.addressReadinessAttempted;
        addressOccurrences = builder.addressOccurrences;
        addressIssues = builder.addressIssues;
        addressXsdValid = builder.addressXsdValid;
        reportAvailable = builder.reportAvailable;
    }

    public State getState() {
        return state;
    }

    public String getHeadline() {
        return headline;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public String getDetectedFormatLabel() {
        return detectedFormatLabel;
    }

    public String getTargetFormatLabel() {
        return targetFormatLabel;
    }

    public String getDirectDebitScheme() {
        return directDebitScheme;
    }

    public Boolean getSourceXsdValid() {
        return sourceXsdValid;
    }

    public Boolean getTargetXsdValid() {
        return targetXsdValid;
    }

    public boolean wroteOutput() {
        return wroteOutput;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public Integer getTransactionCount() {
        return transactionCount;
    }

    public String getControlSum() {
        return controlSum;
    }

    public boolean isAosReviewRequired() {
        return aosReviewRequired;
    }

    public int getInformationalNoteCount() {
        return informationalNoteCount;
    }

    public int getReviewItemCount() {
        return reviewItemCount;
    }

    public int getFindingReviewCount() {
        return findingReviewCount;
    }

    public boolean isAddressReadinessAttempted() {
        return addressReadinessAttempted;
    }

    public int getAddressOccurrences() {
        return addressOccurrences;
    }

    public int getAddressIssues() {
        return addressIssues;
    }

    public Boolean getAddressXsdValid() {
        return addressXsdValid;
    }

    /** Whether a migration report was saved for this conversion. */
    public boolean isReportAvailable() {
        return reportAvailable;
    }

    /**
     * Returns the same flag as wroteOutput; no other condition is checked.
     */
    public boolean canOpenOutput() {
        return wroteOutput;
    }

    /**
     * Returns the same flag as isReportAvailable.
     */
    public boolean canOpenReport() {
        return reportAvailable;
    }

    /**
     * The switch expression has no default, so the compiler requires every State to be listed, and
     * a new constant fails to compile until it is mapped. COMPLETED_WITH_NOTES maps to SUCCESS,
     * while COMPLETED_WITH_REVIEW_ITEMS maps to WARNING and both BLOCKED and TARGET_SCHEMA_INVALID
     * map to ERROR.
     */
    public AppDialogs.Kind dialogKind() {
        return switch (state) {
            case COMPLETED, COMPLETED_WITH_NOTES -> AppDialogs.Kind.SUCCESS;
            case ALREADY_CURRENT -> AppDialogs.Kind.INFO;
            case COMPLETED_WITH_REVIEW_ITEMS,
                    UNSUPPORTED,
                    NOT_SEPA,
                    SOURCE_INVALID -> AppDialogs.Kind.WARNING;
            case BLOCKED,
                    MALFORMED,
                    UNREADABLE,
                    TARGET_GENERATION_FAILED,
                    TARGET_SCHEMA_INVALID,
                    OUTPUT_FAILED,
                    FAILED -> AppDialogs.Kind.ERROR;
        };
    }

    /**
     * The only way to create an outcome, since both the outcome and builder constructors are
     * private.
     */
    public static Builder builder(State state) {
        return new Builder(state);
    }

    /**
     * Mutable and unsynchronized. Each setter overwrites its field and returns the same builder
     * for chaining, and fields never set keep Java defaults: null, false or 0.
     */
    public static final class Builder {
        private final State state;
        private String headline;
        private String message;
        private String sourceFileName;
        private String detectedFormatLabel;
        private String targetFormatLabel;
        private String directDebitScheme;
        private Boolean sourceXsdValid;
        private Boolean targetXsdValid;
        private boolean wroteOutput;
        private String outputFileName;
        private Integer transactionCount;
        private String controlSum;
        private boolean aosReviewRequired;
        private int informationalNoteCount;
        private int reviewItemCount;
        private int findingReviewCount;
        private boolean addressReadinessAttempted;
        private int addressOccurrences;
        private int addressIssues;
        private Boolean addressXsdValid;
        private boolean reportAvailable;

        private Builder(State state) {
            this.state = state;
        }

        public Builder headline(String value) {
            headline = value;
            return this;
        }

        public Builder message(String value) {
            message = value;
            return this;
        }

        public Builder sourceFileName(String value) {
            sourceFileName = value;
            return this;
        }

        public Builder detectedFormatLabel(String value) {
            detectedFormatLabel = value;
            return this;
        }

        public Builder targetFormatLabel(String value) {
            targetFormatLabel = value;
            return this;
        }

        public Builder directDebitScheme(String value) {
            directDebitScheme = value;
            return this;
        }

        public Builder sourceXsdValid(Boolean value) {
            sourceXsdValid = value;
            return this;
        }

        public Builder targetXsdValid(Boolean value) {
            targetXsdValid = value;
            return this;
        }

        public Builder wroteOutput(boolean value) {
            wroteOutput = value;
            return this;
        }

        public Builder outputFileName(String value) {
            outputFileName = value;
            return this;
        }

        public Builder transactionCount(Integer value) {
            transactionCount = value;
            return this;
        }

        public Builder controlSum(String value) {
            controlSum = value;
            return this;
        }

        public Builder aosReviewRequired(boolean value) {
            aosReviewRequired = value;
            return this;
        }

        public Builder informationalNoteCount(int value) {
            informationalNoteCount = value;
            return this;
        }

        public Builder reviewItemCount(int value) {
            reviewItemCount = value;
            return this;
        }

        public Builder findingReviewCount(int value) {
            findingReviewCount = value;
            return this;
        }

        /**
         * Sets all four address-readiness values in one call, so the attempted flag and its counts
         * are always supplied together.
         */
        public Builder addressReadiness(
                boolean attempted, int occurrences, int issues, Boolean xsdValid) {
            addressReadinessAttempted = attempted;
            addressOccurrences = occurrences;
            addressIssues = issues;
            addressXsdValid = xsdValid;
            return this;
        }

        public Builder reportAvailable(boolean value) {
            reportAvailable = value;
            return this;
        }

        /**
         * May be called more than once; each call yields a separate outcome holding the builder's
         * values at that moment.
         */
        public MigrationOutcome build() {
            return new MigrationOutcome(this);
        }
    }
}
