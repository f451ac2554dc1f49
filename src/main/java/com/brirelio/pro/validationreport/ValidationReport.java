package com.brirelio.pro.validationreport;

import com.brirelio.pro.diagnostics.ValidationReportData;
import com.brirelio.pro.schema.SchemaValidationResult;

import java.util.Collections;

/**
 * A printable validation report: the read model for either the input-file
 * compatibility report ({@link ValidationReportType#INPUT_VALIDATION}) or the
 * standalone external-XML validation report
 * ({@link ValidationReportType#EXTERNAL_XML_VALIDATION}).
 */
public final class ValidationReport {

    private final ValidationReportType type;
    private final String productName;
    private final String title;
    private final String generatedAt;
    private final String inputFileName;
    private final String sepaFormat;
    private final String dateLabel;
    private final String executionDate;
    private final ValidationReportData data;
    private final SchemaValidationResult schemaValidation;
    private final String generatedFileName;
    private final String mappingName;
    private final String profileLabel;
    private final String profileName;

    /**
     * Builds an input-validation report whose date label is "Execution date".
     */
    public ValidationReport(String productName, String title, String generatedAt,
                            String inputFileName, String sepaFormat, String executionDate,
                            ValidationReportData data) {
        this(productName, title, generatedAt, inputFileName, sepaFormat,
                "Execution date", executionDate, data);
    }

    /**
     * Builds an input-validation report whose date header uses a
     * caller-supplied label and value. The value is stored as given; this
     * read model performs no date logic.
     */
    public ValidationReport(String productName, String title, String generatedAt,
                            String inputFileName, String sepaFormat, String dateLabel,
                            String executionDate, ValidationReportData data) {
        this(ValidationReportType.INPUT_VALIDATION, productName, title, generatedAt,
                inputFileName, sepaFormat, dateLabel, executionDate, data, null,
                null, null, null, null);
    }

    /**
     * Every public creation path ends here, so the rule that data must not be null holds for every
     * instance. Type is not checked, but each caller passes a constant.
     */
    private ValidationReport(ValidationReportType type, String productName, String title,
                             String generatedAt, String inputFileName, String sepaFormat,
                             String dateLabel, String executionDate,
                             ValidationReportData data,
                             SchemaValidationResult schemaValidation,
                             String generatedFileName, String mappingName,
                             String profileLabel, String profileName) {
        if (data == null) {
            throw new IllegalArgumentException("data is required");
        }
        this.type = type;
        this.productName = productName;
        this.title = title;
        this.generatedAt = generatedAt;
        this.inputFileName = inputFileName;
        this.sepaFormat = sepaFormat;
        this.dateLabel = dateLabel;
        this.executionDate = executionDate;
        this.data = data;
        this.schemaValidation = schemaValidation;
        this.generatedFileName = generatedFileName;
        this.mappingName = mappingName;
        this.profileLabel = profileLabel;
        this.profileName = profileName;
    }

    /**
     * Returns a copy carrying the supplied XSD validation result and the
     * generated file name.
     */
    public ValidationReport withSchemaValidation(SchemaValidationResult schemaValidation,
                                                 String generatedFileName) {
        // This replaces both fields together. Passing null clears a previously set validation
        // result; it does not keep the old one.
        return new ValidationReport(type, productName, title, generatedAt, inputFileName,
                sepaFormat, dateLabel, executionDate, data, schemaValidation,
                generatedFileName, mappingName, profileLabel, profileName);
    }

    /**
     * Returns a copy carrying the trimmed mapping name. A blank name is ignored
     * rather than producing an empty label.
     */
    public ValidationReport withMapping(String mappingName) {
        // A blank name returns this same instance, so any mapping already set is kept.
        if (mappingName == null || mappingName.trim().isEmpty()) {
            return this;
        }
        return new ValidationReport(type, productName, title, generatedAt, inputFileName,
                sepaFormat, dateLabel, executionDate, data, schemaValidation,
                generatedFileName, mappingName.trim(), profileLabel, profileName);
    }

    /**
     * Returns a copy carrying the trimmed SEPA payment profile label and name.
     * Blank values are ignored rather than producing an empty or half-filled
     * profile block.
     */
    public ValidationReport withProfile(String profileLabel, String profileName) {
        // Both values must be non-blank, otherwise nothing changes. This keeps the label and name
        // either both set or both null.
        if (profileLabel == null || profileLabel.trim().isEmpty()
                || profileName == null || profileName.trim().isEmpty()) {
            return this;
        }
        return new ValidationReport(type, productName, title, generatedAt, inputFileName,
                sepaFormat, dateLabel, executionDate, data, schemaValidation,
                generatedFileName, mappingName, profileLabel.trim(), profileName.trim());
    }

    /**
     * Builds a standalone external-XML validation report. It carries only file,
     * validation and run facts, with empty input-file {@code data}.
     */
    public static ValidationReport forExternalXml(String productName, String title,
                                                  String generatedAt, String xmlFileName,
                                                  SchemaValidationResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result is required");
        }
        // The SEPA format field holds the schema label. Input file name, date label and execution
        // date are null, and the XML file name goes into the generated-file-name slot. The data
        // has no entries but is non-null, so the data invariant still holds.
        return new ValidationReport(ValidationReportType.EXTERNAL_XML_VALIDATION,
                productName, title, generatedAt, null, result.getSchema().getLabel(),
                null, null, new ValidationReportData(Collections.emptyList(),
                null, null), result, xmlFileName, null, null, null);
    }

    public ValidationReportType getType() {
        return type;
    }

    public String getProductName() {
        return productName;
    }

    public String getTitle() {
        return title;
    }

    public String getGeneratedAt() {
        return generatedAt;
    }

    public String getInputFileName() {
        return inputFileName;
    }

    public String getSepaFormat() {
        return sepaFormat;
    }

    public String getDateLabel() {
        return dateLabel;
    }

    public String getExecutionDate() {
        return executionDate;
    }

    public ValidationReportData getData() {
        return data;
    }

    /** Null when no validation result was supplied. */
    public SchemaValidationResult getSchemaValidation() {
        return schemaValidation;
    }

    /** Null when no validation result was supplied. */
    public String getGeneratedFileName() {
        return generatedFileName;
    }

    /**
     * Mapping name, or {@code null} when the report was run without a mapping.
     */
    public String getMappingName() {
        return mappingName;
    }

    /**
     * User-facing SEPA profile label; {@code null} when no profile is present.
     */
    public String getProfileLabel() {
        return profileLabel;
    }

    /** SEPA profile name; {@code null} when absent. */
    public String getProfileName() {
        return profileName;
    }
}
