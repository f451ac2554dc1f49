package com.brirelio.pro.migration.run;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.MigrationSourceInspection;
import com.brirelio.pro.migration.convert.DirectDebitMigrationConversionResult;
import com.brirelio.pro.migration.convert.MigrationConversionFinding;
import com.brirelio.pro.migration.convert.MigrationConversionFindingCode;
import com.brirelio.pro.migration.convert.MigrationConversionResult;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.migration.extract.MigrationImpact;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

/**
 * Final product of a migration run. Immutable.
 * <p>
 * Provides:
 * <ul>
 *   <li>the outcome;</li>
 *   <li>the source and target schemas;</li>
 *   <li>the source validation result ({@code null} when there is no inspection);</li>
 *   <li>findings (extraction + conversion) — empty list when the run did not
 *       reach conversion;</li>
 *   <li>the conversion result of either family — {@code null} when conversion did not run;</li>
 *   <li>the target validation result;</li>
 *   <li>counts and totals from the conversion result;</li>
 *   <li>output path — {@code null} when nothing was written;</li>
 *   <li>an optional user message.</li>
 * </ul>
 */
public final class MigrationRunResult {

    /**
     * Final outcome of the run.
     */
    public enum Outcome {
        /** Source valid, conversion succeeded. */
        CONVERTED,
        /** Source valid, conversion succeeded with warning findings. */
        CONVERTED_WITH_WARNINGS,
        /** Source valid, but the conversion was blocked; see
         *  {@link MigrationRunResult#getBlockReason()}. */
        CONVERSION_BLOCKED,
        /** Source file already uses a current supported format. Nothing
         *  to do. */
        ALREADY_CURRENT,
        /** Source file's PAIN version is not supported for migration. */
        UNSUPPORTED_PAIN_VERSION,
        /** Source file is not a SEPA PAIN document at all. */
        NOT_SEPA_PAIN,
        /** SEPA PAIN but source validation failed. */
        SOURCE_INVALID,
        /** File is syntactically invalid XML. */
        MALFORMED,
        /** Source could not be read. */
        UNREADABLE,
        /** Target XML generation failed. */
        TARGET_GENERATION_FAILED,
        /** Generated target failed target schema validation. */
        TARGET_SCHEMA_INVALID,
        /** The output file could not be saved. */
        OUTPUT_FAILED,
        /** Unexpected internal error — caught, reported. */
        INTERNAL_ERROR
    }

    /**
     * Classified source family. {@link MigrationPath} carries the finer
     * source/target version pair.
     */
    public enum PaymentFamily {
        CREDIT_TRANSFER,
        DIRECT_DEBIT
    }

    private final Outcome outcome;
    private final String sourceFileName;
    private final MigrationSourceInspection inspection;
    private final PaymentFamily paymentFamily;
    private final MigrationPath migrationPath;
    private final SepaSchema sourceSchema;
    private final SepaSchema targetSchema;
    /**
     * At most one of the two family results is expected to be set; every accessor that works for
     * both families checks CT first, so if both were set the CT result would win.
     */
    private final MigrationConversionResult creditTransferResult;        // null when CT didn't reach conversion
    private final DirectDebitMigrationConversionResult directDebitResult; // null when DD didn't reach conversion
    private final com.brirelio.pro.readiness.AddressReadinessAnalysis addressReadiness; // null when readiness not produced
    private final boolean addressReadinessAttempted;

    private final String userMessage;

    private MigrationRunResult(Builder b) {
        this.outcome = b.outcome;
        this.sourceFileName = b.sourceFileName;
        this.inspection = b.inspection;
        this.paymentFamily = b.paymentFamily;
        this.migrationPath = b.migrationPath;
        this.sourceSchema = b.sourceSchema;
        this.targetSchema = b.targetSchema;
        this.creditTransferResult = b.creditTransferResult;
        this.directDebitResult = b.directDebitResult;
        this.addressReadiness = b.addressReadiness;
        this.addressReadinessAttempted = b.addressReadinessAttempted;
        this.userMessage = b.userMessage;
    }

    public Outcome getOutcome() { return outcome; }

    /**
     * True only when a family result reports a path, so a blocked or failed run with a result but
     * no written file is false.
     */
    public boolean wroteOutput() { return getOutputPath() != null; }

    public boolean hasWarnings() { return outcome == Outcome.CONVERTED_WITH_WARNINGS; }

    public String getSourceFileName() { return sourceFileName; }

    public MigrationSourceInspection getInspection() { return inspection; }

