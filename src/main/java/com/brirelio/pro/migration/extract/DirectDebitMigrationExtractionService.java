/*
 * Turns one inspected direct-debit XML file into a DirectDebitMigrationExtractionResult, accepting
 * only pain.008.001.02 sources whose migration path targets pain.008.001.08. The two-argument
 * extract checks eligibility and then re-confirms the file before reading it. The file must still
 * exist and be readable, keep the inspected root namespace and pass XSD validation, and only then
 * does Pain008LegacyReader build the model. Each failed check returns EXTRACTION_FAILED with one
 * blocking document-level finding, and only null arguments make the method throw on its own. The
 * one-argument overload inspects the file itself first.
 */
package com.brirelio.pro.migration.extract;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.MigrationSourceInspection;
import com.brirelio.pro.migration.MigrationSourceInspectionService;
import com.brirelio.pro.schema.RootNamespaceDetector;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLStreamException;

/**
 * Reads one direct-debit migration source into the neutral
 * {@code MigrationDirectDebitDocument} model. The entry point for
 * {@code pain.008.001.02} sources migrating to {@code pain.008.001.08}.
 *
 * <p>Follows the same flow as {@link CreditTransferMigrationExtractionService}:
 * check eligibility, re-detect the namespace, re-validate against the schema,
 * and only then read the content.
 */
public final class DirectDebitMigrationExtractionService {

    /**
     * Set once by a constructor; the public one creates default collaborators and the
     * package-private one accepts supplied instances.
     */
    private final MigrationSourceInspectionService inspectionService;
    private final RootNamespaceDetector namespaceDetector;
    private final XsdValidator validator;
    private final Pain008LegacyReader reader;

    public DirectDebitMigrationExtractionService() {
        this(new MigrationSourceInspectionService(), new RootNamespaceDetector(), new XsdValidator(), new Pain008LegacyReader());
    }

    DirectDebitMigrationExtractionService(MigrationSourceInspectionService inspectionService,
                                          RootNamespaceDetector namespaceDetector,
                                          XsdValidator validator,
                                          Pain008LegacyReader reader) {
        this.inspectionService = inspectionService;
        this.namespaceDetector = namespaceDetector;
        this.validator = validator;
        this.reader = reader;
    }

    /** Convenience overload that inspects {@code xmlFile} itself first. */
    public DirectDebitMigrationExtractionResult extract(Path xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        // Delegates to the two-argument extract with a fresh inspection, so both entry points
        // share one check chain.
        return extract(xmlFile, inspectionService.inspect(xmlFile));
    }

    /**
     * Extracts {@code xmlFile} as described by {@code inspection}. Always
     * returns a {@link DirectDebitMigrationExtractionResult} rather than
     * throwing for anything other than a {@code null} path or inspection.
     */
    public DirectDebitMigrationExtractionResult extract(Path xmlFile, MigrationSourceInspection inspection) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        if (inspection == null) {
            throw new IllegalArgumentException("inspection is required");
        }
        // Falls back to the full path text when getFileName() is null, as it is for a root path.
        String fileName = xmlFile.getFileName() == null ? xmlFile.toString() : xmlFile.getFileName().toString();

        // Decided from the inspection alone, before the file is touched, so an ineligible result
        // has no schema and no findings.
        if (!isEligible(inspection)) {
            return DirectDebitMigrationExtractionResult.ineligibleInspection(fileName,
                    fileName + " is not an available direct-debit migration source, so it cannot be extracted.");
        }
        // No version profile is involved here: eligibility has already pinned the detected schema
        // to PAIN_008_001_02, so it is used directly for the namespace check, validation and
        // messages.
        SepaSchema schema = inspection.getDetectedSchema();
        MigrationPath path = inspection.getMigrationPath();

        // A missing or unreadable file is reported before any XML parsing is attempted.
        if (!Files.isRegularFile(xmlFile) || !Files.isReadable(xmlFile)) {
            return unreadable(fileName, schema);
        }

