/*
 * Turns one inspected credit-transfer XML file into a MigrationExtractionResult, re-checking the
 * file first because it may have changed since it was inspected. The two-argument extract runs a
 * fixed chain: eligibility from the inspection, then a check that the file exists and is readable,
 * then root namespace re-detection, then full XSD re-validation, and finally Pain001LegacyReader.
 * Each failed check returns EXTRACTION_FAILED with one blocking failure finding at document level,
 * so a later step runs only on a file that passed every earlier one. The one-argument overload
 * only supplies a fresh inspection from MigrationSourceInspectionService.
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
 * Reads one credit-transfer migration source into the neutral
 * {@code MigrationDocument} model.
 *
 * <p>Flow: inspect (unless a {@link MigrationSourceInspection} is supplied),
 * accept only {@link MigrationSourceInspection.Status#MIGRATION_AVAILABLE}
 * with a path whose target is {@link SepaSchema#PAIN_001_001_09}, re-detect the
 * namespace, confirm the file still matches the inspected schema, re-validate
 * it against the schema, and only then read the content.
 */
public final class CreditTransferMigrationExtractionService {

    /**
     * Collaborators are set once at construction and never reassigned; the public constructor
     * builds new default instances, and the package-private one lets same-package code pass its
     * own.
     */
    private final MigrationSourceInspectionService inspectionService;
    private final RootNamespaceDetector namespaceDetector;
    private final XsdValidator validator;
    private final Pain001LegacyReader reader;

    public CreditTransferMigrationExtractionService() {
        this(new MigrationSourceInspectionService(), new RootNamespaceDetector(), new XsdValidator(), new Pain001LegacyReader());
    }

    CreditTransferMigrationExtractionService(MigrationSourceInspectionService inspectionService,
                                             RootNamespaceDetector namespaceDetector,
                                             XsdValidator validator,
                                             Pain001LegacyReader reader) {
        this.inspectionService = inspectionService;
        this.namespaceDetector = namespaceDetector;
        this.validator = validator;
        this.reader = reader;
    }

    /** Convenience overload that inspects {@code xmlFile} itself first. */
    public MigrationExtractionResult extract(Path xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        // Null is rejected before inspect is called, so the inspection service is never handed a
        // null path.
        return extract(xmlFile, inspectionService.inspect(xmlFile));
    }

