package com.brirelio.pro.payments.ui;

import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.payments.model.PaymentDestinationState;
import com.brirelio.pro.payments.model.PaymentExportRecord;

import java.io.File;
import java.io.IOException;

/**
 * The state of the XML file a payment export was saved to, checked against the
 * export record.
 *
 * <p>Records that were not saved to a folder, or that carry no destination path,
 * are reported as {@link State#NOT_SAVED}.
 */
final class SavedPaymentFile {

    /** Points the user at the action that produces a fresh copy. */
    static final String SAVE_COPY_HINT =
            "You can still save a fresh copy of the original XML with “Save copy "
            + "of original XML…”.";

    /**
     * ORIGINAL means only that the file exists when produced by locate, and that its hash also
     * matched when produced by verify.
     */
    enum State {
        NOT_SAVED,
        MISSING,
        UNREADABLE,
        CHANGED,
        ORIGINAL
    }

    private final State state;
    private final File file;

    private SavedPaymentFile(State state, File file) {
        this.state = state;
        this.file = file;
    }

    /** Locates the file without reading its content. */
    static SavedPaymentFile locate(PaymentExportRecord record) {
        File file = recordedFile(record);
        if (file == null) {
            return new SavedPaymentFile(State.NOT_SAVED, null);
        }
        return new SavedPaymentFile(file.isFile() ? State.ORIGINAL : State.MISSING, file);
    }

    /**
     * Locates the file and verifies that its SHA-256 still matches the recorded
     * one, or reports why it cannot be reopened as the original.
     */
    static SavedPaymentFile verify(PaymentExportRecord record) {
        SavedPaymentFile located = locate(record);
        // Only an existing file is hashed; NOT_SAVED and MISSING pass through unchanged, so no
        // read is attempted on an absent path.
        if (located.state != State.ORIGINAL) {
            return located;
        }
        try {
            String hash = record.getSha256();
            // A record with no stored hash can never count as intact, so an existing file is then
            // reported as CHANGED rather than ORIGINAL.
            boolean intact = hash != null
                    && hash.equalsIgnoreCase(ExportArchive.sha256(located.file.toPath()));
            return new SavedPaymentFile(intact ? State.ORIGINAL : State.CHANGED,
                    located.file);
        } catch (IOException | RuntimeException e) {
            return new SavedPaymentFile(State.UNREADABLE, located.file);
        }
    }

    /**
     * Resolves the recorded destination to a file, or {@code null} when the
     * record has no saved file to locate.
     */
    private static File recordedFile(PaymentExportRecord record) {
        // Any destination state other than SAVED yields no file, even when a path is present.
        if (record == null
                || record.getDestinationState() != PaymentDestinationState.SAVED) {
            return null;
        }
        String path = record.getDestinationPath();
        // A blank or whitespace-only path is treated as having no saved file, giving NOT_SAVED
        // rather than MISSING.
        return path == null || path.trim().isEmpty() ? null : new File(path);
    }

    State state() {
        return state;
    }

    File file() {
        return file;
    }

    /**
     * The message explaining why the saved file cannot be reopened as the
     * original, or {@code null} when it still is the original file.
     */
    String problem() {
        // Every state but NOT_SAVED and ORIGINAL uses file.getPath(), which is safe because only
        // NOT_SAVED carries a null file.
        switch (state) {
            case MISSING:
                return "The saved file is no longer at:\n" + file.getPath()
                        + "\n\nIt may have been moved, renamed or deleted.\n"
                        + SAVE_COPY_HINT;
            case UNREADABLE:
                return "The saved file could not be read:\n" + file.getPath()
                        + "\n\n" + SAVE_COPY_HINT;
            case CHANGED:
                return "The file at:\n" + file.getPath()
                        + "\n\nhas been changed since it was generated, so it is not "
                        + "the original XML.\n" + SAVE_COPY_HINT
                        + "\n\nOpen the changed file anyway?";
            case NOT_SAVED:
                return "This export has not been saved to a folder yet.\n"
                        + SAVE_COPY_HINT;
            case ORIGINAL:
            default:
                return null;
        }
    }
}