    public PaymentFamily getPaymentFamily() { return paymentFamily; }

    public MigrationPath getMigrationPath() { return migrationPath; }

    public SepaSchema getSourceSchema() { return sourceSchema; }

    public SepaSchema getTargetSchema() { return targetSchema; }

    /** {@code null} when the run did not reach conversion (Credit Transfer). */
    public MigrationConversionResult getCreditTransferResult() { return creditTransferResult; }

    /** {@code null} when the run did not reach Direct Debit conversion. */
    public DirectDebitMigrationConversionResult getDirectDebitResult() { return directDebitResult; }

    /** {@code null} when there is no source inspection. */
    public SchemaValidationResult getSourceValidation() {
        return inspection == null ? null : inspection.getSourceValidation();
    }

    /** {@code null} when no conversion result is present. Works for both families. */
    public SchemaValidationResult getTargetValidation() {
        if (creditTransferResult != null) {
            return creditTransferResult.getTargetValidation();
        }
        if (directDebitResult != null) {
            return directDebitResult.getTargetValidation();
        }
        return null;
    }

    /** Empty when conversion did not run. Works for both families. */
    public List<MigrationExtractionFinding> getExtractionFindings() {
        if (creditTransferResult != null) return creditTransferResult.getExtractionFindings();
        if (directDebitResult != null) return directDebitResult.getExtractionFindings();
        return Collections.emptyList();
    }

    /** Empty when conversion did not run. Works for both families. */
    public List<MigrationConversionFinding> getConversionFindings() {
        if (creditTransferResult != null) return creditTransferResult.getConversionFindings();
        if (directDebitResult != null) return directDebitResult.getConversionFindings();
        return Collections.emptyList();
    }

    /** {@code null} when not converted. Works for both families. */
    public Integer getRecomputedTransactionCount() {
        if (creditTransferResult != null) return creditTransferResult.getRecomputedTransactionCount();
        if (directDebitResult != null) return directDebitResult.getRecomputedTransactionCount();
        return null;
    }

    /** {@code null} when not converted. Works for both families. */
    public BigDecimal getRecomputedControlSum() {
        if (creditTransferResult != null) return creditTransferResult.getRecomputedControlSum();
        if (directDebitResult != null) return directDebitResult.getRecomputedControlSum();
        return null;
    }

    /**
     * The target scheme — for a Direct Debit conversion only.
     * Returns {@code null} for runs without a Direct Debit conversion result.
     */
    public DirectDebitScheme getTargetScheme() {
        return directDebitResult == null ? null : directDebitResult.getTargetScheme();
    }

    /** {@code true} when the Direct Debit conversion reports an AOS;
     *  {@code false} for Credit Transfer runs and for Direct Debit runs that
     *  did not reach conversion. */
    public boolean isAosPresent() {
        return directDebitResult != null && directDebitResult.isAosPresent();
    }

    /** {@code true} when the Direct Debit conversion requires a bank-profile
     *  review; {@code false} otherwise (including every Credit Transfer run
     *  and every Direct Debit run that did not reach conversion). */
    public boolean isBankProfileReviewRequired() {
        return directDebitResult != null && directDebitResult.isBankProfileReviewRequired();
    }

    public Path getOutputPath() {
        if (creditTransferResult != null) return creditTransferResult.getOutputPath();
        if (directDebitResult != null) return directDebitResult.getOutputPath();
        return null;
    }

    /**
     * Address-readiness analysis computed alongside the migration.
     * {@code null} when no analysis was produced;
     * {@link #isAddressReadinessAttempted()} tells whether it was attempted.
     */
    public com.brirelio.pro.readiness.AddressReadinessAnalysis getAddressReadiness() {
        return addressReadiness;
    }

    /**
     * {@code true} when an address-readiness analysis was attempted for this
     * run. Independent of {@link #getAddressReadiness()} being non-null.
     */
    public boolean isAddressReadinessAttempted() { return addressReadinessAttempted; }

    /**
     * An optional human status sentence. Informational only — presentation
     * branches on {@link #getPresentationState()}. {@code null} when none was
     * supplied.
     */
    public String getUserMessage() { return userMessage; }

