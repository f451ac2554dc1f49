/*
 * Converts an extracted Direct Debit source into a pain.008.001.08 file in a fixed order and
 * reports every outcome as a result, apart from missing arguments, which throw. convert refuses
 * ineligible sources, sources with blocking findings or unmodelled data, and sources whose mapper
 * plan is ineligible. writeAndCommit writes the plan to a temporary file beside the destination,
 * validates it against the target schema and moves it into place. A finally block deletes the
 * temporary file on every path that did not commit it. The private helpers build the failure
 * results, each adding one blocking document-level finding.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.extract.DirectDebitMigrationExtractionResult;
import com.brirelio.pro.migration.extract.MigrationDataDisposition;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.migration.extract.MigrationSourceLocation;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point converting one extracted source Direct Debit file into a
 * {@code pain.008.001.08} file.
 *
 * <p>Without explicit overwrite permission an existing destination is never
 * replaced. The generated file is written to a temporary file, checked against
 * the {@code pain.008.001.08} schema and only then moved into the
 * destination.</p>
 */
public final class DirectDebitMigrationConversionService {

    /**
     * Turns the extraction document and the plan into target XML in a temporary file; the
     * package-private constructor lets it be replaced.
     */
    private final MigrationDirectDebitTargetWriter writer;
    /**
     * Checks the temporary file against the pain.008.001.08 schema before the file may be
     * committed.
     */
    private final XsdValidator xsdValidator;
    /**
     * Audits the extraction into a plan holding eligibility, target scheme, recomputed totals, AOS
     * flags and the plan's own findings.
     */
    private final Pain08TargetMapper mapper;

    public DirectDebitMigrationConversionService() {
        this(new MigrationPain08Writer());
    }

    /**
     * Package-private so code in this package can substitute the writer; the validator and mapper
     * are still created here.
     */
    DirectDebitMigrationConversionService(MigrationDirectDebitTargetWriter writer) {
        this.writer = writer;
        this.xsdValidator = new XsdValidator();
        this.mapper = new Pain08TargetMapper();
    }

    /**
     * Converts the extracted source to {@code destination}.
     *
     * @param options operational controls; null uses the defaults
     */
    public DirectDebitMigrationConversionResult convert(DirectDebitMigrationExtractionResult extraction,
            Path destination, ConversionOptions options) {
        // Missing arguments throw; every later failure is reported through the returned result.
        if (extraction == null) {
            throw new IllegalArgumentException("extraction is required");
        }
        if (destination == null) {
            throw new IllegalArgumentException("destination is required");
        }
        // The options are read further on only for overwrite permission.
        ConversionOptions opts = options == null ? ConversionOptions.defaults() : options;

        SepaSchema source = extraction.getSourceSchema();
        // A missing source schema leaves the path null, and the next check refuses it; blocked
        // then reports a null target schema.
        MigrationPath path = source == null ? null : MigrationPath.forSource(source);
        // A path whose target is not pain.008.001.08 is refused, so this service writes only that
        // one target format.
        if (!extraction.isExtracted() || path == null
                || path.getTarget() != SepaSchema.PAIN_008_001_08) {
            return blocked(source, path, finding(MigrationConversionFindingCode.INELIGIBLE_SOURCE,
                    "This file is not an eligible Direct Debit source for pain.008.001.08 migration."),
                    extraction, "This file cannot be migrated to pain.008.001.08.");
        }
        // Checked after eligibility, so an ineligible source reports only the eligibility finding;
        // each of these refusals carries exactly one conversion finding.
        if (extraction.hasBlockingFindings()) {
            return blocked(source, path,
                    finding(MigrationConversionFindingCode.BLOCKING_EXTRACTION_FINDING,
                            "The source contains data that must be resolved before it can be migrated faithfully."),
                    extraction,
                    "Migration was refused: the source contains blocking data.");
        }
        // Any unmodelled source data blocks migration, since converting would
        // silently discard it.
        for (MigrationExtractionFinding extractionFinding : extraction.getFindings()) {
            // The first unmodelled finding ends the loop; the result carries one conversion
            // finding however many unmodelled entries exist, while all extraction findings are
            // still attached.
            if (extractionFinding.getDisposition() == MigrationDataDisposition.UNMODELED) {
                return blocked(source, path,
                        finding(MigrationConversionFindingCode.UNCONVERTED_SOURCE_DATA,
                                "The source contains information that cannot be represented in the "
                                + "current format, so migrating it would lose data."),
                        extraction,
                        "Migration was refused to avoid silently losing source data.");
            }
        }

        // The audit runs only after every gate above has passed, so those earlier refusals carry
        // no target scheme, totals or AOS flags.
        Pain08TargetMapper.Plan plan = mapper.audit(extraction);
        // An ineligible plan is reported with the plan's own findings and no extra finding, unlike
        // the later failures built through result.
        if (!plan.eligible) {
            return DirectDebitMigrationConversionResult.builder(DirectDebitMigrationConversionResult.Status.CONVERSION_BLOCKED)
                    .sourceSchema(source)
                    .targetSchema(path.getTarget())
                    .migrationPath(path)
                    .targetScheme(plan.targetScheme)
                    .extractionFindings(extraction.getFindings())
                    .conversionFindings(plan.findings)
                    .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                    .aos(plan.aosPresent, plan.bankProfileReviewRequired)
                    .userMessage("Migration was refused: the source does not satisfy the current "
                            + "SEPA Direct Debit rules for pain.008.001.08.")
                    .build();
        }
        // Reached only with a non-null path and an eligible plan, which the success path and
        // result rely on when they read path.getTarget().
        return writeAndCommit(extraction, destination, opts, source, path, plan);
    }

