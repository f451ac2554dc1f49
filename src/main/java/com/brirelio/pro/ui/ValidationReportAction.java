/*
 * Provides the "Validation report" button and the work behind it. A click first checks that an
 * input file is selected and that the current generator implements ValidationReportRunner. It then
 * creates a temporary HTML target, copies the form's settings, and runs the Direct Debit or PAIN
 * export on a SwingWorker. While that runs, the status is REPORTING and the button is disabled.
 * When it finishes, done() re-applies the readiness rule and hands the outcome to present(), which
 * sets the status and shows an error dialog or a result dialog with follow-up actions.
 */
package com.brirelio.pro.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.IGenerator;
import com.brirelio.view.main.AppStatus;
import com.brirelio.view.main.MainFrame;
import com.brirelio.view.main.center.FormPanel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Owns the "Validation report" button. The report is a read-only
 * check written to a temporary HTML file; the work is delegated to the
 * generator when it implements {@link ValidationReportRunner}.
 */
public final class ValidationReportAction {

    private final MainFrame owner;
    private final FormPanel form;
    private final JButton button;
    /**
     * The VALIDATION_REPORT key keeps this button's remembered directory separate from the other
     * XML tools; it is passed to ReportPreviewActions when the result dialog's actions are built.
     */
    private final XmlToolDirectoryPreferences directoryPrefs =
            new XmlToolDirectoryPreferences(XmlToolDirectoryPreferences.Tool.VALIDATION_REPORT);

    public ValidationReportAction(MainFrame owner, FormPanel form) {
        this.owner = owner;
        this.form = form;
        this.button = new JButton("Validation report");
        this.button.putClientProperty("JButton.buttonType", "roundRect");
        this.button.putClientProperty("FlatLaf.style", "minimumWidth:120; minimumHeight:36;");
        this.button.setToolTipText("Validate the selected input file and open an HTML diagnostics report");
        this.button.addActionListener(e -> run());
        // Runs only after the button exists, so the enabled state and tooltip match the form from
        // the start rather than staying enabled by default.
        updateEnabled();
    }

    public JButton getButton() {
        return button;
    }

    /** Runs the action programmatically. */
    public void trigger() {
        run();
    }

    /** Re-syncs the enabled state and tooltip from the form. */
    public void updateEnabled() {
        boolean incompatible = form.isSelectedMappingIncompatible();
        // FormPanel decides readiness from two facts: whether an input file is present and whether
        // the selected mapping is incompatible.
        boolean ready = FormPanel.validationReportReady(form.hasInputFile(), incompatible);
        button.setEnabled(ready);
        if (ready) {
            button.setToolTipText("Validate the selected input file and open an HTML diagnostics report");
        } else if (incompatible) {
            button.setToolTipText("The selected mapping requires columns that are missing from the input file. "
                    + "Update the mapping or choose another one.");
        } else {
            button.setToolTipText("Select an input file first");
        }
    }

