/*
 * Bridges the UI's migration panel and the migration services: inspectSource checks a source file
 * and suggests a target and output name, and migrateSepaXml runs the migration, writes the HTML
 * report and builds the outcome. Each entry point turns path strings into Path objects, calls a
 * service held in a final field, and maps the service's status enum to a UI result through a
 * switch. Exceptions from the services are caught and returned as UNREADABLE or FAILED results
 * rather than thrown. The report is attempted only after a run returns, and its success only sets
 * reportAvailable, never the migration state.
 */
package com.brirelio.pro.report;

import com.brirelio.pro.format.HumanReadableMoneyFormatter;
import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.MigrationSourceInspection;
import com.brirelio.pro.migration.MigrationSourceInspectionService;
import com.brirelio.pro.migration.run.MigrationOutcomeText;
import com.brirelio.pro.migration.run.MigrationPresentationState;
import com.brirelio.pro.migration.run.MigrationRunOptions;
import com.brirelio.pro.migration.run.MigrationRunResult;
import com.brirelio.pro.migration.run.MigrationRunService;
import com.brirelio.pro.readiness.AddressReadinessAnalysis;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.ui.MigrationInspection;
import com.brirelio.pro.ui.MigrationOutcome;
import com.brirelio.pro.ui.MigrationRunner;
import com.brirelio.pro.validationreport.MigrationHtmlReportWriter;
import com.brirelio.pro.validationreport.MigrationReport;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Controller for the <em>Import / Migration (PAIN Migration Tool)</em> flow.
 *
 * <p>It implements {@link MigrationRunner}: it runs the
 * {@link MigrationSourceInspectionService} (to render the migration panel) and the
 * {@link MigrationRunService} (to perform the migration), writes the migration HTML
 * report, and translates results to plain-text {@link MigrationInspection} /
 * {@link MigrationOutcome}.
 */
public class MigrationController implements MigrationRunner {

    /**
     * Shared header values for every migration report; the pattern gives second precision in
     * 24-hour local time.
     */
    private static final String PRODUCT_NAME = "SEPA Generator Pro";
    private static final String REPORT_TITLE = "SEPA XML Migration Report";
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Both services are created once per controller and reused across calls.
     */
    private final MigrationSourceInspectionService inspectionService;
    private final MigrationRunService runService;

    public MigrationController() {
        this.inspectionService = new MigrationSourceInspectionService();
        this.runService = new MigrationRunService();
    }

    @Override
    public MigrationInspection inspectSource(String sourceFilePath) {
        // Any exception here, including an invalid path string, becomes UNREADABLE with the file
        // name taken from the raw path and no detected format.
        try {
            MigrationSourceInspection inspection =
                    inspectionService.inspect(Paths.get(sourceFilePath));
            return toInspection(inspection);
        } catch (Exception e) {
            return MigrationInspection.unavailable(MigrationInspection.Result.UNREADABLE,
                    "The file could not be read",
                    "The selected file could not be inspected. Please try again.",
                    fileNameOf(sourceFilePath), null);
        }
    }

    @Override
    public MigrationOutcome migrateSepaXml(String sourceFilePath, String destinationFilePath,
            boolean overwrite, String reportFilePath) {
        MigrationRunResult result;
        try {
            // The overwrite flag only selects between the two option presets; the destination path
            // is passed through unchanged.
            MigrationRunOptions options =
                    overwrite ? MigrationRunOptions.overwriteExisting() : MigrationRunOptions.defaults();
            result = runService.run(Paths.get(sourceFilePath), Paths.get(destinationFilePath), options);
        } catch (Exception e) {
            // A failing run returns at once, so no report is written and no counts or labels are
            // filled in; only the source file name is derived, via fileNameOf.
            return MigrationOutcome.builder(MigrationOutcome.State.FAILED)
                    .headline("The migration could not be completed")
                    .message("An unexpected error occurred. Please try again.")
                    .sourceFileName(fileNameOf(sourceFilePath))
                    .build();
        }

        // Writing happens before the outcome is built so reportAvailable reflects whether the file
        // was actually written; a write failure does not change the state.
        boolean reportWritten = writeReport(result, reportFilePath);
        return toOutcome(result, reportWritten);
    }

