package com.brirelio.pro.report;

import com.brirelio.pro.external.ExternalXmlValidation;
import com.brirelio.pro.external.ExternalXmlValidationService;
import com.brirelio.pro.ui.ExternalXmlValidationOutcome;
import com.brirelio.pro.ui.ExternalXmlValidationRunner;
import com.brirelio.pro.validationreport.HtmlValidationReportWriter;
import com.brirelio.pro.validationreport.ValidationReport;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Controller for the <em>Validate an External XML File</em> flow.
 *
 * <p>It implements {@link ExternalXmlValidationRunner}: it reads the local XML file
 * and validates it via {@link ExternalXmlValidationService}, mapping the outcome to a
 * plain-text {@link ExternalXmlValidationOutcome}. An invalid file also writes the
 * validation report (via {@code ValidationReport} → {@code HtmlValidationReportWriter})
 * and reports the number of validation errors.
 */
public class ExternalXmlValidationController implements ExternalXmlValidationRunner {

    private static final String PRODUCT_NAME = "SEPA Generator Pro";
    private static final String REPORT_TITLE = "SEPA XML Validation Report";
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ExternalXmlValidationService service;

    public ExternalXmlValidationController() {
        this.service = new ExternalXmlValidationService();
    }

    @Override
    public ExternalXmlValidationOutcome validateExternalXml(String xmlFilePath,
            String htmlReportPath) {
        try {
            ExternalXmlValidation validation = service.validate(Paths.get(xmlFilePath));
            // Exceptions thrown while building the outcome, including from the report step, end up
            // in the generic failure below.
            return toOutcome(validation, htmlReportPath);
        } catch (Exception e) {
            return ExternalXmlValidationOutcome.of(ExternalXmlValidationOutcome.Result.FAILED,
                    "The file could not be validated. Please try again.");
        }
    }

    private ExternalXmlValidationOutcome toOutcome(ExternalXmlValidation validation,
            String htmlReportPath) throws Exception {
        switch (validation.getStatus()) {
            case VALID:
                return ExternalXmlValidationOutcome.valid(
                        validation.getUserMessage(),
                        validation.getFileName(),
                        validation.getSchemaValidation().getSchema().getLabel());
            case INVALID: {
                // Only an invalid file gets a report; a valid file has no errors to list.
                String reportPath = writeReport(validation, htmlReportPath);
                return ExternalXmlValidationOutcome.invalid(
                        validation.getUserMessage(),
                        validation.getSchemaValidation().getErrorCount(),
                        reportPath,
                        validation.getFileName(),
                        validation.getSchemaValidation().getSchema().getLabel());
            }
            case UNSUPPORTED_NAMESPACE:
                return ExternalXmlValidationOutcome.of(
                        ExternalXmlValidationOutcome.Result.UNSUPPORTED_NAMESPACE,
                        validation.getUserMessage());
            case MALFORMED:
                return ExternalXmlValidationOutcome.of(ExternalXmlValidationOutcome.Result.MALFORMED,
                        validation.getUserMessage());
            // Any status not matched above is shown as unreadable.
            default:
                return ExternalXmlValidationOutcome.of(ExternalXmlValidationOutcome.Result.UNREADABLE,
                        validation.getUserMessage());
        }
    }

    /**
     * Writes the structured validation report for an invalid external file. This only
     * persists a report and must never change the validation verdict, so any failure
     * here degrades gracefully to "no report" (the message and error count still show).
     */
    private String writeReport(ExternalXmlValidation validation, String htmlReportPath) {
        // A null path skips the report while the outcome still carries the message and the error
        // count.
        if (htmlReportPath == null) {
            return null;
        }
        try {
            ValidationReport report = ValidationReport.forExternalXml(PRODUCT_NAME, REPORT_TITLE,
                    LocalDateTime.now().format(TIMESTAMP),
                    validation.getFileName(), validation.getSchemaValidation());
            new HtmlValidationReportWriter().writeToFile(report, htmlReportPath);
            return htmlReportPath;
        } catch (Exception e) {
            return null;
        }
    }
}