    private void run() {
        // This check is repeated here because trigger() can call run() even while the button is
        // disabled.
        if (!form.hasInputFile()) {
            AppDialogs.show(parentWindow(), "Validation report",
                    "Please select an input file before creating a validation report.", AppDialogs.Kind.INFO);
            return;
        }

        IGenerator generator = owner.getGenerator();
        if (!(generator instanceof ValidationReportRunner)) {
            AppDialogs.show(parentWindow(), "Validation report",
                    "The validation report feature is not available in this build.", AppDialogs.Kind.WARNING);
            return;
        }

        final ValidationReportRunner runner = (ValidationReportRunner) generator;
        // Every form value is read before the worker starts, so doInBackground works on fixed
        // copies and never reads the form from the background thread.
        final String inputFile = form.getInputFilePath();
        final File htmlTarget = createTemporaryReportFile();
        // A null target means the temporary file could not be created, so the report stops before
        // the status changes or the button is disabled.
        if (htmlTarget == null) {
            AppDialogs.show(parentWindow(), "Validation report",
                    "The validation report could not be created in the temporary folder.", AppDialogs.Kind.ERROR);
            return;
        }
        final String outputPath = htmlTarget.getAbsolutePath();
        final java.time.LocalDate date = form.getExecutionDate();
        final PainVersion version = form.getSelectedPainVersion();
        final boolean directDebit = form.isDirectDebitSelected();
        final DirectDebitScheme scheme = form.getSelectedDirectDebitScheme();
        final com.brirelio.pro.mapping.ImportMapping mapping = form.getSelectedMapping();
        final String activeProfileName = form.getActiveProfileName();

        owner.setStatus(AppStatus.REPORTING);
        // Disabled until done() so a second click cannot start a parallel report; done()
        // re-syncs it through updateEnabled's readiness rule.
        button.setEnabled(false);

        new SwingWorker<ValidationReportOutcome, Void>() {
            @Override
            protected ValidationReportOutcome doInBackground() {
                // In Direct Debit mode the scheme is passed and the PAIN version is ignored;
                // otherwise the opposite. The active profile name fills the mappingName parameter.
                return directDebit
                        ? runner.exportDirectDebitValidationReport(inputFile, outputPath, date, scheme, mapping, activeProfileName)
                        : runner.exportValidationReport(inputFile, outputPath, date, version, mapping, activeProfileName);
            }

            @Override
            protected void done() {
                // Called before get() so the button is re-enabled even when the background call
                // failed.
                updateEnabled();
                ValidationReportOutcome outcome;
                try {
                    // Any exception from get(), including an exception thrown inside
                    // doInBackground, becomes a generic failure outcome instead of escaping the
                    // event thread.
                    outcome = get();
                } catch (Exception e) {
                    outcome = ValidationReportOutcome.failure("The validation report could not be generated.");
                }
                present(outcome);
            }
        }.execute();
    }

    private static File createTemporaryReportFile() {
        try {
            // Each call gets a fresh, uniquely named file with the .html suffix; deleteOnExit
            // removes it when the JVM shuts down normally.
            File file = Files.createTempFile("sepa-validation-report-", ".html").toFile();
            file.deleteOnExit();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private void present(ValidationReportOutcome outcome) {
        // A runner that returns null is treated as a failure with the generic message.
        if (outcome == null) {
            owner.setStatus(AppStatus.REPORT_FAILED);
            AppDialogs.show(parentWindow(), "Validation report",
                    "The validation report could not be generated.", AppDialogs.Kind.ERROR);
            owner.refreshStatus();
            return;
        }
        if (!outcome.isSuccess()) {
            owner.setStatus(AppStatus.REPORT_FAILED);
            AppDialogs.show(parentWindow(), "Validation report failed", outcome.getMessage(), AppDialogs.Kind.ERROR);
            owner.refreshStatus();
            return;
        }

        // Success path: the HTML path and the suggested name feed the preview actions, whose
        // labels and handlers are collected in matching order into parallel lists.
        owner.setStatus(AppStatus.REPORT_EXPORTED);
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<Runnable> actions = new java.util.ArrayList<>();
        // Collect the report's follow-up actions as button labels and handlers for the result dialog.
        String suggested = ReportPreviewActions.suggestedName(inputFileName(), "validation-report");
        ReportPreviewActions.append(labels, actions, parentWindow(), "Validation report",
                outcome.getHtmlPath(), suggested, directoryPrefs);
        ProResultDialog.show(
                parentWindow(),
                "Validation report",
                validationReportMessage(outcome),
                AppDialogs.Kind.SUCCESS,
                labels.toArray(new String[0]),
                actions.toArray(new Runnable[0])
        );
        owner.refreshStatus();
    }

    private static String validationReportMessage(ValidationReportOutcome outcome) {
        // Name the backend result status in the message when one is present.
        String status = outcome.getStatusLabel();
        // For example, a status of "OK" gives "The validation report is ready (OK).", while null
        // or "  " gives the plain sentence.
        if (status == null || status.trim().isEmpty()) {
            return "The validation report is ready.";
        }
        return "The validation report is ready (" + status + ").";
    }

    private String inputFileName() {
        String path = form.getInputFilePath();
        if (path == null) {
            return null;
        }
        // For example, "data/payments.csv" becomes "payments.csv".
        return new File(path).getName();
    }

    private Component parentWindow() {
        java.awt.Window w = SwingUtilities.getWindowAncestor(button);
        // Falls back to the main frame when the button is not yet inside a window.
        return w != null ? w : owner;
    }
}
