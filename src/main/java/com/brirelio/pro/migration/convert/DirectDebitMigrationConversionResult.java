/*
 * Immutable record of one Direct Debit migration attempt, assembled through the nested builder and
 * read back through getters. The builder fixes the status when it is created and collects schemas,
 * path, scheme, validation, findings, recomputed totals and AOS flags through chained setters.
 * build hands the builder to the private constructor, which copies both finding lists into
 * unmodifiable lists and drops the output path unless the status is CONVERTED. The conversion
 * service in this package creates all five statuses through this builder, and any field it leaves
 * unset stays null, or false for the two flags.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Summary of a Direct Debit migration attempt.
 *
 * <p>An output path is only reported when the migration was converted.</p>
 */
public final class DirectDebitMigrationConversionResult {

    /** Outcome of the migration attempt. */
    public enum Status {
        /**
         * Set by the service once the validated file has been moved into the destination; this is
         * the one status that keeps an output path.
         */
        CONVERTED,
        /**
         * Refusal before any output work: an ineligible source, blocking or unmodelled extraction
         * data, or a mapper plan judged ineligible.
         */
        CONVERSION_BLOCKED,
        /**
         * The target writer threw while generating the temporary file.
         */
        TARGET_GENERATION_FAILED,
        /**
         * The generated file failed pain.008.001.08 schema validation; the result carries that
         * failing validation.
         */
        TARGET_SCHEMA_INVALID,
        /**
         * Creating the temporary file, reading it back for validation or the final move failed, or
         * the destination existed without overwrite permission.
         */
        OUTPUT_FAILED
    }

    private final Status status;
    private final SepaSchema sourceSchema;
    private final SepaSchema targetSchema;
    private final MigrationPath migrationPath;
    private final DirectDebitScheme targetScheme;
    private final Path outputPath;
    private final SchemaValidationResult targetValidation;
    private final List<MigrationExtractionFinding> extractionFindings;
    private final List<MigrationConversionFinding> conversionFindings;
    /**
     * Null when the builder never received recomputed totals, as with refusals made before the
     * mapper audit.
     */
    private final Integer recomputedTransactionCount;
    private final BigDecimal recomputedControlSum;
    /**
     * Both flags stay false when aos was never called on the builder.
     */
    private final boolean aosPresent;
    private final boolean bankProfileReviewRequired;
    private final String userMessage;

    private DirectDebitMigrationConversionResult(Builder builder) {
        this.status = builder.status;
        this.sourceSchema = builder.sourceSchema;
        this.targetSchema = builder.targetSchema;
        this.migrationPath = builder.migrationPath;
        this.targetScheme = builder.targetScheme;
        // A refusal advertises no deliverable.
        this.outputPath = builder.status == Status.CONVERTED ? builder.outputPath : null;
        this.targetValidation = builder.targetValidation;
        // A null list becomes an empty list, so the finding getters never return null; a non-null
        // list is copied first, so later changes to the builder's list do not reach this result.
        this.extractionFindings = unmodifiable(builder.extractionFindings);
        this.conversionFindings = unmodifiableConversion(builder.conversionFindings);
        this.recomputedTransactionCount = builder.recomputedTransactionCount;
        this.recomputedControlSum = builder.recomputedControlSum;
        this.aosPresent = builder.aosPresent;
        this.bankProfileReviewRequired = builder.bankProfileReviewRequired;
        this.userMessage = builder.userMessage;
    }

