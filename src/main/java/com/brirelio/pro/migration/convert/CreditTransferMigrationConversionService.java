/*
 * Decides whether an extracted credit-transfer source may be migrated to pain.001.001.09 and, if
 * so, produces the file. convert rejects ineligible sources, blocking extraction findings and
 * unmodeled data before anything is written, then has the mapper audit the extraction into a plan.
 * writeAndCommit writes that plan to a temporary file next to the destination, validates it
 * against the target XSD, and only then moves it into place. The writer, validator and mapper are
 * fixed at construction and hold the only state across calls. The private helpers turn each early
 * exit into a result with its findings.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.extract.MigrationDataDisposition;
import com.brirelio.pro.migration.extract.MigrationExtractionFinding;
import com.brirelio.pro.migration.extract.MigrationExtractionResult;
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
 * The conversion orchestrator: parsed {@link MigrationExtractionResult} → a schema-valid
 * {@code pain.001.001.09} file.
 *
 * <p>Every conversion outcome is an explicit {@link MigrationConversionResult.Status} built through
 * the {@link MigrationConversionResult} builder.
 */
public final class CreditTransferMigrationConversionService {

    /**
     * Turns the extracted source document and the mapper's plan into the target file; it is the
     * only collaborator the package-private constructor lets a caller replace.
     */
    private final MigrationTargetWriter writer;
    /**
     * Checks the temporary output against the pain.001.001.09 XSD; a file is committed only after
     * this check passes.
     */
    private final XsdValidator xsdValidator;
    /**
     * Audits the extraction into a Plan whose eligibility, findings and recomputed totals feed
     * every result built after the early rejections in convert.
     */
    private final Pain09TargetMapper mapper;

    /**
     * Default wiring passes the pain.001.001.09 writer to the package-private constructor, which
     * creates the validator and mapper itself.
     */
    public CreditTransferMigrationConversionService() {
        this(new MigrationPain09Writer());
    }

    /** Constructor with an injectable writer. */
    CreditTransferMigrationConversionService(MigrationTargetWriter writer) {
        this.writer = writer;
        this.xsdValidator = new XsdValidator();
        this.mapper = new Pain09TargetMapper();
    }

    /**
     * Converts the extracted source to pain.001.001.09 and writes it to {@code destination}.
     *
     * <p>Orchestration: reject ineligible sources → audit target eligibility (recomputing control
     * totals) → write to a temporary file → schema-validate the temporary file → commit only a
     * valid result. Blocking or unmodeled-data conditions stop before any file is written.
     */
    public MigrationConversionResult convert(MigrationExtractionResult extraction,
                                             Path destination,
                                             ConversionOptions options) {
        // A null extraction or destination throws instead of yielding a result, because the steps
        // below read both unconditionally.
        if (extraction == null) {
            throw new IllegalArgumentException("extraction is required");
        }
        if (destination == null) {
            throw new IllegalArgumentException("destination is required");
        }
        // A null options value falls back to the defaults, so an existing destination is refused
        // unless overwrite was asked for.
        ConversionOptions opts = options == null ? ConversionOptions.defaults() : options;

        // forSource returns null for a null schema or one with no path, so an already-current
        // pain.001.001.09 source leaves path null here.
        SepaSchema source = extraction.getSourceSchema();
        MigrationPath path = MigrationPath.forSource(source);

        // Rejects a source that was not extracted, has no path, or has a path to another target;
        // for example, pain.008.001.02 maps to pain.008.001.08 and is refused. Path may be null
        // here, which blocked() tolerates.
        if (!extraction.isExtracted() || path == null
                || path.getTarget() != SepaSchema.PAIN_001_001_09) {
            return blocked(source, path,
                    finding(MigrationConversionFindingCode.INELIGIBLE_SOURCE,
                            "This file is not an eligible credit-transfer source for pain.001.001.09 migration."),
                    extraction, null, "This file cannot be migrated to pain.001.001.09.");
        }

        // Blocking extraction findings stop the conversion before the audit runs, so no file is
        // created or touched.
        if (extraction.hasBlockingFindings()) {
            return blocked(source, path,
                    finding(MigrationConversionFindingCode.BLOCKING_EXTRACTION_FINDING,
                            "The source contains data that must be resolved before it can be migrated faithfully."),
                    extraction, null, "Migration was refused: the source contains blocking data.");
        }

        // Refuse to drop source data the current format cannot represent.
        for (MigrationExtractionFinding f : extraction.getFindings()) {
            // The first UNMODELED finding is enough to refuse; the result carries that single
            // conversion finding plus all extraction findings.
            if (f.getDisposition() == MigrationDataDisposition.UNMODELED) {
                return blocked(source, path,
                        finding(MigrationConversionFindingCode.UNCONVERTED_SOURCE_DATA,
                                "The source contains information that cannot be represented in the current format, so migrating it would lose data."),
                        extraction, null, "Migration was refused to avoid silently losing source data.");
            }
        }

        // An ineligible plan is returned with its own findings and recomputed totals, unlike the
        // rejections above, which carry no totals.
        Pain09TargetMapper.Plan plan = mapper.audit(extraction);
        if (!plan.eligible) {
            return MigrationConversionResult.builder(MigrationConversionResult.Status.CONVERSION_BLOCKED)
                    .sourceSchema(source).targetSchema(path.getTarget()).migrationPath(path)
                    .extractionFindings(extraction.getFindings())
                    .conversionFindings(plan.findings)
                    .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                    .userMessage("Migration was refused: some source data has no safe pain.001.001.09 representation.")
                    .build();
        }

        // Only an eligible plan reaches writing, and path is non-null from here on, which result()
        // relies on when it reads the target.
        return writeAndCommit(extraction, destination, opts, source, path, plan);
    }