    private DirectDebitMigrationConversionResult writeAndCommit(
            DirectDebitMigrationExtractionResult extraction, Path destination, ConversionOptions opts,
            SepaSchema source, MigrationPath path, Pain08TargetMapper.Plan plan) {
        // Without overwrite permission an existing destination is never
        // replaced; checked before any output work so nothing is written.
        if (Files.exists(destination) && !opts.isOverwriteExisting()) {
            return outputFailed(source, path, plan, extraction,
                    MigrationConversionFindingCode.DESTINATION_ALREADY_EXISTS,
                    "The destination file already exists; enable overwrite to replace it.",
                    "The migration was not written because the destination already exists.");
        }
        // The temporary file is created in the destination's own directory, so the final move
        // stays within that directory; a path such as a filesystem root has no parent, so the
        // current directory is used instead.
        Path destDir = destination.toAbsolutePath().getParent();
        if (destDir == null) {
            destDir = Paths.get(".").toAbsolutePath();
        }
        // Declared outside the try so the finally block can see it; null means there is nothing to
        // delete.
        Path temp = null;
        try {
            // If creation fails, OUTPUT_FAILED is returned before the writer runs, and no
            // temporary file exists.
            temp = Files.createTempFile(destDir, "migration-pain-08.", ".tmp");
        } catch (IOException e) {
            return outputFailed(source, path, plan, extraction,
                    MigrationConversionFindingCode.OUTPUT_WRITE_FAILED,
                    "A temporary file could not be created in the destination directory.",
                    "The migration could not be written to the destination.");
        }
        try {
            try {
                // Any exception from the writer, checked or unchecked, becomes
                // TARGET_GENERATION_FAILED with no validation; the finally block then deletes the
                // partial file.
                writer.write(extraction.getDocument(), plan, temp);
            } catch (Exception e) {
                return result(DirectDebitMigrationConversionResult.Status.TARGET_GENERATION_FAILED,
                        source, path, plan, extraction,
                        finding(MigrationConversionFindingCode.TARGET_GENERATION_FAILED,
                                "The pain.008.001.08 document could not be generated."),
                        null, "The migration output could not be generated.");
            }
            // A schema-invalid file must never become the deliverable.
            SchemaValidationResult validation;
            try {
                // An IOException here means the file could not be read back, so it counts as an
                // output failure rather than a schema failure.
                validation = xsdValidator.validate(temp, SepaSchema.PAIN_008_001_08);
            } catch (IOException e) {
                return outputFailed(source, path, plan, extraction,
                        MigrationConversionFindingCode.OUTPUT_WRITE_FAILED,
                        "The generated file could not be read back for validation.",
                        "The migration could not be validated.");
            }
            if (!validation.isValid()) {
                // The failing validation is attached so callers can see why the file was rejected;
                // the temporary file is deleted and the destination is left as it was.
                return result(DirectDebitMigrationConversionResult.Status.TARGET_SCHEMA_INVALID,
                        source, path, plan, extraction,
                        finding(MigrationConversionFindingCode.TARGET_VALIDATION_FAILED,
                                "The generated file did not pass authentic pain.008.001.08 validation."),
                        validation,
                        "The generated migration file was not schema-valid.");
            }
            try {
                // Only a schema-valid file reaches this move; FileAlreadyExistsException is caught
                // before IOException because it is a subclass of it.
                moveIntoPlace(temp, destination, opts.isOverwriteExisting());
            } catch (FileAlreadyExistsException e) {
                // Never overwritten without explicit permission.
                return outputFailed(source, path, plan, extraction,
                        MigrationConversionFindingCode.DESTINATION_ALREADY_EXISTS,
                        "The destination file already exists; enable overwrite to replace it.",
                        "The migration was not written because the destination already exists.");
            } catch (IOException e) {
                return outputFailed(source, path, plan, extraction,
                        MigrationConversionFindingCode.OUTPUT_WRITE_FAILED,
                        "The validated file could not be committed to the destination.",
                        "The migration could not be saved to the destination.");
            }
            // The file now lives at the destination, so clearing temp keeps the finally block from
            // trying to delete it.
            temp = null;
            // On success the plan's findings, copied here, are the only conversion findings; no
            // extra entry is added.
            List<MigrationConversionFinding> findings =
                    new ArrayList<MigrationConversionFinding>(plan.findings);
            return DirectDebitMigrationConversionResult.builder(DirectDebitMigrationConversionResult.Status.CONVERTED)
                    .sourceSchema(source)
                    .targetSchema(path.getTarget())
                    .migrationPath(path)
                    .targetScheme(plan.targetScheme)
                    .outputPath(destination)
                    .targetValidation(validation)
                    .extractionFindings(extraction.getFindings())
                    .conversionFindings(findings)
                    .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                    .aos(plan.aosPresent, plan.bankProfileReviewRequired)
                    .userMessage("The file was migrated to pain.008.001.08 and passed authentic schema validation.")
                    .build();
        } finally {
            // Runs for every return above, including the early failure returns, and for any
            // exception thrown after the temporary file was created.
            deleteQuietly(temp);
        }
    }

