package com.brirelio.pro.ui;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.view.AppDialogs;
import com.brirelio.view.GenerationFailureDialog;
import com.brirelio.view.IGenerator;
import com.brirelio.view.SvgIcons;
import com.brirelio.view.custom.Links;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * Offers the validation report of a generation run: after a generation succeeds it produces the
 * validation report in a worker and reveals a link when warnings need review; when the generation
 * fails it produces the report and presents it together with the failure detail.
 *
 * <p>The inputs of the run are kept so the report matches it; a report superseded by a newer run,
 * or one without warnings, is deleted.
 */
public final class GenerationReportActions {

    private final Supplier<IGenerator> generatorSupplier;
    private final XmlToolDirectoryPreferences directoryPrefs = new XmlToolDirectoryPreferences(
            XmlToolDirectoryPreferences.Tool.VALIDATION_REPORT);

    private final JPanel row;
    private final JLabel reviewLink;
    private Snapshot snapshot;
    private String reportPath;
    private int warningCount;
    private IntConsumer outcomeListener;

    /** Presenters for the failure and review dialogs. */
    FailurePresenter failurePresenter = (parent, title, content, labels, actions) ->
            ProResultDialog.show(parent, title, content, AppDialogs.Kind.ERROR, labels, actions);
    ReviewPresenter reviewPresenter = (parent, title, message, kind, labels, actions) ->
            ProResultDialog.show(parent, title, message, kind, labels, actions);

    private static final String DIALOG_TITLE = "Validation report";

