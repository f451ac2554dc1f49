package com.brirelio.pro.ui;

import com.brirelio.view.AppDialogs;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Secondary actions on generated HTML reports: opening the report in the
 * system browser (preview) and saving a copy at a user-chosen location.
 *
 * <p>The saved file is a byte-for-byte copy of the preview — the report
 * itself is never regenerated or rewritten.</p>
 *
 * <p>Save-As asks for confirmation before replacing an existing file and
 * reports a missing report or an I/O failure.</p>
 */
final class ReportPreviewActions {

    static final String OPEN_LABEL = "Open report";
    static final String SAVE_LABEL = "Save report…";

    private ReportPreviewActions() {
    }

    /**
     * Creates a temporary report file for a preview export.
     *
     * @param prefix the screen-specific temporary file prefix
     * @return the absolute report path or {@code null} when it cannot be
     *         created
     */
    static String temporaryReportPath(final String prefix) {
        try {
            // The ".html" suffix lets the desktop open the preview with the HTML handler.
            File file = Files.createTempFile(prefix, ".html").toFile();
            // The temporary file is removed when the JVM exits normally, so preview and save-as
            // only work during this run.
            file.deleteOnExit();
            return file.getAbsolutePath();
        } catch (IOException ex) {
            // Callers get null, and append then adds no actions for that report.
            return null;
        }
    }

    /**
     * Appends open/save actions for one generated report when it exposes
     * a concrete report path.
     *
     * @param labels       the action labels (receives 0 or 2 entries)
     * @param actions      the matching callbacks
     * @param parent       the owning screen
     * @param dialogTitle  the screen's title
     * @param reportPath   the report path, or {@code null} when there is none
     * @param suggestedFileName a default save-as file name
     * @param prefs        the screen's remembered save directory
     */
    static void append(final List<String> labels, final List<Runnable> actions,
                       final Component parent, final String dialogTitle,
                       final String reportPath, final String suggestedFileName,
                       final XmlToolDirectoryPreferences prefs) {
        // Without a path no labels are added, which keeps labels and actions the same length and
        // in matching order.
        if (reportPath == null) {
            return;
        }
        labels.add(OPEN_LABEL);
        actions.add(() -> openPreview(parent, dialogTitle, reportPath));
        labels.add(SAVE_LABEL);
        actions.add(() -> saveAs(parent, dialogTitle, reportPath,
                suggestedFileName, prefs));
    }

    /**
     * Opens a saved report in the system browser / default HTML handler.
     *
     * @param parent      the owning screen (dialog parent)
     * @param dialogTitle the screen's title
     * @param reportPath  the generated report path
     */
    static void openPreview(final Component parent, final String dialogTitle, final String reportPath) {
        try {
            File file = reportPath == null ? null : new File(reportPath);
            // Every reason for not opening becomes one exception so that a single warning covers
            // all of them, along with any failure from Desktop.open.
            if (file == null || !file.isFile() || !Desktop.isDesktopSupported()) {
                throw new UnsupportedOperationException("Report preview unavailable");
            }
            Desktop.getDesktop().open(file);
        } catch (Exception ex) {
            AppDialogs.show(parent, dialogTitle,
                    "The report was generated but could not be opened automatically.",
                    AppDialogs.Kind.WARNING);
        }
    }

    /**
     * Lets the user keep a copy of the generated report.
     *
     * @param parent       the owning screen
     * @param dialogTitle  the screen's title
     * @param reportPath   the generated report path
     * @param suggestedFileName a suggested name, e.g. the report's own name
     * @param prefs        the screen's remembered save directory
     */
    static void saveAs(final Component parent, final String dialogTitle,
                       final String reportPath, final String suggestedFileName,
                       final XmlToolDirectoryPreferences prefs) {
        File preview = reportPath == null ? null : new File(reportPath);
        // Checked before the chooser opens, since the temporary preview may have been removed.
        if (preview == null || !preview.isFile()) {
            AppDialogs.show(parent, dialogTitle,
                    "The report is no longer available. Please run the tool again.",
                    AppDialogs.Kind.WARNING);
            return;
        }
        File startDir = prefs == null ? null : prefs.lastDirectory();
        JFileChooser chooser = new JFileChooser(startDir);
        chooser.setDialogTitle(dialogTitle + " — save report");
        chooser.setFileFilter(new FileNameExtensionFilter("HTML files (*.html)", "html"));
        // The suggested name is placed in the remembered directory when there is one; otherwise
        // the chooser resolves it against its own default directory.
        if (suggestedFileName != null && startDir != null) {
            chooser.setSelectedFile(new File(startDir, suggestedFileName));
        } else if (suggestedFileName != null) {
            chooser.setSelectedFile(new File(suggestedFileName));
        }
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // The extension is added before the existence check, so typing "report" checks and
        // confirms against "report.html".
        File target = ensureHtmlExtension(chooser.getSelectedFile());
        // Overwrite is confirmed here, which is why the copy below may replace the file.
        if (target.exists() && !confirmOverwrite(parent, dialogTitle, target)) {
            return;
        }
        try {
            Files.copy(preview.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (prefs != null) {
                // The directory is remembered only after a successful copy.
                prefs.rememberSelectedFile(target);
            }
        } catch (IOException ex) {
            AppDialogs.show(parent, dialogTitle,
                    "The report could not be saved to the selected location.",
                    AppDialogs.Kind.WARNING);
        }
    }

    private static boolean confirmOverwrite(final Component parent, final String dialogTitle,
                                            final File target) {
        int choice = AppDialogs.confirm(parent, dialogTitle,
                "\"" + target.getName() + "\" already exists.\n\n"
                        + "Do you want to replace it with the report?",
                AppDialogs.Kind.WARNING, JOptionPane.YES_NO_OPTION);
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Appends {@code .html} when the chosen name carries no known report
     * extension.
     *
     * @param file the chosen target
     * @return the target, with the HTML extension guaranteed
     */
    static File ensureHtmlExtension(final File file) {
        if (file == null) {
            return null;
        }
        String lower = file.getName().toLowerCase();
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return file;
        }
        // A name such as "report.txt" becomes "report.txt.html"; the parent directory is kept.
        return new File(file.getParentFile(), file.getName() + ".html");
    }

    /**
     * Builds the suggested save-as file name from the report's own name.
     *
     * @param fileName the source report's file name
     * @param suffix   the suffix appended to the name's stem
     * @return e.g. {@code "audit-payment.html"} for {@code "audit.html"}
     */
    static String suggestedName(final String fileName, final String suffix) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, e.g. ".audit" gives
        // ".audit-payment.html"; with no dot the whole name is the stem.
        String stem = dot > 0 ? fileName.substring(0, dot) : fileName;
        return stem + "-" + suffix + ".html";
    }
}
