package com.brirelio.pro.migration;

import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

/**
 * The result of inspecting a selected XML file as a migration source.
 *
 * <p>It carries the detected namespace, detected schema, the resolved {@link MigrationPath} (when
 * one exists), the source validation result, and a user-facing message.
 *
 * <p>Instances are created through the package-private factory methods used by
 * {@link MigrationSourceInspectionService}.
 */
public final class MigrationSourceInspection {

    /** Outcome of inspecting a migration source file. */
    public enum Status {
        /** A supported older version, valid against its official XSD. */
        MIGRATION_AVAILABLE,
        /** A supported version that no longer needs migration; nothing to migrate. */
        ALREADY_CURRENT,
        /** Well-formed XML for a supported version, but it fails its own official XSD. */
        SOURCE_INVALID,
        /** A SEPA PAIN namespace that is not supported. */
        UNSUPPORTED_PAIN_VERSION,
        /** A well-formed XML file, but not a SEPA PAIN message (including XML without a namespace). */
        NOT_SEPA_PAIN,
        /** The file is not well-formed XML. */
        MALFORMED,
        /** The file could not be read (missing, unreadable, or an I/O error). */
        UNREADABLE
    }

    /**
     * All fields are final and set once, so an inspection cannot change after the factory returns
     * it.
     */
    private final Status status;
    private final String fileName;
    private final String detectedNamespace;
    private final SepaSchema detectedSchema;
    private final MigrationPath migrationPath;
    private final SchemaValidationResult sourceValidation;
    private final String userMessage;

    private MigrationSourceInspection(Status status, String fileName, String detectedNamespace,
                                      SepaSchema detectedSchema, MigrationPath migrationPath,
                                      SchemaValidationResult sourceValidation, String userMessage) {
        this.status = status;
        this.fileName = fileName;
        this.detectedNamespace = detectedNamespace;
        this.detectedSchema = detectedSchema;
        this.migrationPath = migrationPath;
        this.sourceValidation = sourceValidation;
        this.userMessage = userMessage;
    }

    static MigrationSourceInspection migrationAvailable(String fileName, String namespace,
                                                        SepaSchema schema, MigrationPath path,
                                                        SchemaValidationResult validation) {
        // Relies on schema and path being non-null; passing null for either throws a
        // NullPointerException while the message is being built.
        return new MigrationSourceInspection(Status.MIGRATION_AVAILABLE, fileName, namespace,
                schema, path, validation,
                fileName + " is a valid " + schema.getLabel() + " file and can be migrated to "
                        + path.getTarget().getLabel() + ".");
    }

    static MigrationSourceInspection alreadyCurrent(String fileName, String namespace,
                                                    SepaSchema schema,
                                                    SchemaValidationResult validation) {
        // The path is always null here, which is what makes getMigrationPath non-null only for
        // MIGRATION_AVAILABLE.
        return new MigrationSourceInspection(Status.ALREADY_CURRENT, fileName, namespace,
                schema, null, validation,
                fileName + " already uses the current " + schema.getLabel()
                        + " version; no migration is needed.");
    }

    static MigrationSourceInspection sourceInvalid(String fileName, String namespace,
                                                   SepaSchema schema,
                                                   SchemaValidationResult validation) {
        // The count picks singular or plural, so 1 gives "(1 error)" and 3 gives "(3 errors)".
        int errors = validation.getErrorCount();
        return new MigrationSourceInspection(Status.SOURCE_INVALID, fileName, namespace, schema,
                null, validation,
                fileName + " is well-formed XML but does not conform to the official "
                        + schema.getLabel() + " schema (" + errors + (errors == 1 ? " error" : " errors")
                        + "). It must be corrected before it can be migrated.");
    }

    static MigrationSourceInspection unsupportedPainVersion(String fileName, String namespace) {
        // Schema, path and validation are null because an unsupported version is never validated.
        return new MigrationSourceInspection(Status.UNSUPPORTED_PAIN_VERSION, fileName, namespace,
                null, null, null,
                fileName + " uses the SEPA namespace \"" + namespace
                        + "\", which is not a supported message version and cannot be migrated.");
    }

    static MigrationSourceInspection notSepaPain(String fileName, String namespace) {
        // A null, empty or whitespace-only namespace gets the "does not declare" wording; any
        // other value is quoted as it was received, untrimmed.
        String where = (namespace == null || namespace.trim().isEmpty())
                ? fileName + " does not declare an XML namespace on its root element"
                : fileName + " uses the XML namespace \"" + namespace + "\"";
        return new MigrationSourceInspection(Status.NOT_SEPA_PAIN, fileName, namespace, null, null,
                null, where + " and is not a SEPA PAIN message, so it cannot be migrated.");
    }

    /**
     * The location detail is appended after a space only when it has visible text, so a blank
     * detail leaves the base message unchanged.
     */
    static MigrationSourceInspection malformed(String fileName, String detail) {
        String message = fileName + " is not a well-formed XML file and could not be inspected.";
        if (detail != null && !detail.trim().isEmpty()) {
            message = message + " " + detail;
        }
        // No namespace is recorded, because parsing failed before it could be read.
        return new MigrationSourceInspection(Status.MALFORMED, fileName, null, null, null, null,
                message);
    }

    /**
     * Used for a missing file, a non-regular file, and an I/O failure during detection or
     * validation alike.
     */
    static MigrationSourceInspection unreadable(String fileName) {
        return new MigrationSourceInspection(Status.UNREADABLE, fileName, null, null, null, null,
                fileName + " could not be read. Check that the file exists and is accessible.");
    }

    public Status getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }

    /** The document root's default namespace, or {@code null} when it could not be determined. */
    public String getDetectedNamespace() {
        return detectedNamespace;
    }

    /** The supported schema the namespace maps to, or {@code null} when it is not supported. */
    public SepaSchema getDetectedSchema() {
        return detectedSchema;
    }

    /** The migration path, present only when {@link #getStatus()} is {@code MIGRATION_AVAILABLE}. */
    public MigrationPath getMigrationPath() {
        return migrationPath;
    }

    /** The result of validating the source file against its official XSD, when it was validated. */
    public SchemaValidationResult getSourceValidation() {
        return sourceValidation;
    }

    /** A message explaining the decision to the user. */
    public String getUserMessage() {
        return userMessage;
    }
}
