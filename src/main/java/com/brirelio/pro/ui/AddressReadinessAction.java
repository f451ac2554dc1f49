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
 * Drives the SEPA 2026 address-readiness flow: pick a PAIN XML, then run the address-readiness
 * analysis off the EDT via {@link AddressReadinessRunner}.
 *
 * <p>The action owns only wiring (file chooser + worker + presentation). The user-facing wording
 * is owned by {@link AddressReadinessSummary}, and the modal is a {@link ProResultDialog} whose
 * actions come from {@link ReportPreviewActions}.
 */
public final class AddressReadinessAction {

    /** Menu label. */
    public static final String LABEL = "Analyze SEPA 2026 postal-address readiness";

    /** Dialog title (matches {@link AddressReadinessSummary#TITLE}). */
    private static final String DIALOG_TITLE = AddressReadinessSummary.TITLE;

    private final MainFrame owner;
    private final XmlToolDirectoryPreferences directoryPrefs
            = new XmlToolDirectoryPreferences(XmlToolDirectoryPreferences.Tool.ADDRESS_READINESS);

    public AddressReadinessAction(MainFrame owner) {
        this.owner = owner;
    }

    /** Runs the full flow. Call from the AWT Event Dispatch Thread. */
    public void trigger() {
        IGenerator generator = owner.getGenerator();
        // The analysis is only reachable when the generator also implements the runner seam;
        // otherwise a warning is shown and no file chooser opens.
        if (!(generator instanceof AddressReadinessRunner)) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "Address-readiness analysis is not available in this build.", AppDialogs.Kind.WARNING);
            return;
        }
        AddressReadinessRunner runner = (AddressReadinessRunner) generator;

        JFileChooser chooser = new JFileChooser(directoryPrefs.lastDirectory());
        chooser.setDialogTitle(DIALOG_TITLE);
        chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml"));
        if (chooser.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The directory is remembered as soon as a file is approved, even if the analysis later
        // fails.
        directoryPrefs.rememberSelectedFile(chooser.getSelectedFile());
        final String xmlPath = chooser.getSelectedFile().getAbsolutePath();
        // The report target is chosen here on the EDT, before the worker starts, so the background
        // task only receives fixed strings.
        final String reportPath = temporaryReportPath();

        // Paired with finished() in done(), which runs for both normal and exceptional completion
        // of doInBackground.
        CriticalOperations.started();
        new SwingWorker<AddressReadinessOutcome, Void>() {
            @Override protected AddressReadinessOutcome doInBackground() {
                return runner.analyzeAddressReadiness(xmlPath, reportPath);
            }

            @Override protected void done() {
                // Called before get() so the critical-operation count is released even when get()
                // throws.
                CriticalOperations.finished();
                AddressReadinessOutcome outcome;
                try {
                    outcome = get();
                } catch (Exception ex) {
                    outcome = AddressReadinessOutcome.failure(
                            AddressReadinessOutcome.Result.FAILED, "The file could not be analyzed. Please try again.");
                }
                present(outcome, AddressReadinessSummary.of(outcome));
            }
        }.execute();
    }

    /**
     * Presents the completed analysis as a {@link ProResultDialog}: the grouped result tiles plus
     * the report preview actions. When no report can be opened, a simple message dialog is shown
     * instead.
     */
    private void present(AddressReadinessOutcome outcome, AddressReadinessSummary summary) {
        Object message = AddressReadinessSummaryPanel.messageFor(outcome, summary);
        // Failures and completed runs without a report path get a plain dialog with no preview
        // actions.
        if (!summary.canOpenReport()) {
            AppDialogs.show(parent(), DIALOG_TITLE, message, summary.getKind());
            return;
        }
        // Report actions are supplied by the shared preview helper.
        List<String> labels = new ArrayList<>();
        // labels and actions are parallel lists filled by append; index i of one matches index i
        // of the other.
        List<Runnable> actions = new ArrayList<>();
        String suggested = ReportPreviewActions.suggestedName(outcome.getSourceFileName(), "address-readiness-report");
        ReportPreviewActions.append(labels, actions, parent(), DIALOG_TITLE,
                summary.getReportPath(), suggested, directoryPrefs);
        ProResultDialog.show(parent(), DIALOG_TITLE, message, summary.getKind(),
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private static String temporaryReportPath() {
        return ReportPreviewActions.temporaryReportPath("sepa-address-readiness-");
    }

    private Component parent() {
        return owner;
    }
}