    /**
     * Translates the inspection to the display-only {@link MigrationInspection},
     * computing the suggested migrated filename as {@code <source-stem>-<target>.xml}.
     */
    private static MigrationInspection toInspection(MigrationSourceInspection inspection) {
        String fileName = inspection.getFileName();
        // The detected label is null when the inspection has no detected schema; every branch
        // passes it on as is.
        String detected = label(inspection.getDetectedSchema());
        switch (inspection.getStatus()) {
            case MIGRATION_AVAILABLE: {
                // A missing migration path gives a null target label, and suggestedFileName then
                // returns null.
                MigrationPath path = inspection.getMigrationPath();
                SepaSchema target = path == null ? null : path.getTarget();
                String targetLabel = label(target);
                return MigrationInspection.available(
                        "This file can be migrated to " + targetLabel,
                        inspection.getUserMessage(),
                        fileName,
                        detected,
                        targetLabel,
                        suggestedFileName(fileName, targetLabel));
            }
            // Each non-available status keeps the inspection's own message and file name and adds
            // a fixed headline.
            case ALREADY_CURRENT:
                return unavailable(inspection, MigrationInspection.Result.ALREADY_CURRENT,
                        "This file already uses a current supported format", detected);
            case SOURCE_INVALID:
                return unavailable(inspection, MigrationInspection.Result.SOURCE_INVALID,
                        "The source XML is invalid", detected);
            case UNSUPPORTED_PAIN_VERSION:
                return unavailable(inspection, MigrationInspection.Result.UNSUPPORTED_PAIN_VERSION,
                        "This PAIN version is not supported for migration", detected);
            case NOT_SEPA_PAIN:
                return unavailable(inspection, MigrationInspection.Result.NOT_SEPA_PAIN,
                        "This is not a supported SEPA PAIN document", detected);
            case MALFORMED:
                return unavailable(inspection, MigrationInspection.Result.MALFORMED,
                        "This file is not well-formed XML", detected);
            // UNREADABLE and any status not listed above fall here.
            default:
                return unavailable(inspection, MigrationInspection.Result.UNREADABLE,
                        "The file could not be read", detected);
        }
    }

    private static MigrationInspection unavailable(MigrationSourceInspection inspection,
            MigrationInspection.Result result, String headline, String detected) {
        return MigrationInspection.unavailable(result, headline, inspection.getUserMessage(),
                inspection.getFileName(), detected);
    }

    /** {@code <source-stem>-<target>.xml}; only a hint. */
    private static String suggestedFileName(String sourceFileName, String targetLabel) {
        // Example: file name batch.v1.xml with target label T gives stem batch.v1 and the name
        // batch.v1-T.xml; a name with no dot is kept whole, so payments becomes payments-T.xml.
        if (sourceFileName == null || targetLabel == null) {
            return null;
        }
        String stem = sourceFileName;
        int dot = stem.lastIndexOf('.');
        // Requiring dot > 0 leaves a leading-dot name such as .xml untouched, giving .xml-T.xml
        // for label T.
        if (dot > 0) {
            stem = stem.substring(0, dot);
        }
        return stem + "-" + targetLabel + ".xml";
    }

