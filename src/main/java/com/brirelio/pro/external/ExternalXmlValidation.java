/*
 * Immutable result of checking one external XML file: a status plus the file name, detected
 * namespace, schema result and a ready-to-show user message. Instances come only from the
 * package-private factories, one per status, and each factory composes the message. Only VALID and
 * INVALID carry a schema result. UNSUPPORTED_NAMESPACE keeps the namespace as found, which may be
 * null or blank. MALFORMED and UNREADABLE carry neither. Callers read everything through the
 * getters.
 */
package com.brirelio.pro.external;

import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

public final class ExternalXmlValidation {

    public enum Status {
        /** Well-formed XML that conforms to the detected SEPA version. */
        VALID,
        /** Well-formed and supported, but violates the official XSD. */
        INVALID,
        /** Well-formed XML using a namespace that is not a supported SEPA version. */
        UNSUPPORTED_NAMESPACE,
        /** Not well-formed XML: no validation was attempted. */
        MALFORMED,
        /** The file could not be read (missing, not a regular file, or I/O error). */
        UNREADABLE
    }

    private final Status status;
    private final String fileName;
    /**
     * Null for MALFORMED and UNREADABLE; for UNSUPPORTED_NAMESPACE it is stored exactly as
     * detected, null or blank included.
     */
    private final String detectedNamespace;
    /**
     * Null unless the status is VALID or INVALID.
     */
    private final SchemaValidationResult schemaValidation;
    private final String userMessage;

    private ExternalXmlValidation(Status status, String fileName, String detectedNamespace,
            SchemaValidationResult schemaValidation, String userMessage) {
        this.status = status;
        this.fileName = fileName;
        this.detectedNamespace = detectedNamespace;
        this.schemaValidation = schemaValidation;
        this.userMessage = userMessage;
    }

    /**
     * schemaValidation must be non-null and carry a schema, because the schema label is read into
     * the message.
     */
    static ExternalXmlValidation valid(String fileName, String namespace, SchemaValidationResult schemaValidation) {
        String message = fileName + " passed official XSD validation for "
                + schemaValidation.getSchema().getLabel() + ".\n"
                + "The XML structure conforms to the official schema. Additional bank-specific or "
                + "business rules may still apply.";
        return new ExternalXmlValidation(Status.VALID, fileName, namespace, schemaValidation, message);
    }

    static ExternalXmlValidation invalid(String fileName, String namespace, SchemaValidationResult schemaValidation) {
        int errorCount = schemaValidation.getErrorCount();
        // The count picks singular or plural, so 1 gives "(1 error found)" and 3 gives "(3 errors
        // found)".
        String message = fileName + " is well-formed XML but does not conform to the official "
                + schemaValidation.getSchema().getLabel() + " schema ("
                + errorCount + (errorCount == 1 ? " error" : " errors") + " found).";
        return new ExternalXmlValidation(Status.INVALID, fileName, namespace, schemaValidation, message);
    }

    static ExternalXmlValidation unsupported(String fileName, String namespace) {
        String reason;
        // A null or whitespace-only namespace means the root element declared none, so the reason
        // wording changes; the raw value is still stored unchanged.
        if (namespace == null || namespace.trim().isEmpty()) {
            reason = fileName + " does not declare a SEPA message namespace on its root element.";
        } else {
            reason = fileName + " uses the XML namespace \"" + namespace
                    + "\", which does not match a supported SEPA message version.";
        }
        // Every known schema label is appended, so the user sees what would have been accepted.
        String message = reason + " Supported message versions: " + supportedVersions() + ".";
        return new ExternalXmlValidation(Status.UNSUPPORTED_NAMESPACE, fileName, namespace, null, message);
    }

    static ExternalXmlValidation malformed(String fileName, String locationDetail) {
        String message = fileName + " is not a well-formed XML file and could not be validated.";
        // The location text is appended after one space only when it has visible characters;
        // otherwise the message ends at the first sentence.
        if (locationDetail != null && !locationDetail.trim().isEmpty()) {
            message += " " + locationDetail;
        }
        return new ExternalXmlValidation(Status.MALFORMED, fileName, null, null, message);
    }

    static ExternalXmlValidation unreadable(String fileName) {
        String message = fileName + " could not be read. Check that the file exists and is accessible.";
        return new ExternalXmlValidation(Status.UNREADABLE, fileName, null, null, message);
    }

    /**
     * Joins every SepaSchema label in enum declaration order, putting ", " before all but the
     * first; labels "X" and "Y" give "X, Y". An empty enum would give an empty string.
     */
    private static String supportedVersions() {
        StringBuilder versions = new StringBuilder();
        for (SepaSchema schema : SepaSchema.values()) {
            if (versions.length() > 0) {
                versions.append(", ");
            }
            versions.append(schema.getLabel());
        }
        return versions.toString();
    }

    public Status getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDetectedNamespace() {
        return detectedNamespace;
    }

    public SchemaValidationResult getSchemaValidation() {
        return schemaValidation;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
