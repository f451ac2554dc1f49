/*
 * Migrates one payment file by chaining inspection, extraction, conversion and an
 * address-readiness check, and folds the result into one MigrationRunResult. run validates its
 * arguments and then inspects the source. Any inspection status other than MIGRATION_AVAILABLE
 * ends the run straight away. Otherwise the inspected migration path's target schema picks the
 * credit-transfer or the direct-debit pipeline. Both pipelines share one pattern: extract, convert
 * into the destination, map the conversion status to an outcome, and analyse readiness only for
 * converted output. A RuntimeException from any step becomes an INTERNAL_ERROR result rather than
 * propagating.
 */
package com.brirelio.pro.migration.run;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.MigrationSourceInspection;
import com.brirelio.pro.migration.MigrationSourceInspectionService;
import com.brirelio.pro.migration.convert.ConversionOptions;
import com.brirelio.pro.migration.convert.CreditTransferMigrationConversionService;
import com.brirelio.pro.migration.convert.DirectDebitMigrationConversionResult;
import com.brirelio.pro.migration.convert.DirectDebitMigrationConversionService;
import com.brirelio.pro.migration.convert.MigrationConversionResult;
import com.brirelio.pro.migration.extract.CreditTransferMigrationExtractionService;
import com.brirelio.pro.migration.extract.DirectDebitMigrationExtractionResult;
import com.brirelio.pro.migration.extract.DirectDebitMigrationExtractionService;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.migration.extract.MigrationExtractionResult;
import com.brirelio.pro.migration.extract.MigrationFindingCode;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.readiness.AddressReadinessService;
import com.brirelio.pro.readiness.MigrationSignificance;
import com.brirelio.pro.schema.SepaSchema;

import java.nio.file.Path;
import java.util.List;

/**
 * Orchestrates one whole migration of a single file.
 *
 * <p>For a convertible file this sequences
 * {@link MigrationSourceInspectionService} → extraction →
 * {@link CreditTransferMigrationConversionService} /
 * {@link DirectDebitMigrationConversionService} → {@link AddressReadinessService}
 * and folds the per-file outcome into one {@link MigrationRunResult}.
 *
 * <p>Every collaborator is injected; the no-arg constructor wires the
 * real defaults.
 */
public final class MigrationRunService {

    /**
     * One extraction/conversion pair per payment family, plus the shared inspection and readiness
     * services; all are set once in the constructor and never reassigned.
     */
    private final MigrationSourceInspectionService inspectionService;
    private final CreditTransferMigrationExtractionService creditTransferExtraction;
    private final CreditTransferMigrationConversionService creditTransferConversion;
    private final DirectDebitMigrationExtractionService directDebitExtraction;
    private final DirectDebitMigrationConversionService directDebitConversion;
    private final AddressReadinessService addressReadinessService;

    public MigrationRunService() {
        this(new MigrationSourceInspectionService(),
                new CreditTransferMigrationExtractionService(),
                new CreditTransferMigrationConversionService(),
                new DirectDebitMigrationExtractionService(),
                new DirectDebitMigrationConversionService(),
                new AddressReadinessService());
    }

    /**
     * Stores the collaborators without null checks. A null collaborator surfaces later as a
     * NullPointerException inside run, which is reported as INTERNAL_ERROR, except a null
     * readiness service, whose failure analyseReadiness absorbs as a null analysis.
     */
    MigrationRunService(MigrationSourceInspectionService inspectionService,
                        CreditTransferMigrationExtractionService creditTransferExtraction,
                        CreditTransferMigrationConversionService creditTransferConversion,
                        DirectDebitMigrationExtractionService directDebitExtraction,
                        DirectDebitMigrationConversionService directDebitConversion,
                        AddressReadinessService addressReadinessService) {
        this.inspectionService = inspectionService;
        this.creditTransferExtraction = creditTransferExtraction;
        this.creditTransferConversion = creditTransferConversion;
        this.directDebitExtraction = directDebitExtraction;
        this.directDebitConversion = directDebitConversion;
        this.addressReadinessService = addressReadinessService;
    }

