package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.export.ExportOutcome;
import com.brirelio.pro.collections.model.ExportRecord;
import com.brirelio.view.custom.GenerationResultCard;

import java.io.File;

/**
 * The facts shown once an export has been completed, held apart from any widget.
 *
 * <p>The XML can be generated and kept while the copy to the chosen folder is
 * not written, so that case is shown as pending rather than as a success.
 */
final class ExportResultView {

    /** Title of the card once the copy exists on disk. */
    static final String TITLE_SAVED = "XML generated and saved";

    /** Title of the card when the copy is not on disk. */
    static final String TITLE_PENDING = "XML generated, but not saved to the chosen folder";

    /** Headers of the statistics panel. */
    static final String COUNT_TITLE = "Payments";
    static final String DATE_TITLE = "Collection date";

    private final ExportRecord record;
    /** True only when a copy exists at {@link #file()}. */
    private final boolean saved;
    /** The requested destination, present only when it has been written. */
    private final File file;
    /** Why it was not written, carried along so the card can say it plainly. */
    private final String problem;

    private ExportResultView(ExportRecord record, boolean saved, File file, String problem) {
        this.record = record;
        this.saved = saved;
        this.file = file;
        this.problem = problem;
    }

    /**
     * Builds the view for a completed export. The file is kept only when it was
     * both requested and written.
     */
    static ExportResultView of(ExportOutcome outcome, File requested) {
        // Counts as saved only when the outcome reports it and a destination was requested.
        // Otherwise the card shows the pending state and gets a null file.
        boolean saved = outcome.isSavedToDestination() && requested != null;
        return new ExportResultView(outcome.getRecord(), saved,
                saved ? requested : null, outcome.getDestinationProblem());
    }

    String exportId() {
        return record.getId();
    }

    boolean isSaved() {
        return saved;
    }

    /** The written copy, or null when none was written. */
    File file() {
        return file;
    }

    String title() {
        return saved ? TITLE_SAVED : TITLE_PENDING;
    }

    String count() {
        return String.valueOf(record.getTransactionCount());
    }

    String amount() {
        return CollectionsFormat.euros(record.getTotalAmount());
    }

    String date() {
        return CollectionsFormat.date(record.getCollectionDate());
    }

    /** The schema identifier of the export's version, or null when unknown. */
    String schema() {
        // Null here is passed straight to setXsdPassed in applyTo.
        return record.getVersion() == null ? null : record.getVersion().getSchemaId();
    }

    /**
     * Line shown only when the export is not on disk, explaining the situation
     * and pointing at the way out.
     */
    String pendingDetailHtml() {
        // Null when saved, so no pending line is shown.
        if (saved) {
            return null;
        }
        // A missing or blank problem falls back to a generic sentence.
        String reason = problem == null || problem.trim().isEmpty()
                ? "The file could not be written to the chosen folder."
                : problem;
        // The reason is escaped because it is placed inside HTML; the fixed sentences are not.
        return "<html>" + CollectionsPanel.escape(reason)
                + "<br>The exact generated XML is kept safely in the Collections workspace."
                + " Save a copy to another folder to upload it to your bank.</html>";
    }

    /** The small line under the title. */
    String secondaryText() {
        String message = "Message ID " + record.getMessageId();
        // Only a saved export mentions Export History and the upload. A pending one shows the
        // message ID alone.
        return saved
                ? message + " \u00b7 The original is also kept in Export History."
                        + " Upload the file to your bank yourself."
                : message;
    }

    /** Writes this view onto the shared result card. */
    void applyTo(GenerationResultCard card) {
        // The icon and colour follow the saved flag, matching the title chosen in title().
        if (saved) {
            card.setOutcome(title(), "circle-check.svg", "App.successColor");
        } else {
            card.setOutcome(title(), "triangle-alert.svg", "App.warningColor");
        }
        card.setFile(file);
        card.setCountTitle(COUNT_TITLE);
        card.setDateTitle(DATE_TITLE);
        card.setStats(count(), amount(), date());
        card.setXsdPassed(schema());
    }
}
