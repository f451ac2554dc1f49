package com.brirelio.pro.report;

import com.brirelio.generator.ExcelToCsvConverter;
import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.diagnostics.DirectDebitFileValidationDiagnostics;
import com.brirelio.pro.diagnostics.FileValidationDiagnostics;
import com.brirelio.pro.diagnostics.ReportStatus;
import com.brirelio.pro.diagnostics.ValidationReportData;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.ui.ValidationReportOutcome;
import com.brirelio.pro.ui.ValidationReportRunner;
import com.brirelio.pro.validationreport.HtmlValidationReportWriter;
import com.brirelio.pro.validationreport.ValidationReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.io.FilenameUtils;

/**
 * GUI-facing facade that turns the current form state into a standalone HTML
 * validation report.
 *
 * <p>The controller owns no business rules: it delegates every check to
 * {@link FileValidationDiagnostics} (credit transfers) or
 * {@link DirectDebitFileValidationDiagnostics} (direct debits) and only wraps
 * the resulting {@link ValidationReportData} with Pro metadata (product name,
 * input file, format and reference date) before rendering it through
 * {@link HtmlValidationReportWriter}. Output paths are provided by the caller.
 *
 * <p>Excel inputs are converted to a temporary CSV through
 * {@link ExcelToCsvConverter}, which is deleted whether the analysis succeeds
 * or fails.
 *
 * <p>Every outcome is reported through a {@link ValidationReportOutcome}:
 * validation problems appear as normal outcomes with a FAILED status and a
 * populated error count, while unexpected errors yield a failure outcome
 * rather than an exception.
 *
 * <p>After a real XML generation the controller can cross-reference its
 * official XSD validation result: {@link #recordSchemaFailure} stores the last
 * generation run's result, and any later report exported for that same input
 * embeds it and, when it is invalid, marks the report status FAILED.
 */
public class ValidationReportController implements ValidationReportRunner {

    private static final String PRODUCT_NAME = "SEPA Generator Pro";
    private static final String REPORT_TITLE = "SEPA Validation Report";
    private static final String DEBTOR_PROFILE_LABEL = "Debtor profile";
    private static final String CREDITOR_PROFILE_LABEL = "Creditor profile";
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Most recent real generation's schema-validation result, kept so a report
    // exported afterwards can attest/flag the schema status. Tracks
    // which input file it was recorded for so that switching to a different
    // input afterwards does not incorrectly embed a stale, unrelated result —
    // report exports remain pure validation checks against the current form
    // state and never perform XML generation or schema validation themselves.
    private String schemaFailureInputFile;
    /**
     * Kept alongside the result so the report can name the generated XML file; only its file name
     * is shown.
     */
    private String schemaFailureGeneratedFile;
    private SchemaValidationResult schemaFailureResult;

    /**
     * Records the result of a real XML generation's schema validation for the
     * given input file.
     */
    public void recordSchemaFailure(String inputFile, String generatedFile,
                                    SchemaValidationResult result) {
        // Overwrites any earlier record: only the latest generation run is remembered, for a
        // single input file at a time.
        this.schemaFailureInputFile = inputFile;
        this.schemaFailureGeneratedFile = generatedFile;
        this.schemaFailureResult = result;
    }

    /**
     * Forgets the recorded result, so later exports carry no schema section until the next
     * recordSchemaFailure call.
     */
    public void clearSchemaFailure() {
        this.schemaFailureInputFile = null;
        this.schemaFailureGeneratedFile = null;
        this.schemaFailureResult = null;
    }

    /**
     * Matching is plain string equality on the path as given, so the same file passed as a
     * relative path and as an absolute path does not match. A null input never matches.
     */
    private ValidationReport withRecordedSchemaFailure(ValidationReport report, String inputFile) {
        // Embed the recorded result for this exact input when present — a valid
        // or invalid recorded result alike.
        if (schemaFailureResult != null && inputFile != null
                && inputFile.equals(schemaFailureInputFile)) {
            return report.withSchemaValidation(schemaFailureResult,
                    fileName(schemaFailureGeneratedFile));
        }
        return report;
    }

    /**
     * Same as the full overload with no mapping and no debtor profile.
     */
    @Override
    public ValidationReportOutcome exportValidationReport(String inputFile, String htmlOutputFile,
                                                          LocalDate referenceDate, PainVersion targetVersion) {
        return exportValidationReport(inputFile, htmlOutputFile, referenceDate, targetVersion, null, null);
    }