    /**
     * Migrates one source into {@code destination}.
     *
     * @param source source file
     * @param destination the migrated output
     * @param options run options; {@code null} means the defaults
     * @return the per-file result and never {@code null}
     * @throws IllegalArgumentException if {@code source} or {@code destination} is {@code null}
     */
    public MigrationRunResult run(Path source, Path destination, MigrationRunOptions options) {
        // These checks sit outside the try block, so a missing path throws to the caller instead
        // of being folded into an INTERNAL_ERROR result.
        if (source == null) {
            throw new IllegalArgumentException("source is required");
        }
        if (destination == null) {
            throw new IllegalArgumentException("destination is required");
        }
        // Resolving null here means conversionOptions can dereference opts without its own check.
        MigrationRunOptions opts = options == null ? MigrationRunOptions.defaults() : options;
        // Path.getFileName returns null for a path with no name elements, such as a filesystem
        // root; the whole path text is then used as the name in results and messages.
        String fileName = source.getFileName() == null ? source.toString() : source.getFileName().toString();
        try {
            MigrationSourceInspection inspection = inspectionService.inspect(source);
            // A non-null result means the inspection alone decides the outcome and no output is
            // written.
            MigrationRunResult inspectionOnly = inspectionOutcome(inspection, fileName);
            if (inspectionOnly != null) {
                return inspectionOnly;
            }
            MigrationPath path = inspection.getMigrationPath();
            // The inspection's target schema, not the source schema, selects the pipeline:
            // PAIN_001_001_09 leads to credit transfer and PAIN_008_001_08 leads to direct debit.
            if (path != null && path.getTarget() == SepaSchema.PAIN_001_001_09) {
                return runCreditTransfer(source, destination, opts, inspection, fileName);
            }
            if (path != null && path.getTarget() == SepaSchema.PAIN_008_001_08) {
                return runDirectDebit(source, destination, opts, inspection, fileName);
            }
            // Reached when the inspection allowed migration but reported no path, or a target that
            // neither pipeline handles.
            return internalError(fileName);
        } catch (RuntimeException e) {
            return internalError(fileName);
        }
    }

    /**
     * Maps a non-convertible inspection to its run outcome, or
     * {@code null} when the file is a confirmed supported source that
     * proceeds to extraction.
     */
    private static MigrationRunResult inspectionOutcome(MigrationSourceInspection inspection, String fileName) {
        // A null status would make this switch throw NullPointerException, which run turns into
        // INTERNAL_ERROR. The default branch reports every other status as UNREADABLE.
        switch (inspection.getStatus()) {
            case MIGRATION_AVAILABLE:
                return null;
            case ALREADY_CURRENT:
                // Only ALREADY_CURRENT and SOURCE_INVALID carry the detected schema, since a
                // schema was recognised; the remaining outcomes are built without one.
                return base(MigrationRunResult.Outcome.ALREADY_CURRENT, inspection, fileName)
                        .sourceSchema(inspection.getDetectedSchema())
                        .build();
            case SOURCE_INVALID:
                return base(MigrationRunResult.Outcome.SOURCE_INVALID, inspection, fileName)
                        .sourceSchema(inspection.getDetectedSchema())
                        .build();
            case UNSUPPORTED_PAIN_VERSION:
                return base(MigrationRunResult.Outcome.UNSUPPORTED_PAIN_VERSION, inspection, fileName).build();
            case NOT_SEPA_PAIN:
                return base(MigrationRunResult.Outcome.NOT_SEPA_PAIN, inspection, fileName).build();
            case MALFORMED:
                return base(MigrationRunResult.Outcome.MALFORMED, inspection, fileName).build();
            default:
                return base(MigrationRunResult.Outcome.UNREADABLE, inspection, fileName).build();
        }
    }

    /**
     * Extraction failure stops before conversion, so nothing is written to the destination on that
     * branch.
     */
    private MigrationRunResult runCreditTransfer(Path source, Path destination, MigrationRunOptions opts,
                                                 MigrationSourceInspection inspection, String fileName) {
        MigrationExtractionResult extraction = creditTransferExtraction.extract(source, inspection);
        if (!extraction.isExtracted()) {
            return extractionFailure(inspection, fileName, extraction.getFindings());
        }
        MigrationConversionResult conversion = creditTransferConversion.convert(
                extraction, destination, conversionOptions(opts));
        // This mapped status is the final outcome unless conversion succeeded, in which case
        // warnings refine it below.
        MigrationRunResult.Outcome outcome = mapCreditTransfer(conversion.getStatus());
        AddressReadinessAnalysis readiness = null;
        boolean readinessAttempted = false;
        if (conversion.getStatus() == MigrationConversionResult.Status.CONVERTED) {
            // This stays true even when analyseReadiness returns null, so callers can tell an
            // analysis that failed from one that was never run.
            readinessAttempted = true;
            readiness = analyseReadiness(conversion.getOutputPath());
            outcome = successOutcome(hasCreditTransferWarnings(conversion, readiness));
        }
        // The conversion's user message replaces the inspection message that base sets by default.
        return base(outcome, inspection, fileName)
                .paymentFamily(MigrationRunResult.PaymentFamily.CREDIT_TRANSFER)
                .migrationPath(conversion.getMigrationPath())
                .sourceSchema(conversion.getSourceSchema())
                .targetSchema(conversion.getTargetSchema())
                .creditTransferResult(conversion)
                .addressReadiness(readiness)
                .addressReadinessAttempted(readinessAttempted)
                .userMessage(conversion.getUserMessage())
                .build();
    }

