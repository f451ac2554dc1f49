package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.export.ExportArchive;
import com.brirelio.pro.collections.model.DestinationState;
import com.brirelio.pro.collections.model.ExportRecord;

import java.io.File;
import java.io.IOException;

/**
 * Where a saved export was written and whether the file is still there and unchanged.
 */
final class SavedExportFile {

    /** Appended to every problem message. */
    static final String SAVE_COPY_HINT =
            "You can still save a fresh copy of the original XML with “Save copy of original XML…”.";

    enum State {
        /** Never saved to disk. */
        NOT_SAVED,
        /** Saved before, but the file is no longer there. */
        MISSING,
        /** The file is there but cannot be examined. */
        UNREADABLE,
        /** The file is there but no longer the bytes that were generated. */
        CHANGED,
        /** The original XML; safe to open. */
        ORIGINAL
    }

    private final State state;
    private final File file;

    private SavedExportFile(State state, File file) {
        this.state = state;
        this.file = file;
    }

    /** Where the export was saved, without reading the file. */
    static SavedExportFile locate(ExportRecord record) {
        File file = recordedFile(record);
        if (file == null) {
            return new SavedExportFile(State.NOT_SAVED, null);
        }
        // locate() only checks that the path is an existing regular file. ORIGINAL here is
        // provisional until verify() compares the hash.
        return new SavedExportFile(file.isFile() ? State.ORIGINAL : State.MISSING, file);
    }

    /** The saved file, after checking that it is still the original bytes. */
    static SavedExportFile verify(ExportRecord record) {
        SavedExportFile located = locate(record);
        if (located.state != State.ORIGINAL) {
            return located;
        }
        try {
            // A record without a stored hash can never verify, so an existing file is reported as
            // CHANGED rather than ORIGINAL. The comparison ignores case because the hex casing may
            // differ between the record and the computed hash.
            boolean same = record.getSha256() != null
                    && record.getSha256().equalsIgnoreCase(
                    ExportArchive.sha256(located.file.toPath()));
            return new SavedExportFile(same ? State.ORIGINAL : State.CHANGED, located.file);
        } catch (IOException | RuntimeException e) {
            return new SavedExportFile(State.UNREADABLE, located.file);
        }
    }

    private static File recordedFile(ExportRecord record) {
        // Only records whose destination state is SAVED, with a non-blank path, point at a file;
        // every other record is NOT_SAVED.
        if (record == null || record.getDestinationState() != DestinationState.SAVED) {
            return null;
        }
        String path = record.getDestinationPath();
        return path == null || path.trim().isEmpty() ? null : new File(path);
    }

    State state() {
        return state;
    }

    File file() {
        return file;
    }

    /** The operator-facing explanation, or {@code null} when there is nothing to warn about. */
    String problem() {
        // The messages for MISSING, UNREADABLE and CHANGED use file, which is non-null in those
        // states because they are only built from a recorded path.
        switch (state) {
            case NOT_SAVED:
                return "This export has not been saved to a folder yet.\n" + SAVE_COPY_HINT;
            case MISSING:
                return "The saved file is no longer at:\n" + file.getPath() + "\n\n"
                        + "It may have been moved, renamed or deleted.\n" + SAVE_COPY_HINT;
            case UNREADABLE:
                return "The saved file could not be read:\n" + file.getPath() + "\n\n"
                        + SAVE_COPY_HINT;
            case CHANGED:
                return "The file at:\n" + file.getPath() + "\n\n"
                        + "has been changed since it was generated, so it is not the original XML.\n"
                        + SAVE_COPY_HINT + "\n\n"
                        + "Open the changed file anyway?";
            case ORIGINAL:
            default:
                return null;
        }
    }
}
