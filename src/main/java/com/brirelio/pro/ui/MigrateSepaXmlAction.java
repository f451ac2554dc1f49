/*
 * Runs the migration flow from a single trigger call: a capability check on the main frame's
 * generator, source choice, a synchronous inspection that can end the flow with a result dialog,
 * destination choice with overwrite confirmation, then a SwingWorker that calls the runner off the
 * event thread. One XmlToolDirectoryPreferences instance is shared by the source and destination
 * choosers and the report save action, and remembers each selected file.
 * CriticalOperations.started and finished bracket the worker, and done turns the result, or any
 * failure, into a MigrationOutcome for the summary dialog.
 */
package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.IGenerator;
import com.brirelio.view.main.MainFrame;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Orchestrates "Migrate an existing SEPA XML file to a current version": pick a
 * source file, inspect it, propose a default migrated name, let the user choose the
 * destination on disk, run the migration on a background worker, and report the
 * outcome.
 *
 * <p>Migration is available only when the core is a {@link MigrationRunner}; otherwise
 * a warning is shown.</p>
 */
public final class MigrateSepaXmlAction {

    public static final String LABEL = "Migrate an existing SEPA XML file to a current version";
    private static final String DIALOG_TITLE = "Migrate SEPA XML";

    private final MainFrame owner;
    private final XmlToolDirectoryPreferences directoryPrefs =
            new XmlToolDirectoryPreferences(XmlToolDirectoryPreferences.Tool.MIGRATION);

    public MigrateSepaXmlAction(MainFrame owner) {
        this.owner = owner;
    }