    /**
     * Translates the migration run to the display-only {@link MigrationOutcome},
     * surfacing file names, messages, counts, schema labels and validation booleans.
     */
    private static MigrationOutcome toOutcome(MigrationRunResult r, boolean reportWritten) {
        // Either validation result may be null, which maps to a null boolean rather than false.
        SchemaValidationResult source = r.getSourceValidation();
        SchemaValidationResult target = r.getTargetValidation();
        AddressReadinessAnalysis address = r.getAddressReadiness();
        MigrationPresentationState state = r.getPresentationState();

        // The state-specific body text wins; the run's own user message is used only when the body
        // for this state is null.
        String body = MigrationOutcomeText.body(state);
        // The control sum is always formatted as euros, and the direct-debit scheme is the enum
        // constant name or null.
        MigrationOutcome.Builder b = MigrationOutcome.builder(mapState(state))
                .headline(MigrationOutcomeText.headline(state))
                .message(body != null ? body : r.getUserMessage())
                .sourceFileName(r.getSourceFileName())
                .detectedFormatLabel(label(r.getSourceSchema()))
                .targetFormatLabel(label(r.getTargetSchema()))
                .directDebitScheme(r.getTargetScheme() == null ? null : r.getTargetScheme().name())
                .sourceXsdValid(source == null ? null : source.isValid())
                .targetXsdValid(target == null ? null : target.isValid())
                .wroteOutput(r.wroteOutput())
                .transactionCount(r.getRecomputedTransactionCount())
                .controlSum(HumanReadableMoneyFormatter.format(r.getRecomputedControlSum(), "EUR"))
                .aosReviewRequired(r.isBankProfileReviewRequired())
                .informationalNoteCount(r.getInformationalNoteCount())
                .reviewItemCount(r.getReviewItemCount())
                .findingReviewCount(r.getFindingReviewItemCount())
                .reportAvailable(reportWritten);

        // The output file name is set only when the run wrote output and reports a path; a path
        // with no name element, such as a root, gives null.
        if (r.wroteOutput() && r.getOutputPath() != null) {
            Path name = r.getOutputPath().getFileName();
            b.outputFileName(name == null ? null : name.toString());
        }
        // Counts come from the analysis only when one exists; if readiness was attempted but no
        // analysis came back, the outcome still says attempted, with zero counts and unknown XSD
        // validity.
        if (r.isAddressReadinessAttempted() && address != null) {
            b.addressReadiness(true, address.getTotalAddressOccurrences(),
                    address.getIssuesRequiringActionCount(), address.isXsdValid());
        } else {
            b.addressReadiness(r.isAddressReadinessAttempted(), 0, 0, null);
        }
        return b.build();
    }

    /**
     * One-to-one mapping except UNSUPPORTED_PAIN_VERSION to UNSUPPORTED and NOT_SEPA_PAIN to
     * NOT_SEPA; any constant not listed becomes FAILED.
     */
    private static MigrationOutcome.State mapState(MigrationPresentationState state) {
        switch (state) {
            case COMPLETED:
                return MigrationOutcome.State.COMPLETED;
            case COMPLETED_WITH_NOTES:
                return MigrationOutcome.State.COMPLETED_WITH_NOTES;
            case COMPLETED_WITH_REVIEW_ITEMS:
                return MigrationOutcome.State.COMPLETED_WITH_REVIEW_ITEMS;
            case BLOCKED:
                return MigrationOutcome.State.BLOCKED;
            case ALREADY_CURRENT:
                return MigrationOutcome.State.ALREADY_CURRENT;
            case UNSUPPORTED_PAIN_VERSION:
                return MigrationOutcome.State.UNSUPPORTED;
            case NOT_SEPA_PAIN:
                return MigrationOutcome.State.NOT_SEPA;
            case SOURCE_INVALID:
                return MigrationOutcome.State.SOURCE_INVALID;
            case MALFORMED:
                return MigrationOutcome.State.MALFORMED;
            case UNREADABLE:
                return MigrationOutcome.State.UNREADABLE;
            case TARGET_GENERATION_FAILED:
                return MigrationOutcome.State.TARGET_GENERATION_FAILED;
            case TARGET_SCHEMA_INVALID:
                return MigrationOutcome.State.TARGET_SCHEMA_INVALID;
            case OUTPUT_FAILED:
                return MigrationOutcome.State.OUTPUT_FAILED;
            default:
                return MigrationOutcome.State.FAILED;
        }
    }

    /** Writes the migration HTML report; safe (returns {@code false} on any failure). */
    private boolean writeReport(MigrationRunResult result, String reportFilePath) {
        // A null report path means no report was requested, so reportAvailable is false.
        if (reportFilePath == null) {
            return false;
        }
        try {
            // The report receives the whole run result, so it is built from the same data as the
            // outcome.
            MigrationReport report = new MigrationReport(PRODUCT_NAME, REPORT_TITLE,
                    LocalDateTime.now().format(TIMESTAMP), result);
            new MigrationHtmlReportWriter().writeToFile(report, reportFilePath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null-tolerant label lookup used for detected, target and source schemas.
     */
    private static String label(SepaSchema schema) {
        return schema == null ? null : schema.getLabel();
    }

    /**
     * Example: in/pay.xml gives pay.xml; a root path has no file name and returns the input as is,
     * and a string that Paths.get rejects is also returned unchanged.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return null;
        }
        try {
            Path name = Paths.get(path).getFileName();
            return name == null ? path : name.toString();
        } catch (Exception e) {
            return path;
        }
    }
}
