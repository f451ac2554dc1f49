package com.brirelio.pro.collections.export;

import com.brirelio.pro.collections.model.ExportRecord;

import java.nio.file.Path;

/**
 * Result of an export: the export record, the archived file, and the problem met while writing to the
 * destination, if any.
 */
public final class ExportOutcome {

    private final ExportRecord record;
    private final Path archivedFile;
    private final String destinationProblem;

    public ExportOutcome(ExportRecord record, Path archivedFile, String destinationProblem) {
        this.record = record;
        this.archivedFile = archivedFile;
        this.destinationProblem = destinationProblem;
    }

    public ExportRecord getRecord() {
        return record;
    }

    /** The archived copy of the exported file. */
    public Path getArchivedFile() {
        return archivedFile;
    }

    /** True when no destination problem was reported. */
    public boolean isSavedToDestination() {
        // A null problem counts as saved; the archived file is reported separately and says
        // nothing about whether the destination was written.
        return destinationProblem == null;
    }

    /** Why the destination could not be written, or null when there was no problem. */
    public String getDestinationProblem() {
        return destinationProblem;
    }
}
