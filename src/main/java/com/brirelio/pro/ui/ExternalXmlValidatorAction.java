/*
 * Lets the user pick an XML file, validates it on a background thread through the current
 * generator when that generator implements ExternalXmlValidationRunner, and shows the outcome in a
 * dialog. trigger does the checks and the file chooser on the calling thread, then hands the
 * chosen path and a temporary report path to a SwingWorker. The worker's done turns any exception
 * into a FAILED outcome and passes it to present, which picks the dialog by result kind. For
 * INVALID outcomes that carry an HTML report, presentInvalid adds report actions from
 * ReportPreviewActions. CriticalOperations.started and finished bracket the background work.
 */
package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.IGenerator;
import com.brirelio.view.main.MainFrame;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Validates an external SEPA XML file chosen by the user through the generator and presents the
 * outcome, offering the HTML report when the file is invalid.
 */
public final class ExternalXmlValidatorAction {

    public static final String LABEL = "Validate external SEPA XML file";

    private static final String DIALOG_TITLE = "Validate SEPA XML file";

    private final MainFrame owner;
    /**
     * Keyed to the external validator tool; it supplies the chooser's starting directory, records
     * the chosen file's location and is handed on to the report save actions.
     */
    private final XmlToolDirectoryPreferences directoryPrefs = new XmlToolDirectoryPreferences(
            com.brirelio.pro.ui.XmlToolDirectoryPreferences.Tool.EXTERNAL_XML_VALIDATOR);

    public ExternalXmlValidatorAction(MainFrame owner) {
        this.owner = owner;
    }

    /** Runs the validation flow and presents the outcome. */
    public void trigger() {
        IGenerator generator = owner.getGenerator();
        // A null generator also fails this instanceof test, so the user gets the warning instead
        // of an exception.
        if (!(generator instanceof ExternalXmlValidationRunner)) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "XML validation is not available in this build.",
                    AppDialogs.Kind.WARNING);
            return;
        }
        final ExternalXmlValidationRunner runner = (ExternalXmlValidationRunner) generator;

        JFileChooser chooser = new JFileChooser(directoryPrefs.lastDirectory());
        chooser.setDialogTitle(DIALOG_TITLE);
        chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml"));
        // Cancelling or closing the chooser returns before anything is remembered or started.
        if (chooser.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Recorded before validation runs, so the directory is kept even when validation later
        // fails.
        directoryPrefs.rememberSelectedFile(chooser.getSelectedFile());

        final String xmlPath = chooser.getSelectedFile().getAbsolutePath();
        final String reportPath = temporaryReportPath();
        // Must be paired with CriticalOperations.finished, which done calls first so it still runs
        // when get throws.
        CriticalOperations.started();
        new SwingWorker<ExternalXmlValidationOutcome, Void>() {

            @Override
            protected ExternalXmlValidationOutcome doInBackground() {
                return runner.validateExternalXml(xmlPath, reportPath);
            }

            @Override
            protected void done() {
                CriticalOperations.finished();
                ExternalXmlValidationOutcome outcome;
                try {
                    // get rethrows a failure of doInBackground wrapped in an exception; the catch
                    // replaces it with a FAILED outcome so present always receives something to
                    // show.
                    outcome = get();
                } catch (Exception ex) {
                    outcome = ExternalXmlValidationOutcome.of(
                            ExternalXmlValidationOutcome.Result.FAILED,
                            "The file could not be validated. Please try again.");
                }
                present(outcome);
            }
        }.execute();
    }

    private void present(ExternalXmlValidationOutcome outcome) {
        // Reached when the runner itself returned null rather than an outcome.
        if (outcome == null) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "The file could not be validated. Please try again.",
                    AppDialogs.Kind.ERROR);
            return;
        }
        switch (outcome.getResult()) {
            case VALID:
                AppDialogs.show(parent(), DIALOG_TITLE,
                        ExternalXmlValidationResultPanel.messageFor(outcome),
                        AppDialogs.Kind.SUCCESS);
                return;
            case INVALID:
                presentInvalid(outcome);
                return;
            case UNSUPPORTED_NAMESPACE:
                AppDialogs.show(parent(), DIALOG_TITLE,
                        outcome.getMessage(), AppDialogs.Kind.WARNING);
                return;
            case FAILED:
            // Any result kind not listed above is shown the same way as FAILED, using the
            // outcome's own message.
            default:
                AppDialogs.show(parent(), DIALOG_TITLE,
                        outcome.getMessage(), AppDialogs.Kind.ERROR);
        }
    }

    private void presentInvalid(ExternalXmlValidationOutcome outcome) {
        // Without a report file there is nothing to preview or save, so only the message plus a
        // correction hint is shown.
        if (outcome.getHtmlReportPath() == null) {
            String warning = outcome.getMessage() + "\n\nCorrect the schema errors before submitting this file.";
            AppDialogs.show(parent(), DIALOG_TITLE, warning, AppDialogs.Kind.ERROR);
            return;
        }

        Object message = ExternalXmlValidationResultPanel.messageFor(outcome);
        List<String> labels = new ArrayList<String>();
        List<Runnable> actions = new ArrayList<Runnable>();
        String suggested = ReportPreviewActions.suggestedName(
                outcome.getFileName(), "validation-report");
        // Fills labels and actions as parallel lists: the label at index i belongs to the action
        // at index i, and the arrays below keep that order.
        ReportPreviewActions.append(labels, actions, parent(), DIALOG_TITLE,
                outcome.getHtmlReportPath(), suggested, directoryPrefs);
        ProResultDialog.show(parent(), DIALOG_TITLE, message, AppDialogs.Kind.ERROR,
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private static String temporaryReportPath() {
        return ReportPreviewActions.temporaryReportPath("sepa-xml-validation-");
    }

    private Component parent() {
        return owner;
    }
}