    /**
     * Variant used by the GUI so the exported report reproduces the active
     * field-mapping settings, without changing the validation rules themselves.
     */
    public ValidationReportOutcome exportValidationReport(String inputFile, String htmlOutputFile,
                                                          LocalDate referenceDate, PainVersion targetVersion,
                                                          ImportMapping mapping) {
        return exportValidationReport(inputFile, htmlOutputFile, referenceDate, targetVersion, mapping, null);
    }

    @Override
    public ValidationReportOutcome exportValidationReport(String inputFile, String htmlOutputFile,
                                                          LocalDate referenceDate, PainVersion targetVersion,
                                                          ImportMapping mapping, String debtorProfileName) {
        // Stays null for CSV input, so the finally block has nothing to delete.
        Path tempCsv = null;
        try {
            String csvFile = inputFile;
            // Excel files go through a temporary CSV because the diagnostics read CSV. The report
            // still shows the original Excel file name, never the temporary one.
            if (isExcel(inputFile)) {
                tempCsv = convertExcelToCsv(inputFile);
                csvFile = tempCsv.toString();
            }

            ValidationReportData data =
                    new FileValidationDiagnostics().analyze(csvFile, referenceDate, mapping, targetVersion);
            // The timestamp is taken when the report is built, in local time and without a time
            // zone, for example "2024-03-05 14:07:09".
            ValidationReport report = new ValidationReport(
                    PRODUCT_NAME,
                    REPORT_TITLE,
                    LocalDateTime.now().format(TIMESTAMP),
                    fileName(inputFile),
                    formatLabel(targetVersion),
                    referenceDate == null ? null : referenceDate.toString(),
                    data
            );
            // A null mapping or profile name is passed through unchanged for the report to handle.
            report = report.withMapping(mapping == null ? null : mapping.getName());
            report = report.withProfile(DEBTOR_PROFILE_LABEL, debtorProfileName);
            // Applied last, just before writing, so the embedded schema result is always the one
            // recorded for this exact input path.
            report = withRecordedSchemaFailure(report, inputFile);
            new HtmlValidationReportWriter().writeToFile(report, htmlOutputFile);
            return outcome(htmlOutputFile, report);

        } catch (Exception e) {
            // Every exception, including I/O errors while writing the HTML, is turned into a
            // failure outcome. The cause is discarded and the user sees only a generic message.
            return ValidationReportOutcome.failure("The validation report could not be generated. "
                    + "Please make sure the input file is a valid CSV or Excel export and try again.");
        } finally {
            // Runs on success and on failure alike, so a converted Excel file never leaves its
            // temporary CSV behind.
            deleteQuietly(tempCsv);
        }
    }

    /**
     * Same as the full overload with no mapping and no creditor profile.
     */
    @Override
    public ValidationReportOutcome exportDirectDebitValidationReport(String inputFile, String htmlOutputFile,
                                                                     LocalDate collectionDate,
                                                                     DirectDebitScheme scheme) {
        return exportDirectDebitValidationReport(inputFile, htmlOutputFile, collectionDate, scheme, null, null);
    }

    /**
     * Direct-debit counterpart of
     * {@link #exportValidationReport(String, String, LocalDate, PainVersion, ImportMapping)}.
     */
    public ValidationReportOutcome exportDirectDebitValidationReport(String inputFile, String htmlOutputFile,
                                                                     LocalDate collectionDate,
                                                                     DirectDebitScheme scheme,
                                                                     ImportMapping mapping) {
        return exportDirectDebitValidationReport(inputFile, htmlOutputFile, collectionDate, scheme, mapping, null);
    }

    @Override
    public ValidationReportOutcome exportDirectDebitValidationReport(String inputFile, String htmlOutputFile,
                                                                     LocalDate collectionDate,
                                                                     DirectDebitScheme scheme,
                                                                     ImportMapping mapping,
                                                                     String creditorProfileName) {
        Path tempCsv = null;
        try {
            String csvFile = inputFile;
            if (isExcel(inputFile)) {
                tempCsv = convertExcelToCsv(inputFile);
                csvFile = tempCsv.toString();
            }

            // Unlike the credit-transfer path, the analysis takes no target version. The scheme
            // only affects the format label.
            ValidationReportData data =
                    new DirectDebitFileValidationDiagnostics().analyze(csvFile, collectionDate, mapping);
            // Uses the constructor that takes an explicit date label, so the reference date is
            // shown as the collection date.
            ValidationReport report = new ValidationReport(
                    PRODUCT_NAME,
                    REPORT_TITLE,
                    LocalDateTime.now().format(TIMESTAMP),
                    fileName(inputFile),
                    directDebitFormatLabel(scheme),
                    "Collection date",
                    collectionDate == null ? null : collectionDate.toString(),
                    data
            );
            report = report.withMapping(mapping == null ? null : mapping.getName());
            report = report.withProfile(CREDITOR_PROFILE_LABEL, creditorProfileName);
            report = withRecordedSchemaFailure(report, inputFile);
            new HtmlValidationReportWriter().writeToFile(report, htmlOutputFile);
            return outcome(htmlOutputFile, report);

        } catch (Exception e) {
            return ValidationReportOutcome.failure("The validation report could not be generated. "
                    + "Please make sure the input file is a valid CSV or Excel export and try again.");
        } finally {
            deleteQuietly(tempCsv);
        }
    }

