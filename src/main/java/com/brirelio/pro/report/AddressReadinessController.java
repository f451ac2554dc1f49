/*
 * Runs the address-readiness check for one PAIN XML path and turns its result into a plain-text
 * outcome for the UI. analyzeAddressReadiness calls the service, then writeReport, then builds a
 * completed outcome from the analysis counts, XSD validity and report path. Extraction failures go
 * through toFailure, which picks a result type by reason, while any other exception becomes a
 * generic FAILED outcome. A report that cannot be written only leaves the report path null, and
 * the outcome stays completed.
 */
package com.brirelio.pro.report;

import com.brirelio.pro.readiness.AddressExtractionException;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.readiness.AddressReadinessService;
import com.brirelio.pro.readiness.MigrationSignificance;
import com.brirelio.pro.ui.AddressReadinessOutcome;
import com.brirelio.pro.ui.AddressReadinessRunner;
import com.brirelio.pro.validationreport.AddressReadinessHtmlReportWriter;
import com.brirelio.pro.validationreport.AddressReadinessReport;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Controller for the <em>SEPA 2026 Address Readiness Check</em> flow.
 *
 * <p>It implements {@link AddressReadinessRunner}: it reads the selected PAIN XML
 * file from the local filesystem, runs the address-readiness analysis via
 * {@link AddressReadinessService}, writes the HTML report, and translates the
 * outcome to a plain-text {@link AddressReadinessOutcome}.
 */
public class AddressReadinessController implements AddressReadinessRunner {

    /**
     * These three constants head every report written here; the timestamp pattern uses 24-hour HH,
     * so 2 pm prints as 14.
     */
    private static final String PRODUCT_NAME = "SEPA Generator Pro";
    private static final String REPORT_TITLE = "SEPA 2026 Address Readiness Report";
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Created once in the constructor and shared by every call; the controller keeps no per-call
     * state.
     */
    private final AddressReadinessService service;

    public AddressReadinessController() {
        this.service = new AddressReadinessService();
    }

    @Override
    public AddressReadinessOutcome analyzeAddressReadiness(String xmlFilePath,
            String htmlReportPath) {
        try {
            // A null or unparseable path string makes Paths.get throw before analysis starts,
            // which lands in the generic catch below.
            AddressReadinessAnalysis analysis = service.analyze(Paths.get(xmlFilePath));
            // The report is written before the outcome is built so the outcome carries the path
            // actually written, or null when none was requested or writing failed.
            String reportPath = writeReport(analysis, htmlReportPath);
            // The migration flag is true only for REVIEW_RECOMMENDED; every other significance
            // value yields false.
            return AddressReadinessOutcome.completed(
                    analysis.getSourceName(),
                    analysis.getSchema().getLabel(),
                    analysis.getTotalAddressOccurrences(),
                    analysis.getIssuesRequiringActionCount(),
                    analysis.isXsdValid(),
                    analysis.getMigrationSignificance() == MigrationSignificance.REVIEW_RECOMMENDED,
                    reportPath);
        } catch (AddressExtractionException e) {
            return toFailure(e);
        } catch (Exception e) {
            // Any other exception, runtime ones included, yields FAILED with a fixed message; the
            // exception's own text is not passed on.
            return AddressReadinessOutcome.failure(AddressReadinessOutcome.Result.FAILED,
                    "The file could not be analyzed. Please try again.");
        }
    }

    /**
     * Writes the HTML report. Any failure here must never change the analysis
     * verdict, so it degrades gracefully to "no report".
     */
    private String writeReport(AddressReadinessAnalysis analysis, String htmlReportPath) {
        // A null path means no report was requested, so nothing is written and the outcome has no
        // report path.
        if (htmlReportPath == null) {
            return null;
        }
        try {
            AddressReadinessReport report = new AddressReadinessReport(PRODUCT_NAME,
                    REPORT_TITLE, LocalDateTime.now().format(TIMESTAMP), analysis);
            new AddressReadinessHtmlReportWriter().writeToFile(report, htmlReportPath);
            return htmlReportPath;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns each extraction reason into the matching result type and a fixed user-facing message;
     * the exception's detail string is not shown.
     */
    private static AddressReadinessOutcome toFailure(AddressExtractionException e) {
        switch (e.getReason()) {
            case UNREADABLE:
                return AddressReadinessOutcome.failure(
                        AddressReadinessOutcome.Result.UNREADABLE,
                        "The selected XML file could not be read.");
            case MALFORMED:
                return AddressReadinessOutcome.failure(
                        AddressReadinessOutcome.Result.MALFORMED,
                        "The selected file is not well-formed XML and could not be analyzed.");
            default:
                // UNSUPPORTED_NAMESPACE and any other reason.
                return AddressReadinessOutcome.failure(
                        AddressReadinessOutcome.Result.UNSUPPORTED_NAMESPACE,
                        "This XML format is not supported for SEPA 2026 address-readiness "
                                + "analysis. Supported formats are pain.001.001.02, pain.001.001.03, "
                                + "pain.001.001.09, pain.008.001.02 and pain.008.001.08.");
        }
    }
}