    private static boolean hasCreditTransferWarnings(MigrationConversionResult conversion,
                                                     AddressReadinessAnalysis readiness) {
        // Any single source of concern is enough. For example, one extraction finding with no
        // conversion findings and a null readiness analysis still gives CONVERTED_WITH_WARNINGS.
        return !conversion.getConversionFindings().isEmpty()
                || !conversion.getExtractionFindings().isEmpty()
                || addressReviewRecommended(readiness);
    }

    /**
     * Any status other than the four named ones, including ones added later, falls to
     * OUTPUT_FAILED.
     */
    private static MigrationRunResult.Outcome mapCreditTransfer(MigrationConversionResult.Status status) {
        switch (status) {
            case CONVERTED:
                return MigrationRunResult.Outcome.CONVERTED;
            case CONVERSION_BLOCKED:
                return MigrationRunResult.Outcome.CONVERSION_BLOCKED;
            case TARGET_GENERATION_FAILED:
                return MigrationRunResult.Outcome.TARGET_GENERATION_FAILED;
            case TARGET_SCHEMA_INVALID:
                return MigrationRunResult.Outcome.TARGET_SCHEMA_INVALID;
            default:
                return MigrationRunResult.Outcome.OUTPUT_FAILED;
        }
    }

    /**
     * Mirrors runCreditTransfer step for step; the differences are the direct-debit collaborators,
     * result types, family tag and the extra warning conditions.
     */
    private MigrationRunResult runDirectDebit(Path source, Path destination, MigrationRunOptions opts,
                                              MigrationSourceInspection inspection, String fileName) {
        DirectDebitMigrationExtractionResult extraction = directDebitExtraction.extract(source, inspection);
        if (!extraction.isExtracted()) {
            return extractionFailure(inspection, fileName, extraction.getFindings());
        }
        DirectDebitMigrationConversionResult conversion = directDebitConversion.convert(
                extraction, destination, conversionOptions(opts));
        MigrationRunResult.Outcome outcome = mapDirectDebit(conversion.getStatus());
        AddressReadinessAnalysis readiness = null;
        boolean readinessAttempted = false;
        if (conversion.getStatus() == DirectDebitMigrationConversionResult.Status.CONVERTED) {
            readinessAttempted = true;
            readiness = analyseReadiness(conversion.getOutputPath());
            outcome = successOutcome(hasDirectDebitWarnings(conversion, readiness));
        }
        return base(outcome, inspection, fileName)
                .paymentFamily(MigrationRunResult.PaymentFamily.DIRECT_DEBIT)
                .migrationPath(conversion.getMigrationPath())
                .sourceSchema(conversion.getSourceSchema())
                .targetSchema(conversion.getTargetSchema())
                .directDebitResult(conversion)
                .addressReadiness(readiness)
                .addressReadinessAttempted(readinessAttempted)
                .userMessage(conversion.getUserMessage())
                .build();
    }

    private static boolean hasDirectDebitWarnings(DirectDebitMigrationConversionResult conversion,
                                                  AddressReadinessAnalysis readiness) {
        // Adds two direct-debit flags to the credit-transfer checks: AOS presence and a required
        // bank profile review each force CONVERTED_WITH_WARNINGS on their own.
        return !conversion.getConversionFindings().isEmpty()
                || !conversion.getExtractionFindings().isEmpty()
                || conversion.isAosPresent()
                || conversion.isBankProfileReviewRequired()
                || addressReviewRecommended(readiness);
    }