    /**
     * Writes the plan to a temporary file, validates it against the pain.001.001.09 XSD, and
     * commits only a valid result. The temporary file is deleted when it was not committed.
     */
    private MigrationConversionResult writeAndCommit(MigrationExtractionResult extraction,
                                                     Path destination,
                                                     ConversionOptions opts,
                                                     SepaSchema source,
                                                     MigrationPath path,
                                                     Pain09TargetMapper.Plan plan) {
        // Refuse to overwrite an existing destination unless the caller explicitly allowed it.
        if (Files.exists(destination) && !opts.isOverwriteExisting()) {
            // This pre-check avoids creating a temporary file when the outcome is already known;
            // the plain move below still refuses a destination that appears after this check.
            return outputFailed(source, path, plan, extraction,
                    MigrationConversionFindingCode.DESTINATION_ALREADY_EXISTS,
                    "The destination file already exists; enable overwrite to replace it.",
                    "The migration was not written because the destination already exists.");
        }

        // Write to a temporary file in the destination directory so a single-volume atomic move is
        // possible; validate it against the XSD before committing.
        Path destDir = destination.toAbsolutePath().getParent();
        // For an absolute path, getParent is null only when the destination is a filesystem root;
        // the working directory is then used instead.
        if (destDir == null) {
            destDir = Paths.get(".").toAbsolutePath();
        }
        // temp stays null if creation fails and is reset to null after the commit, so the finally
        // block deletes it only when it was created but not moved.
        Path temp = null;
        try {
            // The file gets a unique name built from this prefix and suffix, in the same directory
            // as the destination.
            temp = Files.createTempFile(destDir, "migration-pain-09.", ".tmp");
        } catch (IOException e) {
            return outputFailed(source, path, plan, extraction,
                    MigrationConversionFindingCode.OUTPUT_WRITE_FAILED,
                    "A temporary file could not be created in the destination directory.",
                    "The migration could not be written to the destination.");
        }
        try {
            // Any exception from the writer, checked or unchecked, becomes
            // TARGET_GENERATION_FAILED; the finally block still removes the partial temporary
            // file.
            try {
                writer.write(extraction.getDocument(), plan, temp);
            } catch (Exception e) {
                return result(MigrationConversionResult.Status.TARGET_GENERATION_FAILED,
                        source, path, plan, extraction,
                        finding(MigrationConversionFindingCode.TARGET_GENERATION_FAILED,
                                "The pain.001.001.09 document could not be generated."),
                        null, "The migration output could not be generated.");
            }

            final SchemaValidationResult validation;
            try {
                // Validation reads the temporary file back, so the bytes that pass are the same
                // bytes that are later moved.
                validation = xsdValidator.validate(temp, SepaSchema.PAIN_001_001_09);
            } catch (IOException e) {
                return outputFailed(source, path, plan, extraction,
                        MigrationConversionFindingCode.OUTPUT_WRITE_FAILED,
                        "The generated file could not be read back for validation.",
                        "The migration could not be validated.");
            }
            // An invalid target is returned together with its validation result so the caller can
            // see the XSD errors; nothing reaches the destination.
            if (!validation.isValid()) {
                return result(MigrationConversionResult.Status.TARGET_SCHEMA_INVALID,
                        source, path, plan, extraction,
                        finding(MigrationConversionFindingCode.TARGET_VALIDATION_FAILED,
                                "The generated file did not pass authentic pain.001.001.09 validation."),
                        validation, "The generated migration file was not schema-valid.");
            }

            try {
                // FileAlreadyExistsException must be caught before IOException because it is a
                // subclass; without overwrite it covers a destination created after the earlier
                // existence check.
                moveIntoPlace(temp, destination, opts.isOverwriteExisting());
            } catch (FileAlreadyExistsException e) {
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
            temp = null; // committed; nothing to clean up

            // Copies the plan's findings, so informational findings from the audit appear in a
            // successful result without the result sharing the plan's list.
            List<MigrationConversionFinding> findings = new ArrayList<>(plan.findings);
            return MigrationConversionResult.builder(MigrationConversionResult.Status.CONVERTED)
                    .sourceSchema(source).targetSchema(path.getTarget()).migrationPath(path)
                    .outputPath(destination).targetValidation(validation)
                    .extractionFindings(extraction.getFindings()).conversionFindings(findings)
                    .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                    .userMessage("The file was migrated to pain.001.001.09 and passed authentic schema validation.")
                    .build();
        } finally {
            // Runs on every return from the try block, so a failed generation, validation or
            // commit hands the leftover temporary file to deleteQuietly.
            deleteQuietly(temp);
        }
    }

    /** Commits the validated temporary file to its destination. */
    private static void moveIntoPlace(Path temp, Path destination, boolean overwrite) throws IOException {
        // With overwrite, an atomic replacing move is tried first; when the file system cannot
        // move atomically, it falls back to a non-atomic replacing move.
        if (overwrite) {
            try {
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            // Plain move (not REPLACE_EXISTING) so an existing destination is never overwritten.
            Files.move(temp, destination);
        }
    }

    /**
     * Null means nothing to clean up; a failed delete is swallowed so cleanup cannot replace the
     * result already being returned.
     */
    private static void deleteQuietly(Path temp) {
        if (temp == null) {
            return;
        }
        try {
            Files.deleteIfExists(temp);
        } catch (IOException ignored) {
            // best-effort cleanup
        }
    }

    /**
     * Builds a finding at the document location: normalized for the informational codes, blocking
     * for every other code.
     */
    private static MigrationConversionFinding finding(MigrationConversionFindingCode code, String message) {
        // Only these four codes produce normalized findings; every code passed in from this class,
        // such as INELIGIBLE_SOURCE or OUTPUT_WRITE_FAILED, lies outside them, so each finding
        // built here is blocking.
        return code == MigrationConversionFindingCode.PAYMENT_INFORMATION_ID_DERIVED
                || code == MigrationConversionFindingCode.HEADER_BATCH_BOOKING_DISTRIBUTED
                || code == MigrationConversionFindingCode.AUTHORISATION_AS_PROPRIETARY
                || code == MigrationConversionFindingCode.IDENTIFIER_SCHEME_MAPPED
                ? MigrationConversionFinding.normalized(code, message, MigrationSourceLocation.document())
                : MigrationConversionFinding.blocking(code, message, MigrationSourceLocation.document());
    }

    /**
     * A blocked result carries exactly one conversion finding and no recomputed totals; its target
     * schema is null when path is null.
     */
    private static MigrationConversionResult blocked(SepaSchema source, MigrationPath path,
                                                     MigrationConversionFinding finding,
                                                     MigrationExtractionResult extraction,
                                                     SchemaValidationResult validation,
                                                     String userMessage) {
        List<MigrationConversionFinding> findings = new ArrayList<>();
        findings.add(finding);
        return MigrationConversionResult.builder(MigrationConversionResult.Status.CONVERSION_BLOCKED)
                .sourceSchema(source).targetSchema(path == null ? null : path.getTarget())
                .migrationPath(path).targetValidation(validation)
                .extractionFindings(extraction.getFindings()).conversionFindings(findings)
                .userMessage(userMessage).build();
    }

    /**
     * Output failures never carry a target validation result, but they keep the plan's findings
     * and totals through result().
     */
    private static MigrationConversionResult outputFailed(SepaSchema source, MigrationPath path,
                                                          Pain09TargetMapper.Plan plan,
                                                          MigrationExtractionResult extraction,
                                                          MigrationConversionFindingCode code,
                                                          String findingMessage,
                                                          String userMessage) {
        return result(MigrationConversionResult.Status.OUTPUT_FAILED, source, path, plan, extraction,
                finding(code, findingMessage), null, userMessage);
    }

    /** Assembles a result that carries the plan's findings plus one extra finding. */
    private static MigrationConversionResult result(MigrationConversionResult.Status status,
                                                    SepaSchema source, MigrationPath path,
                                                    Pain09TargetMapper.Plan plan,
                                                    MigrationExtractionResult extraction,
                                                    MigrationConversionFinding extra,
                                                    SchemaValidationResult validation,
                                                    String userMessage) {
        // Needs a non-null plan and path; the extra finding is appended after the plan's findings,
        // so two plan findings plus a write failure give three.
        List<MigrationConversionFinding> findings = new ArrayList<>(plan.findings);
        findings.add(extra);
        return MigrationConversionResult.builder(status)
                .sourceSchema(source).targetSchema(path.getTarget()).migrationPath(path)
                .targetValidation(validation).extractionFindings(extraction.getFindings())
                .conversionFindings(findings)
                .recomputedTotals(plan.recomputedTransactionCount, plan.recomputedControlSum)
                .userMessage(userMessage).build();
    }
}