    /**
     * <em>Why</em> a conversion came back {@link Outcome#CONVERSION_BLOCKED}:
     * distinguishes an eligibility block from a preservation block. Returns
     * {@link MigrationBlockReason#NONE} for any outcome that is not
     * {@code CONVERSION_BLOCKED}.
     */
    public MigrationBlockReason getBlockReason() {
        // Blocking findings are read only for CONVERSION_BLOCKED; any other outcome returns NONE
        // even when blocking findings exist.
        if (outcome != Outcome.CONVERSION_BLOCKED) {
            return MigrationBlockReason.NONE;
        }
        boolean epcRule = false;
        boolean preservation = false;
        // Extraction-stage blocks are always preservation failures.
        for (MigrationExtractionFinding f : getExtractionFindings()) {
            if (f.getImpact() == MigrationImpact.BLOCKING) {
                preservation = true;
            }
        }
        for (MigrationConversionFinding f : getConversionFindings()) {
            if (f.getImpact() != MigrationImpact.BLOCKING) {
                continue;
            }
            // Codes not listed in isPreservationBlock count as EPC rules, so a new preservation
            // code must be added there or it will be reported as ineligibility.
            if (isPreservationBlock(f.getCode())) {
                preservation = true;
            } else {
                epcRule = true;
            }
        }
        // EPC-ineligibility ranks first when both appear, then preservation,
        // then the safe default.
        if (epcRule) {
            return MigrationBlockReason.EPC_INELIGIBLE;
        }
        if (preservation) {
            return MigrationBlockReason.PRESERVATION;
        }
        // Reached when the outcome is blocked but no blocking finding is present, for example when
        // there is no conversion result at all.
        return MigrationBlockReason.EPC_INELIGIBLE;
    }