    /**
     * Maps a completed report into the GUI outcome. Schema-validation failures
     * are folded in as an extra line and as errors in the counters, and they
     * mark the status FAILED even when the semantic data alone would pass —
     * an XSD-invalid file must never look submittable in the GUI.
     */
    private static ValidationReportOutcome outcome(String htmlOutputFile, ValidationReport report) {
        ValidationReportData data = report.getData();
        SchemaValidationResult schema = report.getSchemaValidation();
        // A recorded result that is valid leaves the status and message unchanged, but its
        // findings are still embedded in the report.
        boolean schemaFailed = schema != null && !schema.isValid();

        // The schema result overrides the data status in one direction only: it can turn a passed
        // report into FAILED but never the other way round.
        String statusLabel = schemaFailed
                ? ReportStatus.FAILED.getLabel()
                : data.getStatus().getLabel();
        String message = summaryMessage(data);
        if (schemaFailed) {
            message += " The generated XML file failed official "
                    + schema.getSchema().getLabel() + " (XSD) schema validation and "
                    + "must not be submitted to a bank.";
        }
        // Schema errors are added to the error count only; schema warnings are not added to the
        // warning count. For example, 2 data errors plus 3 schema errors gives 5.
        return ValidationReportOutcome.success(htmlOutputFile, statusLabel,
                data.getErrorCount() + (schema == null ? 0 : schema.getErrorCount()),
                data.getWarningCount(), message);
    }

    /** One-line summary shown next to the exported report. */
    private static String summaryMessage(ValidationReportData data) {
        int errors = data.getErrorCount();
        int warnings = data.getWarningCount();
        // Any status other than the two passing ones, including FAILED, gets the failure wording.
        switch (data.getStatus()) {
            case PASSED:
                return "Validation passed. No issues were found — the file is ready for generation.";
            case PASSED_WITH_WARNINGS:
                return "Validation passed with " + plural(warnings, "warning") + " to review.";
            default:
                String message = "Validation failed: " + plural(errors, "error") + " found.";
                if (warnings > 0) {
                    message += " " + plural(warnings, "warning") + " also reported.";
                }
                return message;
        }
    }

    private static String plural(int count, String noun) {
        // Only exactly 1 is singular, so 0 gives "0 errors" and 1 gives "1 error".
        return count + " " + noun + (count == 1 ? "" : "s");
    }

    /**
     * Any version other than 09 and 03, null included, is labelled pain.001.001.02.
     */
    private static String formatLabel(PainVersion targetVersion) {
        if (targetVersion == PainVersion.PAIN_001_001_09) {
            return "pain.001.001.09 (modern ISO 20022)";
        }
        if (targetVersion == PainVersion.PAIN_001_001_03) {
            return "pain.001.001.03 (legacy bank compatibility)";
        }
        return "pain.001.001.02 (classic)";
    }

    private static String directDebitFormatLabel(DirectDebitScheme scheme) {
        // Any scheme other than B2B, null included, is labelled SEPA Core. The version in the
        // label is always pain.008.001.08.
        String schemeLabel = scheme == DirectDebitScheme.B2B ? "SEPA B2B" : "SEPA Core";
        return "pain.008.001.08 (" + schemeLabel + " direct debit)";
    }

    private static boolean isExcel(String inputFile) {
        // The check is case-insensitive, so "DATA.XLSX" counts as Excel. Only the extension is
        // looked at, not the file contents.
        String ext = FilenameUtils.getExtension(inputFile).toLowerCase();
        return ext.equals("xls") || ext.equals("xlsx");
    }

    private static Path convertExcelToCsv(String inputFile) throws Exception {
        // The prefix names the temporary file, which the caller must delete.
        return ExcelToCsvConverter.convert(inputFile, "sepa-validation-");
    }

    private static String fileName(String path) {
        try {
            // Falls back to the raw string when the path cannot be parsed. For a root path
            // getFileName() is null, and the resulting exception is caught here too.
            return Paths.get(path).getFileName().toString();
        } catch (Exception e) {
            return path;
        }
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
            // best-effort cleanup of a temporary file
        }
    }
}
