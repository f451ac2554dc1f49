package com.brirelio.pro.payments.ui;

import com.brirelio.pro.payments.export.PaymentExportOutcome;
import com.brirelio.pro.payments.model.PaymentExportRecord;
import com.brirelio.view.custom.GenerationResultCard;

import java.io.File;

/**
 * The outcome of one payment export, adapted to where the file went: a saved
 * file looks like a generated and saved result, a not-written file like a
 * warning with the reason, and in both cases the message id is named.
 */
final class PaymentExportResultView {

    static final String TITLE_SAVED = "XML generated and saved";
    static final String TITLE_PENDING = "XML generated, but not saved to the chosen folder";
    /** The stat names of the result card. */
    static final String COUNT_TITLE = "Payments";
    static final String DATE_TITLE = "Execution date";

    private final PaymentExportRecord record;
    private final boolean saved;
    private final File file;
    private final String problem;

    private PaymentExportResultView(PaymentExportRecord record, boolean saved, File file, String problem) {
        this.record = record;
        this.saved = saved;
        this.file = file;
        this.problem = problem;
    }

    static PaymentExportResultView of(PaymentExportOutcome outcome, File requested) {
        // Counts as saved only when the outcome says so and a requested file is known. Otherwise
        // the view is pending and has no file.
        boolean written = outcome.isSavedToDestination() && requested != null;
        return new PaymentExportResultView(outcome.getRecord(), written,
                written ? requested : null, outcome.getDestinationProblem());
    }

    String exportId() {
        return record.getId();
    }

    boolean isSaved() {
        return saved;
    }

    File file() {
        return file;
    }

    String title() {
        return saved ? TITLE_SAVED : TITLE_PENDING;
    }

    /** The pending note below the title (HTML), or {@code null} once saved. */
    String pendingDetailHtml() {
        if (saved) {
            return null;
        }
        // A null or whitespace-only problem falls back to the generic sentence.
        String reason = problem == null || problem.trim().isEmpty()
                ? "The file could not be written to the chosen folder." : problem;
        // The reason is escaped because it is inserted into HTML text.
        return "<html>" + PaymentsUi.escape(reason)
                + "<br>The exact generated XML is kept safely in the Payments workspace. "
                + "Save a copy to another folder to upload it to your bank.</html>";
    }

    /** The muted sentence under the stat grid: the identifier always, the originals when saved. */
    String secondaryText() {
        String message = "Message ID " + record.getMessageId();
        return saved
                ? message + " · The original is also kept in Export History."
                + " Upload the file to your bank yourself; nothing has been sent."
                : message;
    }

    void applyTo(GenerationResultCard card) {
        if (saved) {
            // The icon and colour key follow the same saved/pending split as the title.
            card.setOutcome(title(), "circle-check.svg", "App.successColor");
        } else {
            card.setOutcome(title(), "triangle-alert.svg", "App.warningColor");
        }
        card.setFile(file);
        card.setCountTitle(COUNT_TITLE);
        card.setDateTitle(DATE_TITLE);
        card.setStats(String.valueOf(record.getTransactionCount()),
                PaymentsFormat.euros(record.getTotalAmount()),
                PaymentsFormat.date(record.getExecutionDate()));
        // A record without a version passes null, so no schema is named.
        card.setXsdPassed(record.getVersion() == null ? null : record.getVersion().getSchemaId());
    }
}