        String currentNamespace;
        try {
            // The file was parseable when inspected, so a parse error on the root counts as a
            // changed source; I/O errors count as unreadable.
            currentNamespace = namespaceDetector.detect(xmlFile);
        } catch (XMLStreamException e) {
            return sourceChanged(fileName, schema);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        }
        // Any namespace other than the inspected schema's yields SOURCE_CHANGED without running
        // the full validation.
        if (!schema.getNamespaceUri().equals(currentNamespace)) {
            return sourceChanged(fileName, schema);
        }

        final SchemaValidationResult revalidation;
        try {
            // Schema violations arrive as an invalid result, checked below; only I/O errors are
            // caught here.
            revalidation = validator.validate(xmlFile, schema);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        }
        if (!revalidation.isValid()) {
            return DirectDebitMigrationExtractionResult.extractionFailed(fileName, schema,
                    MigrationExtractionFinding.failure(MigrationFindingCode.SOURCE_REVALIDATION_FAILED,
                            fileName + " no longer conforms to the official " + schema.getLabel()
                                    + " schema and cannot be extracted.",
                            MigrationSourceLocation.document()),
                    fileName + " changed after it was inspected and no longer matches the " + schema.getLabel()
                            + " schema. Inspect it again before migrating.");
        }

        try {
            // The reader gets only the file and the migration path; its findings decide between
            // EXTRACTED and EXTRACTED_WITH_BLOCKING_FINDINGS inside extracted().
            Pain008LegacyReader.Parsed parsed = reader.read(xmlFile, path);
            return DirectDebitMigrationExtractionResult.extracted(fileName, schema, parsed.document, parsed.findings);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        } catch (XMLStreamException e) {
            return unexpectedStructure(fileName, schema);
        } catch (RuntimeException e) {
            // Runtime failures from the reader become UNEXPECTED_STRUCTURE, so callers see a
            // result rather than an exception.
            return unexpectedStructure(fileName, schema);
        }
    }

    /**
     * All three conditions must hold: status MIGRATION_AVAILABLE, a non-null path whose target is
     * PAIN_008_001_08, and a detected source of PAIN_008_001_02. A pain.008.001.02 file whose path
     * targets any other schema is therefore ineligible.
     */
    private static boolean isEligible(MigrationSourceInspection inspection) {
        if (inspection.getStatus() != MigrationSourceInspection.Status.MIGRATION_AVAILABLE) {
            return false;
        }
        MigrationPath path = inspection.getMigrationPath();
        return path != null
                && path.getTarget() == SepaSchema.PAIN_008_001_08
                && inspection.getDetectedSchema() == SepaSchema.PAIN_008_001_02;
    }

    /**
     * Shared by the parse-error case and the namespace-mismatch case; the message tells the user
     * to inspect the file again.
     */
    private static DirectDebitMigrationExtractionResult sourceChanged(String fileName, SepaSchema schema) {
        return DirectDebitMigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.SOURCE_CHANGED,
                        fileName + " no longer matches the " + schema.getLabel() + " namespace it was inspected as.",
                        MigrationSourceLocation.document()),
                fileName + " changed after it was inspected. Inspect it again before migrating.");
    }

    /**
     * Shared by the pre-check and every caught IOException, so each I/O problem produces the same
     * finding and message.
     */
    private static DirectDebitMigrationExtractionResult unreadable(String fileName, SepaSchema schema) {
        return DirectDebitMigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.UNREADABLE_DURING_EXTRACTION,
                        fileName + " could not be read at extraction time.",
                        MigrationSourceLocation.document()),
                fileName + " could not be read. Check that the file exists and is accessible.");
    }

    /**
     * Reached only after validation passed, when the reader still fails with a parse error or
     * runtime exception.
     */
    private static DirectDebitMigrationExtractionResult unexpectedStructure(String fileName, SepaSchema schema) {
        return DirectDebitMigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.UNEXPECTED_STRUCTURE,
                        fileName + " could not be interpreted as a " + schema.getLabel() + " document.",
                        MigrationSourceLocation.document()),
                fileName + " could not be read as a valid " + schema.getLabel() + " document.");
    }
}
