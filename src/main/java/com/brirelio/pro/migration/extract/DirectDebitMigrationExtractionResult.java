package com.brirelio.pro.migration.extract;

import com.brirelio.pro.migration.model.MigrationDirectDebitDocument;
import com.brirelio.pro.schema.SepaSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of extracting one direct-debit migration source.
 */
public final class DirectDebitMigrationExtractionResult {

    /** Outcome of an extraction attempt. */
    public enum Status {
        /** Read successfully, with no findings that block migration. */
        EXTRACTED,
        /**
         * Read successfully, but carries at least one blocking finding, so it
         * cannot be converted faithfully.
         */
        EXTRACTED_WITH_BLOCKING_FINDINGS,
        /** The file could not be read as a valid direct-debit document. */
        EXTRACTION_FAILED,
        /**
         * The supplied inspection was not an available migration source for
         * {@code pain.008.001.08} at all.
         */
        INELIGIBLE_INSPECTION
    }

    private final Status status;
    private final String fileName;
    private final SepaSchema sourceSchema;
    private final MigrationDirectDebitDocument document;
    private final List<MigrationExtractionFinding> findings;
    private final String userMessage;

    private DirectDebitMigrationExtractionResult(Status status,
                                                 String fileName,
                                                 SepaSchema sourceSchema,
                                                 MigrationDirectDebitDocument document,
                                                 List<MigrationExtractionFinding> findings,
                                                 String userMessage) {
        this.status = status;
        this.fileName = fileName;
        this.sourceSchema = sourceSchema;
        this.document = document;
        // The list is copied before wrapping, so changes the caller makes to its list after
        // construction do not show in this result; null becomes an empty list.
        this.findings = findings == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(findings));
        this.userMessage = userMessage;
    }

    /**
     * Builds a successful extraction outcome, classifying it as
     * {@link Status#EXTRACTED} or
     * {@link Status#EXTRACTED_WITH_BLOCKING_FINDINGS} based on whether any of
     * {@code findings} is blocking.
     */
    public static DirectDebitMigrationExtractionResult extracted(String fileName,
                                                                 SepaSchema sourceSchema,
                                                                 MigrationDirectDebitDocument document,
                                                                 List<MigrationExtractionFinding> findings) {
        // A successful status with no model would break the rule that getDocument() is present
        // whenever isExtracted() is true.
        if (document == null) {
            throw new IllegalArgumentException("document is required for a successful extraction");
        }
        // One blocking finding is enough to set the status; for example findings of WARNING,
        // BLOCKING and INFORMATIONAL give EXTRACTED_WITH_BLOCKING_FINDINGS.
        boolean blocking = false;
        if (findings != null) {
            for (MigrationExtractionFinding f : findings) {
                if (f.isBlocking()) {
                    blocking = true;
                    break;
                }
            }
        }
        Status s = blocking ? Status.EXTRACTED_WITH_BLOCKING_FINDINGS : Status.EXTRACTED;
        String message = blocking
                ? fileName + " was read successfully, but it contains data that must be resolved before it can be migrated faithfully."
                : fileName + " was read successfully and is ready for migration.";
        return new DirectDebitMigrationExtractionResult(s, fileName, sourceSchema, document, findings, message);
    }

    /** Builds an {@link Status#EXTRACTION_FAILED} outcome. */
    public static DirectDebitMigrationExtractionResult extractionFailed(String fileName,
                                                                        SepaSchema sourceSchema,
                                                                        MigrationExtractionFinding finding,
                                                                        String userMessage) {
        // A null finding gives a failure with no findings, so hasBlockingFindings() can be false
        // even for EXTRACTION_FAILED.
        List<MigrationExtractionFinding> findings = new ArrayList<>();
        if (finding != null) {
            findings.add(finding);
        }
        return new DirectDebitMigrationExtractionResult(Status.EXTRACTION_FAILED, fileName, sourceSchema,
                null, findings, userMessage);
    }

    /** Builds an {@link Status#INELIGIBLE_INSPECTION} outcome. */
    public static DirectDebitMigrationExtractionResult ineligibleInspection(String fileName, String userMessage) {
        // Source schema and document are both null because extraction was never attempted.
        return new DirectDebitMigrationExtractionResult(Status.INELIGIBLE_INSPECTION, fileName, null,
                null, Collections.emptyList(), userMessage);
    }

    public Status getStatus() {
        return status;
    }

    /** Whether a model was produced, with or without blocking findings. */
    public boolean isExtracted() {
        return status == Status.EXTRACTED || status == Status.EXTRACTED_WITH_BLOCKING_FINDINGS;
    }

    /** Source file display name. */
    public String getFileName() {
        return fileName;
    }

    /** Detected source schema, present whenever extraction was attempted. */
    public SepaSchema getSourceSchema() {
        return sourceSchema;
    }

    /**
     * The extracted direct-debit document model, present only when
     * {@link #getStatus()} is {@link Status#EXTRACTED} or
     * {@link Status#EXTRACTED_WITH_BLOCKING_FINDINGS}.
     */
    public MigrationDirectDebitDocument getDocument() {
        return document;
    }

    /** All findings recorded during extraction. */
    public List<MigrationExtractionFinding> getFindings() {
        return findings;
    }

    /** Only the findings whose impact is blocking. */
    public List<MigrationExtractionFinding> getBlockingFindings() {
        // Rebuilt on every call from the stored findings; the returned list is a read-only
        // snapshot.
        List<MigrationExtractionFinding> blocking = new ArrayList<>();
        for (MigrationExtractionFinding f : findings) {
            if (f.isBlocking()) {
                blocking.add(f);
            }
        }
        return Collections.unmodifiableList(blocking);
    }

    /** Whether any recorded finding blocks migration. */
    public boolean hasBlockingFindings() {
        for (MigrationExtractionFinding f : findings) {
            if (f.isBlocking()) {
                return true;
            }
        }
        return false;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