    /**
     * A blocking conversion finding is a <em>preservation</em> block only when
     * it reports data the current migration model cannot preserve. Everything
     * else is an EPC-ineligibility block.
     */
    private static boolean isPreservationBlock(MigrationConversionFindingCode code) {
        // A null code throws NullPointerException in this switch.
        switch (code) {
            case UNCONVERTED_SOURCE_DATA:
            case BLOCKING_EXTRACTION_FINDING:
            case CLEARING_CHANNEL_UNSUPPORTED:
            case IDENTIFIER_SCHEME_UNSUPPORTED:
            case CONTACT_DETAIL_UNSUPPORTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * The customer-facing presentation state. A classifier, not prose: a
     * controller renders headline/tone/actions from this instead of
     * re-deriving severity from raw outcomes. See {@link MigrationPresentationState}.
     * <p>
     * A converted run maps to {@code COMPLETED_WITH_REVIEW_ITEMS} when it has
     * actionable review items, otherwise to {@code COMPLETED_WITH_NOTES} when
     * it has informational notes, otherwise to {@code COMPLETED}.
     */
    public MigrationPresentationState getPresentationState() {
        switch (outcome) {
            case CONVERTED:
            case CONVERTED_WITH_WARNINGS:
                // Review items win over notes, so a run with both shows review items. The mapping
                // uses findings, not the raw outcome, so CONVERTED can still show review items and
                // CONVERTED_WITH_WARNINGS can show COMPLETED.
                if (hasActionableReviewItems()) {
                    return MigrationPresentationState.COMPLETED_WITH_REVIEW_ITEMS;
                }
                if (getInformationalNoteCount() > 0) {
                    return MigrationPresentationState.COMPLETED_WITH_NOTES;
                }
                return MigrationPresentationState.COMPLETED;
            case CONVERSION_BLOCKED:
                return MigrationPresentationState.BLOCKED;
            case ALREADY_CURRENT:
                return MigrationPresentationState.ALREADY_CURRENT;
            case UNSUPPORTED_PAIN_VERSION:
                return MigrationPresentationState.UNSUPPORTED_PAIN_VERSION;
            case NOT_SEPA_PAIN:
                return MigrationPresentationState.NOT_SEPA_PAIN;
            case SOURCE_INVALID:
                return MigrationPresentationState.SOURCE_INVALID;
            case MALFORMED:
                return MigrationPresentationState.MALFORMED;
            case UNREADABLE:
                return MigrationPresentationState.UNREADABLE;
            case TARGET_GENERATION_FAILED:
                return MigrationPresentationState.TARGET_GENERATION_FAILED;
            case TARGET_SCHEMA_INVALID:
                return MigrationPresentationState.TARGET_SCHEMA_INVALID;
            case OUTPUT_FAILED:
                return MigrationPresentationState.OUTPUT_FAILED;
            case INTERNAL_ERROR:
            default:
                return MigrationPresentationState.INTERNAL_ERROR;
        }
    }

    /**
     * Count of purely informational migration notes (extraction + conversion
     * combined).
     */
    public int getInformationalNoteCount() {
        // BLOCKING and WARNING findings are not counted; e.g. 2 informational extraction findings
        // plus 1 informational conversion finding plus 3 warnings gives 3.
        int count = 0;
        for (MigrationExtractionFinding f : getExtractionFindings()) {
            if (f.getImpact() == MigrationImpact.INFORMATIONAL) {
                count++;
            }
        }
        for (MigrationConversionFinding f : getConversionFindings()) {
            if (f.getImpact() == MigrationImpact.INFORMATIONAL) {
                count++;
            }
        }
        return count;
    }

    /**
     * Number of actionable review items: WARNING-impact findings (extraction +
     * conversion) plus actionable address issues.
     */
    public int getReviewItemCount() {
        // Example: 2 warning findings plus 3 address issues needing action gives 5. AOS and
        // bank-profile review are not counted, so this can be 0 while hasActionableReviewItems()
        // is true.
        return getFindingReviewItemCount() + actionableAddressCount();
    }

    /**
     * Review count from migration findings only (extraction + conversion
     * WARNING impact), excluding address issues.
     */
    public int getFindingReviewItemCount() {
        int count = 0;
        for (MigrationExtractionFinding f : getExtractionFindings()) {
            if (f.getImpact() == MigrationImpact.WARNING) {
                count++;
            }
        }
        for (MigrationConversionFinding f : getConversionFindings()) {
            if (f.getImpact() == MigrationImpact.WARNING) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether the migration needs a human review: an AOS is present, a
     * bank-profile review is required, an address issue requires action, or
     * at least one WARNING-impact finding exists. Informational-only findings
     * do not contribute here.
     */
    public boolean hasActionableReviewItems() {
        // The AOS and bank-profile checks are false for any run without a DD result, so Credit
        // Transfer runs never trip them.
        if (isAosPresent() || isBankProfileReviewRequired()) {
            return true;
        }
        // Address issues requiring action count as review items even when the
        // migration itself found nothing WARNING-worthy.
        if (actionableAddressCount() > 0) {
            return true;
        }
        for (MigrationExtractionFinding f : getExtractionFindings()) {
            if (f.getImpact() == MigrationImpact.WARNING) {
                return true;
            }
        }
        for (MigrationConversionFinding f : getConversionFindings()) {
            if (f.getImpact() == MigrationImpact.WARNING) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Builder (package-private)
    // ---------------------------------------------------------------------

    static Builder builder(Outcome outcome) {
        return new Builder(outcome);
    }

    static final class Builder {

        private final Outcome outcome;
        private String sourceFileName;
        private MigrationSourceInspection inspection;
        private PaymentFamily paymentFamily;
        private MigrationPath migrationPath;
        private SepaSchema sourceSchema;
        private SepaSchema targetSchema;
        private MigrationConversionResult creditTransferResult;
        private DirectDebitMigrationConversionResult directDebitResult;
        private com.brirelio.pro.readiness.AddressReadinessAnalysis addressReadiness;
        private boolean addressReadinessAttempted;
        private String userMessage;

        private Builder(Outcome outcome) {
            this.outcome = outcome;
        }

        Builder sourceFileName(String v) { this.sourceFileName = v; return this; }
        Builder inspection(MigrationSourceInspection v) { this.inspection = v; return this; }
        Builder paymentFamily(PaymentFamily v) { this.paymentFamily = v; return this; }
        Builder migrationPath(MigrationPath v) { this.migrationPath = v; return this; }
        Builder sourceSchema(SepaSchema v) { this.sourceSchema = v; return this; }
        Builder targetSchema(SepaSchema v) { this.targetSchema = v; return this; }
        Builder creditTransferResult(MigrationConversionResult v) { this.creditTransferResult = v; return this; }
        Builder directDebitResult(DirectDebitMigrationConversionResult v) { this.directDebitResult = v; return this; }
        Builder addressReadiness(com.brirelio.pro.readiness.AddressReadinessAnalysis v) { this.addressReadiness = v; return this; }
        Builder addressReadinessAttempted(boolean v) { this.addressReadinessAttempted = v; return this; }
        Builder userMessage(String v) { this.userMessage = v; return this; }

        MigrationRunResult build() {
            return new MigrationRunResult(this);
        }
    }

    /**
     * Count from the address-readiness analysis of issues that require the user
     * to act. Zero when no analysis is present.
     */
    private int actionableAddressCount() {
        // Uses the analysis only; addressReadinessAttempted without an analysis still gives 0.
        return addressReadiness == null
                ? 0 : addressReadiness.getIssuesRequiringActionCount();
    }
}