    /**
     * Same mapping as mapCreditTransfer, applied to the direct-debit status type.
     */
    private static MigrationRunResult.Outcome mapDirectDebit(DirectDebitMigrationConversionResult.Status status) {
        switch (status) {
            case CONVERTED:
                return MigrationRunResult.Outcome.CONVERTED;
            case CONVERSION_BLOCKED:
                return MigrationRunResult.Outcome.CONVERSION_BLOCKED;
            case TARGET_GENERATION_FAILED:
                return MigrationRunResult.Outcome.TARGET_GENERATION_FAILED;
            case TARGET_SCHEMA_INVALID:
                return MigrationRunResult.Outcome.TARGET_SCHEMA_INVALID;
            default:
                return MigrationRunResult.Outcome.OUTPUT_FAILED;
        }
    }

    /**
     * Runs the address-readiness analysis over the produced output. A
     * {@code null} target or a failing analysis yields {@code null}
     * rather than a synthetic result, so it never blocks the successful
     * conversion.
     */
    private AddressReadinessAnalysis analyseReadiness(Path target) {
        if (target == null) {
            return null;
        }
        try {
            // This catches Exception, which is broader than the RuntimeException caught in run, so
            // even a checked failure from the analysis leaves the conversion outcome intact.
            return addressReadinessService.analyze(target);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A missing analysis never raises a warning on its own.
     */
    private static boolean addressReviewRecommended(AddressReadinessAnalysis readiness) {
        if (readiness == null) {
            return false;
        }
        // Either condition suffices. For example, zero issues requiring action together with
        // REVIEW_RECOMMENDED significance still returns true.
        return readiness.getIssuesRequiringActionCount() > 0
                || readiness.getMigrationSignificance() == MigrationSignificance.REVIEW_RECOMMENDED;
    }

    private static MigrationRunResult.Outcome successOutcome(boolean warnings) {
        return warnings
                ? MigrationRunResult.Outcome.CONVERTED_WITH_WARNINGS
                : MigrationRunResult.Outcome.CONVERTED;
    }

    /**
     * Only the overwrite flag of the run options reaches the converters; every other run option is
     * unused here.
     */
    private static ConversionOptions conversionOptions(MigrationRunOptions opts) {
        return opts.isOverwrite()
                ? ConversionOptions.overwriteExisting()
                : ConversionOptions.defaults();
    }

    /**
     * Extraction failing after an accepting inspection means the file no longer matches what was
     * inspected, hence the fixed message about the file having changed.
     */
    private static MigrationRunResult extractionFailure(MigrationSourceInspection inspection,
                                                        String fileName,
                                                        List<MigrationExtractionFinding> findings) {
        boolean unreadable = false;
        // A single UNREADABLE_DURING_EXTRACTION finding makes the outcome UNREADABLE. An empty
        // list, or findings of any other code, give SOURCE_INVALID.
        for (MigrationExtractionFinding f : findings) {
            if (f.getCode() == MigrationFindingCode.UNREADABLE_DURING_EXTRACTION) {
                unreadable = true;
                break;
            }
        }
        MigrationRunResult.Outcome outcome = unreadable
                ? MigrationRunResult.Outcome.UNREADABLE
                : MigrationRunResult.Outcome.SOURCE_INVALID;
        return base(outcome, inspection, fileName)
                .sourceSchema(inspection.getDetectedSchema())
                .userMessage(fileName + " changed after it was inspected and could no longer be read as a valid "
                        + "source. Inspect it again before migrating.")
                .build();
    }

    /**
     * Uses the builder directly rather than base, because the error may have occurred before or
     * during inspection, when no inspection result is available.
     */
    private MigrationRunResult internalError(String fileName) {
        return MigrationRunResult.builder(MigrationRunResult.Outcome.INTERNAL_ERROR)
                .sourceFileName(fileName)
                .userMessage(fileName + " could not be migrated because of an unexpected internal error.")
                .build();
    }

    /**
     * Every inspection-backed result starts from this builder, so the file name, the inspection
     * and a default user message are always set; callers may override the message afterwards.
     */
    private static MigrationRunResult.Builder base(MigrationRunResult.Outcome outcome,
                                                   MigrationSourceInspection inspection,
                                                   String fileName) {
        return MigrationRunResult.builder(outcome)
                .sourceFileName(fileName)
                .inspection(inspection)
                .userMessage(inspection.getUserMessage());
    }
}