    /**
     * Moves the validated temporary file into the destination, atomically when
     * overwriting and the filesystem supports it.
     */
    private static void moveIntoPlace(Path temp, Path destination, boolean overwrite)
            throws IOException {
        // With overwrite permission, an atomic replace is tried first; a plain replacing move is
        // the fallback when the filesystem rejects atomic moves.
        if (overwrite) {
            try {
                Files.move(temp, destination,
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
            }
            return;
        }
        // Without REPLACE_EXISTING the move fails with FileAlreadyExistsException
        // if the destination appeared since the pre-check.
        Files.move(temp, destination);
    }

    /**
     * Accepts null and fails silently, so a failed delete cannot turn an already decided result
     * into an exception.
     */
    private static void deleteQuietly(Path temp) {
        if (temp == null) {
            return;
        }
        try {
            Files.deleteIfExists(temp);
        } catch (IOException ignored) {
            // A stale temporary file is harmless; the destination is untouched.
        }
    }

    private static MigrationConversionFinding finding(MigrationConversionFindingCode code,
            String message) {
        // Every finding built here is blocking and sits at document level.
        return MigrationConversionFinding.blocking(code, message, MigrationSourceLocation.document());
    }

    /**
     * Used before the mapper audit, so the result has no plan data: target scheme, totals and
     * validation stay null and the AOS flags stay false.
     */
    private static DirectDebitMigrationConversionResult blocked(SepaSchema source,
            MigrationPath path, MigrationConversionFinding finding,
            DirectDebitMigrationExtractionResult extraction, String userMessage) {
        // A new list holding just this finding; the result constructor copies it again.
        List<MigrationConversionFinding> findings = new ArrayList<MigrationConversionFinding>();
        findings.add(finding);
        return DirectDebitMigrationConversionResult.builder(DirectDebitMigrationConversionResult.Status.CONVERSION_BLOCKED)
                .sourceSchema(source)
                .targetSchema(path == null ? null : path.getTarget())
                .migrationPath(path)
                .extractionFindings(extraction.getFindings())
                .conversionFindings(findings)
                .userMessage(userMessage)
                .build();
    }

    private static DirectDebitMigrationConversionResult outputFailed(SepaSchema source,
            MigrationPath path, Pain08TargetMapper.Plan plan,
            DirectDebitMigrationExtractionResult extraction,
            MigrationConversionFindingCode code, String findingMessage, String userMessage) {
        // Output failures carry no validation result, even when validation had passed before the
        // move failed.
        return result(DirectDebitMigrationConversionResult.Status.OUTPUT_FAILED,
                source, path, plan, extraction,
                finding(code, findingMessage), null, userMessage);
    }

    /**
     * Needs a non-null path and plan; the conversion findings are the plan's findings followed by
     * the extra one. For example, a plan with two normalized findings plus a writer exception
     * gives three findings, the last being TARGET_GENERATION_FAILED.
     */
    private static DirectDebitMigrationConversionResult result(
            DirectDebitMigrationConversionResult.Status status, SepaSchema source, MigrationPath path,
            Pain08TargetMapper.Plan plan, DirectDebitMigrationExtractionResult extraction,
            MigrationConversionFinding extra, SchemaValidationResult validation,
            String userMessage) {
        List<MigrationConversionFinding> findings =
                new ArrayList<MigrationConversionFinding>(plan.findings);
        // Appended last, so the failure reason is always the final conversion finding.
        findings.add(extra);
        return DirectDebitMigrationConversionResult.builder(status)
                .sourceSchema(source)
                .targetSchema(path.getTarget())
                .migrationPath(path)
                .targetScheme(plan.targetScheme)
                .targetValidation(validation)
                .extractionFindings(extraction.getFindings())
                .conversionFindings(findings)
                .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                .aos(plan.aosPresent, plan.bankProfileReviewRequired)
                .userMessage(userMessage)
                .build();
    }
}