    /**
     * Extracts {@code xmlFile} as described by {@code inspection}. Always
     * returns a {@link MigrationExtractionResult} rather than throwing for
     * anything other than a {@code null} path or inspection.
     */
    public MigrationExtractionResult extract(Path xmlFile, MigrationSourceInspection inspection) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile is required");
        }
        if (inspection == null) {
            throw new IllegalArgumentException("inspection is required");
        }
        // Path.getFileName() is null for a path with no name elements, such as a filesystem root,
        // so the whole path text becomes the display name; fileName only feeds messages and
        // results.
        String fileName = xmlFile.getFileName() == null ? xmlFile.toString() : xmlFile.getFileName().toString();

        // A null profile covers every ineligible case; no file access has happened yet, so the
        // ineligible result carries no schema and no findings.
        Pain001VersionProfile profile = eligibleProfile(inspection);
        if (profile == null) {
            return MigrationExtractionResult.ineligibleInspection(fileName,
                    fileName + " is not an available credit-transfer migration source, so it cannot be extracted.");
        }
        // From here on, every failure result reports this schema as the source schema.
        SepaSchema schema = profile.getSchema();
        MigrationPath path = inspection.getMigrationPath();

        // Checked before any parsing, so a file deleted or made unreadable since inspection
        // reports UNREADABLE_DURING_EXTRACTION rather than a parse error; the finding and message
        // are the same as unreadable() builds.
        if (!Files.isRegularFile(xmlFile) || !Files.isReadable(xmlFile)) {
            return MigrationExtractionResult.extractionFailed(fileName, schema,
                    MigrationExtractionFinding.failure(MigrationFindingCode.UNREADABLE_DURING_EXTRACTION,
                            fileName + " could not be read at extraction time.",
                            MigrationSourceLocation.document()),
                    fileName + " could not be read. Check that the file exists and is accessible.");
        }

        String currentNamespace;
        try {
            // The file was parseable when inspected, so a parse error on the root now counts as a
            // changed source, while an I/O error counts as unreadable.
            currentNamespace = namespaceDetector.detect(xmlFile);
        } catch (XMLStreamException e) {
            return sourceChanged(fileName, schema);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        }
        // A namespace other than the inspected schema's is reported as SOURCE_CHANGED before the
        // full validation runs.
        if (!schema.getNamespaceUri().equals(currentNamespace)) {
            return sourceChanged(fileName, schema);
        }

        final SchemaValidationResult revalidation;
        try {
            // Schema violations come back as an invalid result checked below; only I/O errors are
            // caught here.
            revalidation = validator.validate(xmlFile, schema);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        }
        if (!revalidation.isValid()) {
            return MigrationExtractionResult.extractionFailed(fileName, schema,
                    MigrationExtractionFinding.failure(MigrationFindingCode.SOURCE_REVALIDATION_FAILED,
                            fileName + " no longer conforms to the official " + schema.getLabel()
                                    + " schema and cannot be extracted.",
                            MigrationSourceLocation.document()),
                    fileName + " changed after it was inspected and no longer matches the " + schema.getLabel()
                            + " schema. Inspect it again before migrating.");
        }

        try {
            // The reader runs only on a file that has just passed XSD validation; extracted() then
            // sets EXTRACTED_WITH_BLOCKING_FINDINGS if any returned finding is blocking.
            Pain001LegacyReader.Parsed parsed = reader.read(xmlFile, profile, path);
            return MigrationExtractionResult.extracted(fileName, schema, parsed.document, parsed.findings);
        } catch (IOException e) {
            return unreadable(fileName, schema);
        } catch (XMLStreamException e) {
            return unexpectedStructure(fileName, schema);
        } catch (RuntimeException e) {
            // Runtime failures inside the reader become UNEXPECTED_STRUCTURE, so the caller gets a
            // result instead of an exception.
            return unexpectedStructure(fileName, schema);
        }
    }

    /**
     * Eligible means status MIGRATION_AVAILABLE, a non-null path whose target is PAIN_001_001_09,
     * and a detected schema for which Pain001VersionProfile.forSchema yields a profile; returning
     * null for every other case lets the caller use a single null check.
     */
    private static Pain001VersionProfile eligibleProfile(MigrationSourceInspection inspection) {
        if (inspection.getStatus() != MigrationSourceInspection.Status.MIGRATION_AVAILABLE) {
            return null;
        }
        MigrationPath path = inspection.getMigrationPath();
        if (path == null || path.getTarget() != SepaSchema.PAIN_001_001_09) {
            return null;
        }
        return Pain001VersionProfile.forSchema(inspection.getDetectedSchema());
    }

    /**
     * Used when the root namespace cannot be parsed or differs from the inspected one; the user
     * message asks for a fresh inspection.
     */
    private static MigrationExtractionResult sourceChanged(String fileName, SepaSchema schema) {
        return MigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.SOURCE_CHANGED,
                        fileName + " no longer matches the " + schema.getLabel() + " namespace it was inspected as.",
                        MigrationSourceLocation.document()),
                fileName + " changed after it was inspected. Inspect it again before migrating.");
    }

    private static MigrationExtractionResult unreadable(String fileName, SepaSchema schema) {
        return MigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.UNREADABLE_DURING_EXTRACTION,
                        fileName + " could not be read at extraction time.",
                        MigrationSourceLocation.document()),
                fileName + " could not be read. Check that the file exists and is accessible.");
    }

    /**
     * Used for XML parse errors and runtime failures in the final read, after validation has
     * already passed.
     */
    private static MigrationExtractionResult unexpectedStructure(String fileName, SepaSchema schema) {
        return MigrationExtractionResult.extractionFailed(fileName, schema,
                MigrationExtractionFinding.failure(MigrationFindingCode.UNEXPECTED_STRUCTURE,
                        fileName + " could not be interpreted as a " + schema.getLabel() + " document.",
                        MigrationSourceLocation.document()),
                fileName + " could not be read as a valid " + schema.getLabel() + " document.");
    }
}