    /**
     * Copies the list and then wraps it, because the wrapper alone would still show changes made
     * through the caller's reference.
     */
    private static List<MigrationExtractionFinding> unmodifiable(
            List<MigrationExtractionFinding> in) {
        return in == null
                ? Collections.<MigrationExtractionFinding>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationExtractionFinding>(in));
    }

    /**
     * Same copy-and-wrap rule, applied to conversion findings.
     */
    private static List<MigrationConversionFinding> unmodifiableConversion(
            List<MigrationConversionFinding> in) {
        return in == null
                ? Collections.<MigrationConversionFinding>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationConversionFinding>(in));
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Shortcut for a CONVERTED status; when it is false, getOutputPath returns null.
     */
    public boolean isConverted() {
        return status == Status.CONVERTED;
    }

    public SepaSchema getSourceSchema() {
        return sourceSchema;
    }

    public SepaSchema getTargetSchema() {
        return targetSchema;
    }

    public MigrationPath getMigrationPath() {
        return migrationPath;
    }

    public DirectDebitScheme getTargetScheme() {
        return targetScheme;
    }

    /** The migrated file, or null when nothing was written. */
    public Path getOutputPath() {
        return outputPath;
    }

    /** The target validation, or null when validation did not run. */
    public SchemaValidationResult getTargetValidation() {
        return targetValidation;
    }

    /** Every extraction finding. */
    public List<MigrationExtractionFinding> getExtractionFindings() {
        return extractionFindings;
    }

    /** Every conversion finding. */
    public List<MigrationConversionFinding> getConversionFindings() {
        return conversionFindings;
    }

    /** Recomputed transaction count, or null when not computed. */
    public Integer getRecomputedTransactionCount() {
        return recomputedTransactionCount;
    }

    /** Recomputed control sum, or null when not computed. */
    public BigDecimal getRecomputedControlSum() {
        return recomputedControlSum;
    }

    /** Whether the source carried AOS data. */
    public boolean isAosPresent() {
        return aosPresent;
    }

    /** Whether the migrated file must be reviewed against the bank profile. */
    public boolean isBankProfileReviewRequired() {
        return bankProfileReviewRequired;
    }

    public String getUserMessage() {
        return userMessage;
    }

    /**
     * Package-private, so only code in this package creates results, and the status chosen here
     * cannot be changed later.
     */
    static Builder builder(Status status) {
        return new Builder(status);
    }

    /**
     * Mutable accumulator; every setter overwrites the previous value and returns this for
     * chaining.
     */
    static final class Builder {
        private final Status status;
        private SepaSchema sourceSchema;
        private SepaSchema targetSchema;
        private MigrationPath migrationPath;
        private DirectDebitScheme targetScheme;
        private Path outputPath;
        private SchemaValidationResult targetValidation;
        private List<MigrationExtractionFinding> extractionFindings;
        private List<MigrationConversionFinding> conversionFindings;
        private Integer recomputedTransactionCount;
        private BigDecimal recomputedControlSum;
        private boolean aosPresent;
        private boolean bankProfileReviewRequired;
        private String userMessage;

        private Builder(Status status) {
            this.status = status;
        }

        Builder sourceSchema(SepaSchema value) {
            this.sourceSchema = value;
            return this;
        }

        Builder targetSchema(SepaSchema value) {
            this.targetSchema = value;
            return this;
        }

        Builder migrationPath(MigrationPath value) {
            this.migrationPath = value;
            return this;
        }

        Builder targetScheme(DirectDebitScheme value) {
            this.targetScheme = value;
            return this;
        }

        Builder outputPath(Path value) {
            this.outputPath = value;
            return this;
        }

        Builder targetValidation(SchemaValidationResult value) {
            this.targetValidation = value;
            return this;
        }

        Builder extractionFindings(List<MigrationExtractionFinding> value) {
            this.extractionFindings = value;
            return this;
        }

        Builder conversionFindings(List<MigrationConversionFinding> value) {
            this.conversionFindings = value;
            return this;
        }

        /**
         * Sets both totals in one call; a null argument leaves that total reported as not
         * computed.
         */
        Builder recomputedTotals(Integer count, BigDecimal controlSum) {
            this.recomputedTransactionCount = count;
            this.recomputedControlSum = controlSum;
            return this;
        }

        /**
         * Sets both AOS flags in one call; the second says whether the output needs review against
         * the bank profile.
         */
        Builder aos(boolean present, boolean bankProfileReviewRequired) {
            this.aosPresent = present;
            this.bankProfileReviewRequired = bankProfileReviewRequired;
            return this;
        }

        Builder userMessage(String value) {
            this.userMessage = value;
            return this;
        }

        /**
         * Each call builds a new result with its own list copies, so results built from one
         * builder share no list state.
         */
        DirectDebitMigrationConversionResult build() {
            return new DirectDebitMigrationConversionResult(this);
        }
    }
}