    public void trigger() {
        IGenerator generator = owner.getGenerator();
        // Also false for a null generator, which therefore gets the same warning.
        if (!(generator instanceof MigrationRunner)) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "SEPA XML migration is not available in this build.", AppDialogs.Kind.WARNING);
            return;
        }
        MigrationRunner runner = (MigrationRunner) generator;

        File sourceFile = chooseSource();
        if (sourceFile == null) {
            return;
        }
        // Remembered before inspection, so even a file that turns out unusable updates the stored
        // location.
        directoryPrefs.rememberSelectedFile(sourceFile);
        String sourcePath = sourceFile.getAbsolutePath();

        // Inspect before asking for a destination: unsupported/unparseable/current files
        // get a clear message instead of an empty save dialog.
        MigrationInspection inspection = runner.inspectSource(sourcePath);
        // A null inspection also lands here; presentInspection then shows a generic error instead
        // of the tile view.
        if (inspection == null || !inspection.isMigrationAvailable()) {
            presentInspection(inspection);
            return;
        }

        File destinationFile = chooseDestination(sourceFile, inspection);
        if (destinationFile == null) {
            return;
        }
        // Checked on the name after .xml was appended, and final so the worker can pass it on to
        // the runner.
        final boolean overwrite = destinationFile.exists();
        if (overwrite && !confirmOverwrite(destinationFile)) {
            return;
        }
        directoryPrefs.rememberSelectedFile(destinationFile);
        String destinationPath = destinationFile.getAbsolutePath();
        // The report path is fixed before the worker starts so done can hand it to present.
        String reportPath = ReportPreviewActions.temporaryReportPath("sepa-migration-report-");

        // Paired with finished at the start of done, which Swing runs on the event thread both
        // when doInBackground returns and when it throws, so the pair stays balanced after a
        // failed migration.
        CriticalOperations.started();
        new SwingWorker<MigrationOutcome, Void>() {
            @Override
            protected MigrationOutcome doInBackground() {
                return runner.migrateSepaXml(sourcePath, destinationPath, overwrite, reportPath);
            }

            @Override
            protected void done() {
                CriticalOperations.finished();
                MigrationOutcome outcome;
                try {
                    // get wraps a thrown exception in ExecutionException or throws
                    // InterruptedException; either becomes a generic FAILED outcome and the cause
                    // is not shown.
                    outcome = get();
                } catch (Exception ex) {
                    outcome = MigrationOutcome.builder(MigrationOutcome.State.FAILED)
                            .headline("The migration could not be completed")
                            .message("An unexpected error occurred. Please try again.")
                            .build();
                }
                present(outcome, destinationFile, reportPath);
            }
        }.execute();
    }

    private File chooseSource() {
        JFileChooser chooser = new JFileChooser(directoryPrefs.lastDirectory());
        chooser.setDialogTitle(DIALOG_TITLE + " \u2014 select source file");
        chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml"));
        if (chooser.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile();
    }

    private File chooseDestination(File sourceFile, MigrationInspection inspection) {
        // The source's folder is used only when the preferences return no directory.
        File startDir = directoryPrefs.lastDirectory();
        if (startDir == null) {
            startDir = sourceFile.getParentFile();
        }
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(DIALOG_TITLE + " \u2014 choose destination");
        chooser.setFileFilter(new FileNameExtensionFilter("XML files (*.xml)", "xml"));
        String suggested = inspection.getSuggestedFileName();
        // With a start folder the suggested name is placed inside it; without one only the bare
        // name is set; a null suggestion leaves the field empty.
        if (suggested != null && startDir != null) {
            chooser.setSelectedFile(new File(startDir, suggested));
        } else if (suggested != null) {
            chooser.setSelectedFile(new File(suggested));
        }
        if (chooser.showSaveDialog(parent()) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        // Applied after the dialog, so the existence check and overwrite prompt see the final
        // name.
        return ensureXmlExtension(chooser.getSelectedFile());
    }

    /** Appends {@code .xml} when the typed name has no (or another) extension. */
    private static File ensureXmlExtension(File file) {
        if (file == null) {
            return null;
        }
        // Case-insensitive check: "out.XML" is kept, "out" becomes "out.xml" and "out.txt" becomes
        // "out.txt.xml".
        if (file.getName().toLowerCase().endsWith(".xml")) {
            return file;
        }
        return new File(file.getParentFile(), file.getName() + ".xml");
    }

    private boolean confirmOverwrite(File destination) {
        int choice = AppDialogs.confirm(parent(), DIALOG_TITLE,
                "\"" + destination.getName() + "\" already exists.\n\n"
                        + "Do you want to replace it with the migrated file?",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        return choice == JOptionPane.YES_OPTION;
    }

    /** Tailored feedback for every pre-flight result that needs no destination file. */
    private void presentInspection(MigrationInspection inspection) {
        if (inspection == null) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "The file could not be inspected. Please try again.", AppDialogs.Kind.ERROR);
            return;
        }
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap 1, gapy 4", "[grow,fill]"));
        panel.setOpaque(false);
        // The header gets an empty name when none is known, and the accessible name is set only
        // for a real one.
        String fileName = inspection.getSourceFileName() != null ? inspection.getSourceFileName() : "";
        JPanel header = ResultTiles.header(fileName, inspection.getDetectedFormatLabel());
        if (inspection.getSourceFileName() != null) {
            header.getAccessibleContext().setAccessibleName(
                    "Source file: " + inspection.getSourceFileName());
        }
        panel.add(header, "gapbottom 6");
        panel.add(inspectionTile(inspection));
        panel.getAccessibleContext().setAccessibleDescription(inspectionAccessible(inspection));

        ProResultDialog.show(parent(), DIALOG_TITLE, panel,
                inspectionKind(inspection), new String[0], new Runnable[0]);
    }

    private static JPanel inspectionTile(MigrationInspection inspection) {
        String detail = inspection.getMessage();
        // A missing or blank message falls back to the headline as the tile's detail text.
        if (detail == null || detail.trim().isEmpty()) {
            detail = inspection.getHeadline();
        }
        switch (inspection.getResult()) {
            case ALREADY_CURRENT:
                // This case ignores detail and always shows fixed wording.
                return ResultTiles.tile("Format version", "circle-check.svg",
                        "App.successColor", "Already up to date",
                        "This file already uses a current supported format. No migration is needed.");
            case UNSUPPORTED_PAIN_VERSION:
                return ResultTiles.tile("Source format", "triangle-alert.svg",
                        "App.warningColor", "Not supported for migration", detail);
            case NOT_SEPA_PAIN:
                return ResultTiles.tile("Source format", "triangle-alert.svg",
                        "App.warningColor", "Not a SEPA PAIN file", detail);
            case SOURCE_INVALID:
                return ResultTiles.tile("Source schema", "triangle-alert.svg",
                        "App.warningColor", "Invalid", detail);
            case MALFORMED:
                return ResultTiles.tile("Source file", "circle-x.svg",
                        "App.errorColor", "Not well-formed XML", detail);
            case UNREADABLE:
                return ResultTiles.tile("Source file", "circle-x.svg",
                        "App.errorColor", "Could not be read", detail);
            // Reached for results without their own case; the inspection's headline becomes the
            // status text.
            default:
                return ResultTiles.tile("Inspection", "info.svg",
                        "App.infoColor", inspection.getHeadline(), detail);
        }
    }

    private static String inspectionAccessible(MigrationInspection inspection) {
        // Builds a plain-text version of the same content for assistive technology: headline, then
        // file, format and message when present.
        StringBuilder body = new StringBuilder(inspection.getHeadline());
        if (inspection.getSourceFileName() != null) {
            body.append("\n\nFile: ").append(inspection.getSourceFileName());
        }
        if (inspection.getDetectedFormatLabel() != null) {
            body.append("\nFormat: ").append(inspection.getDetectedFormatLabel());
        }
        if (inspection.getMessage() != null && !inspection.getMessage().trim().isEmpty()) {
            body.append("\n\n").append(inspection.getMessage());
        }
        return body.toString();
    }

    private static AppDialogs.Kind inspectionKind(MigrationInspection inspection) {
        // Mirrors the tile colours: the success tile maps to INFO, warning tiles to WARNING, and
        // MALFORMED, UNREADABLE or any other result to ERROR.
        switch (inspection.getResult()) {
            case ALREADY_CURRENT:
                return AppDialogs.Kind.INFO;
            case UNSUPPORTED_PAIN_VERSION:
            case NOT_SEPA_PAIN:
            case SOURCE_INVALID:
                return AppDialogs.Kind.WARNING;
            default:
                return AppDialogs.Kind.ERROR;
        }
    }

    private void present(MigrationOutcome outcome, File destination, String reportPath) {
        Object message = MigrationSummaryPanel.messageFor(outcome);
        List<String> actionLabels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Both output actions depend on canOpenOutput; the folder action opens the destination's
        // parent directory.
        if (outcome.canOpenOutput()) {
            actionLabels.add("Open migrated file");
            actions.add(() -> open(destination));
            actionLabels.add("Open folder");
            actions.add(() -> open(destination.getParentFile()));
        }
        if (outcome.canOpenReport()) {
            // The report's proposed file name is built from the destination name plus
            // "migration-report".
            String suggested = ReportPreviewActions.suggestedName(destination.getName(), "migration-report");
            ReportPreviewActions.append(actionLabels, actions, parent(), DIALOG_TITLE,
                    reportPath, suggested, directoryPrefs);
        }
        ProResultDialog.show(parent(), DIALOG_TITLE, message, outcome.dialogKind(),
                actionLabels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private void open(File file) {
        try {
            // A null file or missing desktop support is thrown into the same catch, so every
            // failure ends in one warning rather than an exception escaping the action.
            if (file == null || !Desktop.isDesktopSupported()) {
                throw new UnsupportedOperationException("Desktop not supported");
            }
            Desktop.getDesktop().open(file);
        } catch (Exception ex) {
            AppDialogs.show(parent(), DIALOG_TITLE,
                    "The file was created but could not be opened automatically.",
                    AppDialogs.Kind.WARNING);
        }
    }

    private Component parent() {
        // Every dialog of the flow is parented to the main frame.
        return owner;
    }
}