    public GenerationReportActions(Supplier<IGenerator> generatorSupplier) {
        this.generatorSupplier = generatorSupplier;

        // The link is built once with a placeholder count of 1; the real count is set when a
        // report with warnings arrives.
        this.reviewLink = link(reviewLabel(1), SvgIcons.linkIcon("triangle-alert.svg", "App.warningColor"),
                "foreground: $App.warningColor;");
        reviewLink.setToolTipText("Review the warnings reported for this generation");
        reviewLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicks on a disabled link are ignored even though the mouse listener still
                // fires.
                if (reviewLink.isEnabled()) {
                    openReviewDialog();
                }
            }
        });

        this.row = new JPanel(new MigLayout("insets 0, gapx 0, hidemode 3", "[]", "[]"));
        row.setOpaque(false);
        row.add(reviewLink);
        row.setVisible(false);
        // hidemode 3 keeps the hidden link from reserving a blank gap until a review is needed.
    }

    /** Registers a listener receiving the warning count of the latest review. */
    public void setOutcomeListener(IntConsumer listener) {
        this.outcomeListener = listener;
    }

    /** The component holding the review link (hidden unless warnings remain to review). */
    public JComponent getComponent() {
        return row;
    }

    /** Stores the inputs of a generation that was just kicked off and hides any previous cue. */
    public void prepare(String inputPath, String outputPath, LocalDate date, PainVersion version,
                        boolean directDebit, DirectDebitScheme scheme, ImportMapping mapping,
                        String activeProfileName) {
        // Replacing the snapshot object is what marks any earlier in-flight report as stale,
        // because workers compare their captured request by identity.
        this.snapshot = new Snapshot(inputPath, outputPath, date, version, directDebit, scheme,
                mapping, activeProfileName);
        deleteQuietly(this.reportPath);
        this.reportPath = null;
        this.warningCount = 0;
        row.setVisible(false);
    }

    /**
     * Produces the validation report for the just-generated file (success path).
     */
    public void onGenerationSucceeded() {
        // The snapshot is captured here so the worker reports on this run even if prepare() or
        // clear() replaces the field meanwhile.
        Snapshot request = snapshot;
        if (request == null || runner() == null) {
            return;
        }
        new SwingWorker<ValidationReportOutcome, Void>() {

            @Override
            protected ValidationReportOutcome doInBackground() {
                return produceReport(request);
            }

            @Override
            protected void done() {
                ValidationReportOutcome outcome = null;
                try {
                    outcome = get();
                } catch (Exception ignored) {
                    // Treated as "no report" below.
                }
                // Identity comparison: after prepare() or clear() the field no longer holds this
                // request, so this result is stale and its temporary file is removed.
                if (request != snapshot) {
                    // A newer generation superseded this report: discard it.
                    if (outcome != null) {
                        deleteQuietly(outcome.getHtmlPath());
                    }
                    return;
                }
                if (outcome == null) {
                    return;
                }
                if (outcome.getWarningCount() > 0) {
                    reportPath = outcome.getHtmlPath();
                    warningCount = outcome.getWarningCount();
                    reviewLink.setText(reviewLabel(warningCount));
                    row.setVisible(true);
                    row.revalidate();
                    row.repaint();
                    notifyOutcome(warningCount);
                } else {
                    // A report with zero warnings is not kept: its file is deleted and listeners
                    // are told 0.
                    deleteQuietly(outcome.getHtmlPath());
                    reportPath = null;
                    warningCount = 0;
                    row.setVisible(false);
                    notifyOutcome(0);
                }
            }
        }.execute();
    }

    private void notifyOutcome(int warnings) {
        if (outcomeListener != null) {
            outcomeListener.accept(warnings);
        }
    }

    /** Hides the link and forgets the current run and its report. */
    public void clear() {
        snapshot = null;
        deleteQuietly(reportPath);
        reportPath = null;
        warningCount = 0;
        row.setVisible(false);
    }

    /**
     * Builds the validation report for a failed generation and presents one dialog with the
     * failure detail plus an optional report review action. Returns false when there is no
     * stored run or no report runner.
     */
    public boolean onGenerationFailed(String message, boolean directDebit) {
        // Returning false tells the caller that no dialog will follow, so it has to show the
        // failure itself.
        Snapshot request = snapshot;
        if (request == null || runner() == null) {
            return false;
        }
        new SwingWorker<ValidationReportOutcome, Void>() {

            @Override
            protected ValidationReportOutcome doInBackground() {
                return produceReport(request);
            }

            @Override
            protected void done() {
                ValidationReportOutcome outcome = null;
                try {
                    outcome = get();
                } catch (Exception ignored) {
                    // Report generation failure falls back to the text-only failure dialog.
                }
                // A null report path makes the failure dialog text-only and adds no report action.
                presentFailure(message, directDebit, request,
                        outcome == null ? null : outcome.getHtmlPath());
            }
        }.execute();
        return true;
    }

    private void presentFailure(String message, boolean directDebit, Snapshot request,
                                String newReportPath) {
        Object content = GenerationFailureDialog.buildContent(
                GenerationFailureDialog.headlineFor(directDebit), message,
                newReportPath != null);
        List<String> labels = new ArrayList<String>();
        List<Runnable> actions = new ArrayList<Runnable>();
        // For failures the name comes from the input file, while suggestedReportName() uses the
        // output file.
        String suggested = request.inputPath == null ? null
                : ReportPreviewActions.suggestedName(
                new File(request.inputPath).getName(), "validation-report");
        ReportPreviewActions.append(labels, actions, parentWindow(),
                "Generation failed", newReportPath, suggested, directoryPrefs);
        failurePresenter.present(parentWindow(), "Generation failed", content,
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private void openReviewDialog() {
        if (reportPath == null) {
            return;
        }
        List<String> labels = new ArrayList<String>();
        List<Runnable> actions = new ArrayList<Runnable>();
        ReportPreviewActions.append(labels, actions, parentWindow(),
                DIALOG_TITLE, reportPath, suggestedReportName(), directoryPrefs);
        reviewPresenter.present(parentWindow(), DIALOG_TITLE,
                reviewMessage(warningCount), AppDialogs.Kind.WARNING,
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    /**
     * Produces a validation report for one snapshot without changing this object's state; returns
     * null when no report could be produced. The caller owns the temporary HTML file.
     */
    ValidationReportOutcome produceReport(Snapshot request) {
        // No state is touched here, so this can safely run on a worker thread; null covers no
        // runner, no temporary path, an exception, or an unsuccessful outcome.
        ValidationReportRunner runner = runner();
        if (runner == null || request == null) {
            return null;
        }
        String target = ReportPreviewActions.temporaryReportPath("sepa-validation-report-");
        if (target == null) {
            return null;
        }
        try {
            ValidationReportOutcome outcome = request.directDebit
                    ? runner.exportDirectDebitValidationReport(request.inputPath, target, request.date,
                    request.scheme, request.mapping, request.activeProfileName)
                    : runner.exportValidationReport(request.inputPath, target, request.date,
                    request.version, request.mapping, request.activeProfileName);
            // An outcome that is not successful is discarded; its target file, if any was written,
            // is not deleted here.
            return outcome != null && outcome.isSuccess() ? outcome : null;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Singular/plural label of the review link. */
    static String reviewLabel(int warnings) {
        // For example 1 gives "Review 1 warning" and 3 gives "Review 3 warnings"; 0 also takes the
        // plural form.
        return "Review " + warnings + " warning" + (warnings == 1 ? "" : "s");
    }

    static String reviewMessage(int warnings) {
        return "Validation passed with " + warnings + " warning"
                + (warnings == 1 ? "" : "s") + " to review.";
    }

    private static void deleteQuietly(String path) {
        if (path == null) {
            return;
        }
        try {
            // File.delete reports failure through its return value, and that value is ignored.
            new File(path).delete();
        } catch (Exception ignored) {
            // Best-effort cleanup only.
        }
    }

    /** Derives a suggested report filename from the generated output (null when none). */
    String suggestedReportName() {
        if (snapshot == null || snapshot.outputPath == null) {
            return null;
        }
        return ReportPreviewActions.suggestedName(
                new File(snapshot.outputPath).getName(), "validation-report");
    }

    Snapshot currentSnapshot() {
        return snapshot;
    }

    String cachedReportPath() {
        return reportPath;
    }

    private ValidationReportRunner runner() {
        // The generator is looked up on every call, so a generator swapped in later is picked up;
        // a null supplier means no runner.
        IGenerator generator = generatorSupplier == null ? null : generatorSupplier.get();
        return generator instanceof ValidationReportRunner
                ? (ValidationReportRunner) generator : null;
    }

    private Component parentWindow() {
        Window w = SwingUtilities.getWindowAncestor(row);
        // Falls back to the row itself when it is not yet placed in a window.
        return w != null ? w : row;
    }

    // --- Hand-off seams ---

    interface FailurePresenter {
        void present(Component parent, String title, Object content,
                     String[] modalLabels, Runnable[] actions);
    }

    interface ReviewPresenter {
        void present(Component parent, String title, Object message,
                     AppDialogs.Kind kind, String[] modalLabels, Runnable[] actions);
    }

    // --- Link helper ---

    private static JLabel link(String text, Icon icon, String style) {
        JLabel label = new JLabel(text);
        if (icon != null) {
            label.setIcon(icon);
            label.setIconTextGap(6);
        }
        label.putClientProperty("FlatLaf.style", style);
        Links.asLink(label);
        return label;
    }

    /** Inputs of one generation run, so the report reflects the exact file that was produced. */
    static final class Snapshot {
        final String inputPath;
        final String outputPath;
        final LocalDate date;
        final PainVersion version;
        final boolean directDebit;
        final DirectDebitScheme scheme;
        final ImportMapping mapping;
        final String activeProfileName;

        Snapshot(String inputPath, String outputPath, LocalDate date, PainVersion version,
                 boolean directDebit, DirectDebitScheme scheme,
                 ImportMapping mapping, String activeProfileName) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.date = date;
            this.version = version;
            this.directDebit = directDebit;
            this.scheme = scheme;
            this.mapping = mapping;
            this.activeProfileName = activeProfileName;
        }
    }
}
