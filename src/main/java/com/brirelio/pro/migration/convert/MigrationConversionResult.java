package com.brirelio.pro.migration.convert;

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
 * Result of a migration conversion run.
 *
 * <p>Carries the conversion status, the source/target schemas and the
 * {@link MigrationPath}, the produced output path (if any), the target
 * {@link SchemaValidationResult}, the extraction and conversion
 * findings, the totals recomputed after conversion, and a user-facing
 * message.
 *
 * <p>All collections are defensively copied and unmodifiable; no XML is
 * carried. Instances are built through {@link Builder}.
 */
public final class MigrationConversionResult {

    /** Conversion status. */
    public enum Status {
        /** Converted, target validated, file written. */
        CONVERTED,
        /** Conversion blocked. */
        CONVERSION_BLOCKED,
        /** Target generation failed. */
        TARGET_GENERATION_FAILED,
        /** The target failed XSD validation. */
        TARGET_SCHEMA_INVALID,
        /** The output could not be written. */
        OUTPUT_FAILED
    }

    private final Status status;
    private final SepaSchema sourceSchema;
    private final SepaSchema targetSchema;
    private final MigrationPath migrationPath;
    private final Path outputPath;
    private final SchemaValidationResult targetValidation;
    private final List<MigrationExtractionFinding> extractionFindings;
    private final List<MigrationConversionFinding> conversionFindings;
    private final Integer recomputedTransactionCount;
    private final BigDecimal recomputedControlSum;
    private final String userMessage;

    /**
     * Every field except the output path is taken from the builder as is, so schemas, validation,
     * totals and message may be null.
     */
    private MigrationConversionResult(Builder b) {
        this.status = b.status;
        this.sourceSchema = b.sourceSchema;
        this.targetSchema = b.targetSchema;
        this.migrationPath = b.migrationPath;
        // The output path is exposed only for a converted (validated) output.
        this.outputPath = (b.status == Status.CONVERTED) ? b.outputPath : null;
        this.targetValidation = b.targetValidation;
        this.extractionFindings = unmodifiable(b.extractionFindings);
        this.conversionFindings = unmodifiableConversion(b.conversionFindings);
        this.recomputedTransactionCount = b.recomputedTransactionCount;
        this.recomputedControlSum = b.recomputedControlSum;
        this.userMessage = b.userMessage;
    }

    private static List<MigrationExtractionFinding> unmodifiable(List<MigrationExtractionFinding> in) {
        // A null list becomes an empty list, so the getters never return null; a non-null list is
        // copied first, so later changes to the builder's list do not reach this result.
        return in == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationExtractionFinding>(in));
    }

    /**
     * Same rule as for extraction findings: null gives an empty list, otherwise an unmodifiable
     * copy.
     */
    private static List<MigrationConversionFinding> unmodifiableConversion(List<MigrationConversionFinding> in) {
        return in == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationConversionFinding>(in));
    }

    /**
     * The status is fixed when the builder is created and cannot be changed afterwards.
     */
    public Status getStatus() { return status; }

    /** {@code true} only for the {@link Status#CONVERTED} status. */
    public boolean isConverted() { return status == Status.CONVERTED; }

    public SepaSchema getSourceSchema() { return sourceSchema; }

    public SepaSchema getTargetSchema() { return targetSchema; }

    public MigrationPath getMigrationPath() { return migrationPath; }

    /** Written target path, or {@code null} unless converted. */
    public Path getOutputPath() { return outputPath; }

    public SchemaValidationResult getTargetValidation() { return targetValidation; }

    /** Source extraction findings. */
    public List<MigrationExtractionFinding> getExtractionFindings() { return extractionFindings; }

    /** Conversion findings (transforms, derivations, blockers). */
    public List<MigrationConversionFinding> getConversionFindings() { return conversionFindings; }

    /** Recomputed {@code NbOfTxs} after conversion. */
    public Integer getRecomputedTransactionCount() { return recomputedTransactionCount; }

    /** Recomputed {@code CtrlSum} after conversion. */
    public BigDecimal getRecomputedControlSum() { return recomputedControlSum; }

    /** User-facing message. */
    public String getUserMessage() { return userMessage; }

    /** Starts a builder; intended for the converter. */
    static Builder builder(Status status) { return new Builder(status); }

    /** Builder for {@link MigrationConversionResult}. Intended for the converter. */
    static final class Builder {

        private final Status status;
        private SepaSchema sourceSchema;
        private SepaSchema targetSchema;
        private MigrationPath migrationPath;
        private Path outputPath;
        private SchemaValidationResult targetValidation;
        private List<MigrationExtractionFinding> extractionFindings;
        private List<MigrationConversionFinding> conversionFindings;
        private Integer recomputedTransactionCount;
        private BigDecimal recomputedControlSum;
        private String userMessage;

        /**
         * The status is final and comes only from the builder entry point, so every result has
         * exactly one status.
         */
        private Builder(Status status) { this.status = status; }

        Builder sourceSchema(SepaSchema value) { this.sourceSchema = value; return this; }

        Builder targetSchema(SepaSchema value) { this.targetSchema = value; return this; }

        Builder migrationPath(MigrationPath value) { this.migrationPath = value; return this; }

        /**
         * The path is stored whatever the status, but the built result drops it unless the status
         * is CONVERTED.
         */
        Builder outputPath(Path value) { this.outputPath = value; return this; }

        Builder targetValidation(SchemaValidationResult value) { this.targetValidation = value; return this; }

        Builder extractionFindings(List<MigrationExtractionFinding> value) {
            this.extractionFindings = value; return this; }

        Builder conversionFindings(List<MigrationConversionFinding> value) {
            this.conversionFindings = value; return this; }

        /**
         * Count and sum are set together so the two totals always come from the same call; either
         * may be null.
         */
        Builder recomputedTotals(Integer count, BigDecimal sum) {
            this.recomputedTransactionCount = count; this.recomputedControlSum = sum; return this; }

        Builder userMessage(String value) { this.userMessage = value; return this; }

        MigrationConversionResult build() { return new MigrationConversionResult(this); }
    }
}
